/*
 * Maps a JSON object with "date", "open" and "close" string keys to StocksHistoricalPrices.Prices
 * and back, with all three fields sharing one String adapter from Moshi. Reading accepts the keys
 * in any order and ignores unknown ones. All three must be present and non-null before the object
 * is built. Writing outputs the three keys in that order.
 */
package `in`.synoren.myportfolio.client.stocks

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class StocksHistoricalPrices_PricesJsonAdapter(moshi: Moshi) : JsonAdapter<StocksHistoricalPrices.Prices>() {
  /**
   * The index order sets the branch numbers below: date 0, open 1, close 2, and any unknown key
   * -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("date", "open", "close")

  /**
   * A single adapter serves every field because all three are Strings.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "date")

  override fun fromJson(reader: JsonReader): StocksHistoricalPrices.Prices {
    var date: String? = null
    var open: String? = null
    var close: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> date = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("date", "date", reader)
        // The error label is the Kotlin name "open_", while the JSON key is "open".
        1 -> open = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("open_", "open", reader)
        2 -> close = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("close", "close", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Each field is checked after the closing brace, so {"date":"x","open":"y"} fails here with
    // close missing.
    reader.endObject()
    return StocksHistoricalPrices.Prices(
        date = date ?: throw Util.missingProperty("date", "date", reader),
        open = open ?: throw Util.missingProperty("open_", "open", reader),
        close = close ?: throw Util.missingProperty("close", "close", reader)
    )
  }

  /**
   * A null Prices is refused; wrap the adapter with nullSafe() to write one.
   */
  override fun toJson(writer: JsonWriter, value: StocksHistoricalPrices.Prices?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("date")
    stringAdapter.toJson(writer, value.date)
    writer.name("open")
    stringAdapter.toJson(writer, value.open)
    writer.name("close")
    stringAdapter.toJson(writer, value.close)
    writer.endObject()
  }

  override fun toString(): String = buildString(51) {
    append("GeneratedJsonAdapter(").append("StocksHistoricalPrices.Prices").append(')')
  }
}
