/*
 * Converts StocksLatestPrices.Result to and from a JSON object through Moshi, mapping the
 * snake_case keys such as "price_close" onto the result's properties. fromJson walks the object
 * one key at a time and matches each name against a fixed options table by position. It holds each
 * value in a local variable and builds the Result only after checking that symbol and throttled
 * were seen. toJson writes all six keys in one fixed order. Both directions share three delegate
 * adapters, obtained from the Moshi instance once at construction.
 */
package `in`.synoren.myportfolio.client.stocks

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class StocksLatestPrices_ResultJsonAdapter(moshi: Moshi) : JsonAdapter<StocksLatestPrices.Result>() {
    /**
     * selectName returns a position in this list, so the when branches 0 to 5 in fromJson depend
     * on this order; reordering the names without the branches would store values in the wrong
     * fields.
     */
    private val options = JsonReader.Options.of(
        "symbol",
        "price_date",
        "price_close",
        "price_prev_close",
        "update_time",
        "throttled"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "symbol")
    /**
     * One nullable adapter serves all four optional text fields.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "priceDate")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "throttled")

    override fun fromJson(reader: JsonReader): StocksLatestPrices.Result {
        var symbol: String? = null
        var priceDate: String? = null
        var priceClose: String? = null
        var pricePrevClose: String? = null
        var updateTime: String? = null
        var throttled: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys not in options give -1 and are handled by the last branch.
            when (reader.selectName(options)) {
                0 -> {
                    symbol = stringAdapter.fromJson(reader)
                    // A non-null value jumps to the next key; an explicit JSON null for symbol
                    // falls through to the error, which names both the property and the JSON key.
                    if (symbol != null) continue
                    throw Util.unexpectedNull("symbol", "symbol", reader)
                }
                1 -> {
                    // An explicit null and an absent "price_date" both leave priceDate null, so
                    // the Result cannot tell them apart.
                    priceDate = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    priceClose = nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    pricePrevClose = nullableStringAdapter.fromJson(reader)
                }
                4 -> {
                    updateTime = nullableStringAdapter.fromJson(reader)
                }
                5 -> {
                    throttled = booleanAdapter.fromJson(reader)
                    if (throttled != null) continue
                    throw Util.unexpectedNull("throttled", "throttled", reader)
                }
                -1 -> {
                    // Both the name and its value must be consumed so that the reader sits on the
                    // next key; an extra key in the payload is therefore ignored rather than
                    // rejected.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // These checks run after the whole object is read and catch keys that never appeared,
        // whereas the checks inside the loop catch keys that were present but null.
        if (symbol == null) {
            throw Util.missingProperty("symbol", "symbol", reader)
        }
        if (throttled == null) {
            throw Util.missingProperty("throttled", "throttled", reader)
        }
        return StocksLatestPrices.Result(symbol, priceDate, priceClose, pricePrevClose, updateTime, throttled)
    }

    override fun toJson(writer: JsonWriter, value_: StocksLatestPrices.Result?) {
        // This adapter does not accept null values, so callers that may pass null must wrap it
        // with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("symbol")
        stringAdapter.toJson(writer, value_.symbol)
        writer.name("price_date")
        nullableStringAdapter.toJson(writer, value_.priceDate)
        writer.name("price_close")
        nullableStringAdapter.toJson(writer, value_.priceClose)
        writer.name("price_prev_close")
        nullableStringAdapter.toJson(writer, value_.pricePrevClose)
        writer.name("update_time")
        nullableStringAdapter.toJson(writer, value_.updateTime)
        writer.name("throttled")
        booleanAdapter.toJson(writer, value_.throttled)
        writer.endObject()
    }

    /**
     * The capacity only sets the starting buffer size of the builder.
     */
    override fun toString() = buildString(47) {
        append("GeneratedJsonAdapter(").append("StocksLatestPrices.Result").append(')')
    }
}
