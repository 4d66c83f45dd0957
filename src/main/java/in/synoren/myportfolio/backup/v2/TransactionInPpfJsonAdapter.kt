/*
 * Converts TransactionInPpf to and from a JSON object keyed uuid, date, type and amount. fromJson
 * matches each key to its index in a prebuilt options table and stores the value in a nullable
 * local. It builds the object only after the closing brace, so key order in the input does not
 * matter. JSON nulls and absent keys both throw, and unknown keys are skipped.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TransactionInPpfJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TransactionInPpf>() {
  /**
   * Positions here must match the when branches in fromJson: 0 is uuid and 3 is amount.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("uuid", "date", "type",
      "amount")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(),
      "uuid")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, setOf(),
      "type")

  override fun fromJson(reader: JsonReader): TransactionInPpf {
    var uuid: String? = null
    var date: String? = null
    var type: Int? = null
    var _amount: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> uuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uuid", "uuid",
            reader)
        1 -> date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date",
            reader)
        2 -> type = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
        3 -> _amount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("amount", "amount",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only keys actually seen are non-null here; an input lacking amount passes the loop and
    // throws at this check.
    return TransactionInPpf(
        uuid = uuid ?: throw Util.missingProperty("uuid", "uuid", reader),
        date = date ?: throw Util.missingProperty("date", "date", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        amount = _amount ?: throw Util.missingProperty("amount", "amount", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: TransactionInPpf?) {
    if (value_ == null) {
      // Wrapping this adapter with nullSafe() handles null before this method runs.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("uuid")
    stringAdapter.toJson(writer, value_.uuid)
    writer.name("date")
    stringAdapter.toJson(writer, value_.date)
    writer.name("type")
    intAdapter.toJson(writer, value_.type)
    writer.name("amount")
    intAdapter.toJson(writer, value_.amount)
    writer.endObject()
  }

  /**
   * 38 is the exact length of "GeneratedJsonAdapter(TransactionInPpf)": 21 + 16 + 1.
   */
  override fun toString(): String = buildString(38) {
    append("GeneratedJsonAdapter(").append("TransactionInPpf").append(')')
  }
}
