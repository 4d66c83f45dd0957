/*
 * Reads and writes StockIndexLatestValues.Result as a JSON object through Moshi, using the keys
 * "index", "value_date", "value_close", "value_prev_close", "update_time" and "throttled".
 * fromJson streams the object key by key and collects values into local variables. It then
 * constructs the Result, failing when index or throttled is absent or null. toJson emits the same
 * six keys in a fixed order. The three delegate adapters come from the Moshi instance passed in,
 * are created once, and serve both fromJson and toJson.
 */
package `in`.synoren.myportfolio.client.stocks

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class StockIndexLatestValues_ResultJsonAdapter(moshi: Moshi) : JsonAdapter<StockIndexLatestValues.Result>() {
    /**
     * The position of each name here is the number selectName returns, so it must stay aligned
     * with the branches of the when in fromJson.
     */
    private val options = JsonReader.Options.of(
        "index",
        "value_date",
        "value_close",
        "value_prev_close",
        "update_time",
        "throttled"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "index")
    /**
     * This adapter is shared by the four optional string properties.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "valueDate")
    /**
     * The boolean adapter is requested for the primitive type, and fromJson still checks its
     * result for null before accepting it.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "throttled")

    override fun fromJson(reader: JsonReader): StockIndexLatestValues.Result {
        var index: String? = null
        var valueDate: String? = null
        var valueClose: String? = null
        var valuePrevClose: String? = null
        var updateTime: String? = null
        var throttled: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // The when has no else branch; selectName yields either a position in options or -1.
            when (reader.selectName(options)) {
                0 -> {
                    index = stringAdapter.fromJson(reader)
                    // After a non-null value, continue moves on to the next key; a JSON null for
                    // the required index key reaches the throw instead.
                    if (index != null) continue
                    throw Util.unexpectedNull("index", "index", reader)
                }
                1 -> {
                    // Optional values stay null both when the key is missing and when it is
                    // explicitly null.
                    valueDate = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    valueClose = nullableStringAdapter.fromJson(reader)
                }
                3 -> {
                    valuePrevClose = nullableStringAdapter.fromJson(reader)
                }
                4 -> {
                    updateTime = nullableStringAdapter.fromJson(reader)
                }
                5 -> {
                    // If "throttled" appears more than once, the last value read wins; the same
                    // holds for every other key.
                    throttled = booleanAdapter.fromJson(reader)
                    if (throttled != null) continue
                    throw Util.unexpectedNull("throttled", "throttled", reader)
                }
                -1 -> {
                    // Unknown keys are skipped together with their values, so the payload may
                    // carry fields this class does not model.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required keys that never appeared are reported here, after the object has been closed.
        if (index == null) {
            throw Util.missingProperty("index", "index", reader)
        }
        if (throttled == null) {
            throw Util.missingProperty("throttled", "throttled", reader)
        }
        return StockIndexLatestValues.Result(index, valueDate, valueClose, valuePrevClose, updateTime, throttled)
    }

    override fun toJson(writer: JsonWriter, value_: StockIndexLatestValues.Result?) {
        // A null value is rejected here; wrapping the adapter with nullSafe() is needed to write
        // nulls.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as the options table, and all optional fields are
        // passed to the writer even when null.
        writer.beginObject()
        writer.name("index")
        stringAdapter.toJson(writer, value_.index)
        writer.name("value_date")
        nullableStringAdapter.toJson(writer, value_.valueDate)
        writer.name("value_close")
        nullableStringAdapter.toJson(writer, value_.valueClose)
        writer.name("value_prev_close")
        nullableStringAdapter.toJson(writer, value_.valuePrevClose)
        writer.name("update_time")
        nullableStringAdapter.toJson(writer, value_.updateTime)
        writer.name("throttled")
        booleanAdapter.toJson(writer, value_.throttled)
        writer.endObject()
    }

    override fun toString() = buildString(51) {
        append("GeneratedJsonAdapter(").append("StockIndexLatestValues.Result").append(')')
    }
}
