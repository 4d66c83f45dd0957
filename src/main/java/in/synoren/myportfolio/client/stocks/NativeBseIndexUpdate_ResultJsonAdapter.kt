/*
 * Converts NativeBseIndexUpdate.Result to and from a JSON object whose string keys ltp, Prev_Close
 * and dttm map to value, prevCloseValue and time. Parsing gathers the fields in any order into
 * nullable locals and skips unrecognised keys. All three fields must be present and non-null
 * before the Result is built.
 */
package `in`.synoren.myportfolio.client.stocks

import `in`.synoren.myportfolio.client.stocks.NativeBseIndexUpdate.Result
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/** ADAPTER */
class NativeBseIndexUpdate_ResultJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<NativeBseIndexUpdate.Result>() {
  /**
   * Prev_Close has an underscore, unlike the PrevClose key of IndexData. selectName matches names
   * exactly, so the other spelling would be skipped as unknown and then reported missing.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("ltp", "Prev_Close", "dttm")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "value")

  override fun fromJson(reader: JsonReader): Result {
    var value: String? = null
    var prevCloseValue: String? = null
    var time: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Repeated keys overwrite earlier values. An explicit null throws JsonDataException, which
        // fetchSensexLatest logs before returning null.
        0 -> value = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "ltp",
            reader)
        1 -> prevCloseValue = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("prevCloseValue", "Prev_Close", reader)
        2 -> time = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("time", "dttm",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Result(
      value = value ?: throw Util.missingProperty("value__", "ltp", reader),
      prevCloseValue = prevCloseValue ?: throw Util.missingProperty("prevCloseValue",
          "Prev_Close", reader),
      time = time ?: throw Util.missingProperty("time", "dttm", reader)
    )
  }

  /**
   * Writes all three keys in fixed order. A null Result throws NullPointerException instead of
   * producing JSON null.
   */
  override fun toJson(writer: JsonWriter, result: Result?) {
    if (result == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ltp")
    stringAdapter.toJson(writer, result.value)
    writer.name("Prev_Close")
    stringAdapter.toJson(writer, result.prevCloseValue)
    writer.name("dttm")
    stringAdapter.toJson(writer, result.time)
    writer.endObject()
  }

  override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("NativeBseIndexUpdate.Result").append(')') }
}
