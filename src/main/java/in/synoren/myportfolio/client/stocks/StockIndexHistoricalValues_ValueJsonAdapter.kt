/*
 * Converts StockIndexHistoricalValues.Value to and from a JSON object with date, open and close
 * keys, each held as a string and handled by one String adapter. Values are read into locals in
 * any key order and unknown keys are skipped. The Value is built after endObject, so any absent or
 * null key aborts with JsonDataException.
 */
package `in`.synoren.myportfolio.client.stocks

import `in`.synoren.myportfolio.client.stocks.StockIndexHistoricalValues.Value
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class StockIndexHistoricalValues_ValueJsonAdapter(moshi: Moshi) : JsonAdapter<Value>() {
	private val options: JsonReader.Options = JsonReader.Options.of("date", "open", "close")

	private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
			"date")

	override fun fromJson(reader: JsonReader): Value {
		var date: String? = null
		var open: String? = null
		var close: String? = null
		reader.beginObject()
		while (reader.hasNext()) {
			// 0 is date, 1 open, 2 close, and -1 anything else, whose name and value are both
			// skipped; repeated keys keep the last value.
			when (reader.selectName(options)) {
				0 -> {
					date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date",
							reader)
				}
				1 -> {
					open = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("open_", "open",
							reader)
				}
				2 -> {
					close = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("close", "close",
							reader)
				}
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		return Value(
				date = date ?: throw Util.missingProperty("date", "date", reader),
				open = open ?: throw Util.missingProperty("open_", "open", reader),
				close = close ?: throw Util.missingProperty("close", "close", reader)
		)
	}

	override fun toJson(writer: JsonWriter, value_: Value?) {
		// A null Value is rejected, and toJson then writes date, open and close in that order,
		// whatever order they were read in.
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("date")
		stringAdapter.toJson(writer, value_.date)
		writer.name("open")
		stringAdapter.toJson(writer, value_.open)
		writer.name("close")
		stringAdapter.toJson(writer, value_.close)
		writer.endObject()
	}

	override fun toString(): String = buildString(54) {
			append("GeneratedJsonAdapter(").append("StockIndexHistoricalValues.Value").append(')') }
}
