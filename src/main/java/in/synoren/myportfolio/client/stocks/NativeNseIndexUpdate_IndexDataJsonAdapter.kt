/*
 * Converts an IndexData to and from a JSON object with keys indexSymbol, last and previousClose,
 * all read and written as strings through one shared String adapter. fromJson collects each field
 * into a local, skips unknown keys, and builds the object only after endObject, so a key that is
 * absent or holds null fails with JsonDataException naming the JSON key. toJson writes the three
 * keys in that fixed order.
 */
package `in`.synoren.myportfolio.client.stocks

import `in`.synoren.myportfolio.client.stocks.NativeNseIndexUpdate.IndexData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class NativeNseIndexUpdate_IndexDataJsonAdapter(moshi: Moshi) : JsonAdapter<IndexData>() {
	private val options: JsonReader.Options = JsonReader.Options.of("indexSymbol", "last",
			"previousClose")

	private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
			"indexSymbol")

	override fun fromJson(reader: JsonReader): IndexData {
		var indexSymbol: String? = null
		var value: String? = null
		var prevCloseValue: String? = null
		reader.beginObject()
		while (reader.hasNext()) {
			// The branch number is the key's position in options: 0 indexSymbol, 1 last, 2
			// previousClose, -1 anything else; a repeated key keeps its last value.
			when (reader.selectName(options)) {
				0 -> {
					indexSymbol = stringAdapter.fromJson(reader) ?: throw
					Util.unexpectedNull("indexSymbol", "indexSymbol", reader)
				}
				1 -> {
					value = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "last",
							reader)
				}
				2 -> {
					prevCloseValue = stringAdapter.fromJson(reader) ?: throw
					Util.unexpectedNull("prevCloseValue", "previousClose", reader)
				}
				-1 -> {
					// Unknown name, skip it.
					reader.skipName()
					reader.skipValue()
				}
			}
		}
		reader.endObject()
		return IndexData(
				indexSymbol = indexSymbol ?: throw Util.missingProperty("indexSymbol", "indexSymbol",
						reader),
				value = value ?: throw Util.missingProperty("value__", "last", reader),
				prevCloseValue = prevCloseValue ?: throw Util.missingProperty("prevCloseValue",
						"previousClose", reader)
		)
	}

	override fun toJson(writer: JsonWriter, value_: IndexData?) {
		// A null IndexData is rejected here rather than written as JSON null.
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("indexSymbol")
		stringAdapter.toJson(writer, value_.indexSymbol)
		writer.name("last")
		stringAdapter.toJson(writer, value_.value)
		writer.name("previousClose")
		stringAdapter.toJson(writer, value_.prevCloseValue)
		writer.endObject()
	}

	override fun toString(): String = buildString(52) {
			append("GeneratedJsonAdapter(").append("NativeNseIndexUpdate.IndexData").append(')') }
}
