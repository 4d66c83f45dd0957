/*
 * Converts the API's top-level Result, a timestamp string plus a data array of IndexData, to and
 * from JSON. The list adapter is obtained from Moshi for List<IndexData>, so each array element
 * goes through the IndexData adapter, and an element missing a field fails the whole parse. Both
 * keys are required and non-null; unknown keys are skipped, and the Result is created only once
 * the object has been fully read.
 */
package `in`.synoren.myportfolio.client.stocks

import `in`.synoren.myportfolio.client.stocks.NativeNseIndexUpdate.IndexData
import `in`.synoren.myportfolio.client.stocks.NativeNseIndexUpdate.Result
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class NativeNseIndexUpdate_ResultJsonAdapter(moshi: Moshi) : JsonAdapter<Result>() {
	private val options: JsonReader.Options = JsonReader.Options.of("timestamp", "data")

	private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
			"timestamp")

	/**
	 * Built once per adapter instance and reused for every parse and write.
	 */
	private val listOfIndexDataAdapter: JsonAdapter<List<IndexData>> =
			moshi.adapter(Types.newParameterizedType(List::class.java, IndexData::class.java),
			emptySet(), "data")

	override fun fromJson(reader: JsonReader): Result {
		var timestamp: String? = null
		var data: List<IndexData>? = null
		reader.beginObject()
		while (reader.hasNext()) {
			// 0 means timestamp, 1 means data, -1 any other key; a later duplicate replaces the
			// earlier value.
			when (reader.selectName(options)) {
				0 -> {
					timestamp = stringAdapter.fromJson(reader) ?: throw
					Util.unexpectedNull("timestamp", "timestamp", reader)
				}
				1 -> {
					data = listOfIndexDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_",
							"data", reader)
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
				timestamp = timestamp ?: throw Util.missingProperty("timestamp", "timestamp", reader),
				data = data ?: throw Util.missingProperty("data_", "data", reader)
		)
	}

	override fun toJson(writer: JsonWriter, value_: Result?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("timestamp")
		stringAdapter.toJson(writer, value_.timestamp)
		writer.name("data")
		listOfIndexDataAdapter.toJson(writer, value_.data)
		writer.endObject()
	}

	override fun toString(): String = buildString(49) {
			append("GeneratedJsonAdapter(").append("NativeNseIndexUpdate.Result").append(')') }
}
