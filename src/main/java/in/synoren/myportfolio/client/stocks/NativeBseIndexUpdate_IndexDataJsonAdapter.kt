/*
 * Reads and writes IndexData as a JSON object with the string keys code, ltp and PrevClose.
 * fromJson gathers the three fields into nullable locals while walking the object and skips
 * unknown keys. It constructs IndexData only after endObject. toJson emits the keys in the same
 * fixed order.
 */
package `in`.synoren.myportfolio.client.stocks

import `in`.synoren.myportfolio.client.stocks.NativeBseIndexUpdate.IndexData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * ADAPTER
 */
class NativeBseIndexUpdate_IndexDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<NativeBseIndexUpdate.IndexData>() {
  /**
   * The when branches below depend on this order. selectName returns 0 for code, 1 for ltp, 2 for
   * PrevClose and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "ltp", "PrevClose")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  override fun fromJson(reader: JsonReader): IndexData {
    var code: String? = null
    var value__: String? = null
    var prevCloseValue: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A JSON null on a known key fails immediately. The exception names both the Kotlin property
      // and the JSON key, so the offending field is clear.
      when (reader.selectName(options)) {
        0 -> code = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("code", "code",
            reader)
        1 -> value__ = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__",
            "ltp", reader)
        2 -> prevCloseValue = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("prevCloseValue", "PrevClose", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key absent from the object throws a JsonDataException here. fetchIndexMasterData catches
    // it, logs it and returns null for the whole list.
    return IndexData(
      code = code ?: throw Util.missingProperty("code", "code", reader),
      value = value__ ?: throw Util.missingProperty("value__", "ltp", reader),
      prevCloseValue = prevCloseValue ?: throw Util.missingProperty("prevCloseValue",
          "PrevClose", reader)
    )
  }

  /**
   * A null value throws NullPointerException instead of writing JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: IndexData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    stringAdapter.toJson(writer, value_.code)
    writer.name("ltp")
    stringAdapter.toJson(writer, value_.value)
    writer.name("PrevClose")
    stringAdapter.toJson(writer, value_.prevCloseValue)
    writer.endObject()
  }

  override fun toString(): String = buildString(52) {
      append("GeneratedJsonAdapter(").append("NativeBseIndexUpdate.IndexData").append(')') }
}
