/*
 * Reads and writes StocksHistoricalPrices.Result, the server response holding a symbol, a list of
 * Prices, an optional update time and a throttled flag. The list goes through a List<Prices>
 * adapter looked up from Moshi, which reads each element as a Prices object. The update time has
 * its own String? adapter so that null is allowed. fromJson gathers the fields in any order, skips
 * unknown keys and builds the Result after the object closes. toJson writes all four keys in a
 * fixed order.
 */
package `in`.synoren.myportfolio.client.stocks

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class StocksHistoricalPrices_ResultJsonAdapter(moshi: Moshi) : JsonAdapter<StocksHistoricalPrices.Result>() {
  /**
   * The JSON key "update_time" differs from the Kotlin property updateTime; the index order
   * (symbol 0, values 1, update_time 2, throttled 3) drives the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("symbol", "values", "update_time",
      "throttled")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "symbol")

  private val valuesAdapter: JsonAdapter<List<StocksHistoricalPrices.Prices>> =
      moshi.adapter<List<StocksHistoricalPrices.Prices>>(Types.newParameterizedType(List::class.java,
      StocksHistoricalPrices.Prices::class.java), emptySet(), "values")

  /**
   * Unlike the other fields, reads through this adapter are never null-checked.
   */
  private val updateTimeAdapter: JsonAdapter<String?> = moshi.adapter<String?>(String::class.java,
      emptySet(), "updateTime")

  private val throttledAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "throttled")

  override fun fromJson(reader: JsonReader): StocksHistoricalPrices.Result {
    var symbol: String? = null
    var values: List<StocksHistoricalPrices.Prices>? = null
    var updateTime: String? = null
    var throttled: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> symbol = stringAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("symbol", "symbol", reader)
        1 -> values = valuesAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("values", "values", reader)
        // An explicit null and an absent key both leave updateTime null, because it is neither
        // checked here nor required at the end.
        2 -> updateTime = updateTimeAdapter.fromJson(reader)
        // The local is Boolean? so that "not seen yet" stays distinct from false; an object
        // without "throttled" fails below instead of defaulting to false.
        3 -> throttled = throttledAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("throttled", "throttled", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // symbol, values and throttled must all have appeared, so {"symbol":"X","values":[]} fails
    // because throttled is missing, while an empty values list is accepted.
    reader.endObject()
    return StocksHistoricalPrices.Result(
        symbol = symbol ?: throw Util.missingProperty("symbol", "symbol", reader),
        values = values ?: throw Util.missingProperty("values", "values", reader),
        updateTime = updateTime,
        throttled = throttled ?: throw Util.missingProperty("throttled", "throttled", reader)
    )
  }

  /**
   * A null Result is refused outright, as in the other adapters.
   */
  override fun toJson(writer: JsonWriter, value: StocksHistoricalPrices.Result?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("symbol")
    stringAdapter.toJson(writer, value.symbol)
    writer.name("values")
    valuesAdapter.toJson(writer, value.values)
    writer.name("update_time")
    updateTimeAdapter.toJson(writer, value.updateTime)
    writer.name("throttled")
    throttledAdapter.toJson(writer, value.throttled)
    writer.endObject()
  }

  override fun toString(): String = buildString(51) {
    append("GeneratedJsonAdapter(").append("StocksHistoricalPrices.Result").append(')')
  }
}
