/*
 * Converts a Header to and from a JSON object whose string keys LTP, PrevClose, Open and Ason map
 * to lastPrice, previousClose, open and time. fromJson reads the keys in any order and keeps each
 * field in a nullable local. It builds the Header only after the whole object has been consumed.
 * toJson writes the four keys back in that same fixed order.
 */
package `in`.synoren.myportfolio.client.stocks

import `in`.synoren.myportfolio.client.stocks.NativeBseStocksLatestPrices.Header
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/** ADAPTER */
class NativeBseStocksLatestPrices_HeaderJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<NativeBseStocksLatestPrices.Header>() {
  /**
   * selectName returns an index into this list, so the when branches 0 to 3 depend on this order.
   * Reordering the names without also reordering the branches would swap fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("LTP", "PrevClose", "Open", "Ason")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "lastPrice")

  override fun fromJson(reader: JsonReader): Header {
    var lastPrice: String? = null
    var previousClose: String? = null
    var open: String? = null
    var time: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key simply overwrites the earlier value, so the last one wins. An explicit JSON
      // null throws at once instead of being treated as absent.
      when (reader.selectName(options)) {
        0 -> lastPrice = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastPrice",
            "LTP", reader)
        1 -> previousClose = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("previousClose", "PrevClose", reader)
        2 -> open = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("open_", "Open",
            reader)
        3 -> time = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("time", "Ason",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared leaves its local null, which throws a missing-property error
    // naming both the Kotlin property and the JSON key.
    return Header(
      lastPrice = lastPrice ?: throw Util.missingProperty("lastPrice", "LTP", reader),
      previousClose = previousClose ?: throw Util.missingProperty("previousClose", "PrevClose",
          reader),
      open = open ?: throw Util.missingProperty("open_", "Open", reader),
      time = time ?: throw Util.missingProperty("time", "Ason", reader)
    )
  }

  /**
   * A null Header is rejected outright, so callers must wrap this adapter with nullSafe to write
   * JSON null.
   */
  override fun toJson(writer: JsonWriter, header: Header?) {
    if (header == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("LTP")
    stringAdapter.toJson(writer, header.lastPrice)
    writer.name("PrevClose")
    stringAdapter.toJson(writer, header.previousClose)
    writer.name("Open")
    stringAdapter.toJson(writer, header.open)
    writer.name("Ason")
    stringAdapter.toJson(writer, header.time)
    writer.endObject()
  }

  override fun toString(): String = buildString(56) {
      append("GeneratedJsonAdapter(").append("NativeBseStocksLatestPrices.Header").append(')') }
}
