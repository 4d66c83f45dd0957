/*
 * Converts StockIndexHistoricalValues.Result to and from JSON, mapping the Kotlin updateTime
 * property to the update_time key. fromJson reads each known key into a local, skips the others,
 * and constructs the Result after endObject. index, values and throttled are required and reject
 * null with JsonDataException. update_time is optional, so an absent key and an explicit null both
 * leave updateTime null. toJson writes the four keys in a fixed order.
 */
package `in`.synoren.myportfolio.client.stocks

import `in`.synoren.myportfolio.client.stocks.StockIndexHistoricalValues.Result
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class StockIndexHistoricalValues_ResultJsonAdapter(moshi: Moshi) : JsonAdapter<Result>() {
	private val options: JsonReader.Options = JsonReader.Options.of("index", "values",
			"update_time", "throttled")

	private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
			"index")

	/**
	 * Moshi supplies the element adapter for Value, so each entry of values must itself carry
	 * date, open and close.
	 */
	private val listOfValueAdapter: JsonAdapter<List<StockIndexHistoricalValues.Value>> =
			moshi.adapter(Types.newParameterizedType(List::class.java,
			StockIndexHistoricalValues.Value::class.java), emptySet(), "values")

	private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
			emptySet(), "updateTime")

	private val booleanAdapter: JsonAdapter<Boolean> =
			moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "throttled")

	override fun fromJson(reader: JsonReader): Result {
		var index: String? = null
		var values: List<StockIndexHistoricalValues.Value>? = null
		var updateTime: String? = null
		var throttled: Boolean? = null
		reader.beginObject()
		while (reader.hasNext()) {
			// Indices follow options: 0 index, 1 values, 2 update_time, 3 throttled, and -1 is
			// skipped. A duplicate key keeps the last value, and a later null update_time
			// overwrites an earlier string.
			when (reader.selectName(options)) {
				0 -> {
					index = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("index", "index",
							reader)
				}
				1 -> {
					values = listOfValueAdapter.fromJson(reader) ?: throw Util.unexpectedNull("values",
							"values", reader)
				}
				2 -> {
					// There is no null check here, unlike the other fields, because updateTime is
					// nullable.
					updateTime = nullableStringAdapter.fromJson(reader)
				}
				3 -> {
					throttled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("throttled",
							"throttled", reader)
				}
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		return Result(
				index = index ?: throw Util.missingProperty("index", "index", reader),
				values = values ?: throw Util.missingProperty("values", "values", reader),
				updateTime = updateTime,
				throttled = throttled ?: throw Util.missingProperty("throttled", "throttled", reader)
		)
	}

	override fun toJson(writer: JsonWriter, value_: Result?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("index")
		stringAdapter.toJson(writer, value_.index)
		writer.name("values")
		listOfValueAdapter.toJson(writer, value_.values)
		writer.name("update_time")
		nullableStringAdapter.toJson(writer, value_.updateTime)
		writer.name("throttled")
		booleanAdapter.toJson(writer, value_.throttled)
		writer.endObject()
	}

	override fun toString(): String = buildString(55) {
			append("GeneratedJsonAdapter(").append("StockIndexHistoricalValues.Result").append(')') }
}
