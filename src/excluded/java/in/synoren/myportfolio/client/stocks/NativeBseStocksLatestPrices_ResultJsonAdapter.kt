/*
 * Reads and writes a JSON object whose only recognised key, Header, holds a Header that Moshi
 * parses with the adapter it supplies, while every other key is skipped. The Result is built only
 * after the whole object is consumed, so a missing or null Header raises JsonDataException rather
 * than yielding a partial value.
 */
package `in`.synoren.myportfolio.client.stocks

import `in`.synoren.myportfolio.client.stocks.NativeBseStocksLatestPrices.Header
import `in`.synoren.myportfolio.client.stocks.NativeBseStocksLatestPrices.Result
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class NativeBseStocksLatestPrices_ResultJsonAdapter(moshi: Moshi) : JsonAdapter<Result>() {
	private val options: JsonReader.Options = JsonReader.Options.of("Header")

	private val headerAdapter: JsonAdapter<Header> = moshi.adapter(Header::class.java, emptySet(),
			"header")

	override fun fromJson(reader: JsonReader): Result {
		var header: Header? = null
		reader.beginObject()
		while (reader.hasNext()) {
			// selectName returns the key's index in options, 0 for Header, or -1 for any other
			// name; a repeated Header key overwrites the earlier one.
			when (reader.selectName(options)) {
				0 -> {
					header = headerAdapter.fromJson(reader) ?: throw Util.unexpectedNull("header_", "Header",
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
		return Result(
				header = header ?: throw Util.missingProperty("header_", "Header", reader)
		)
	}

	override fun toJson(writer: JsonWriter, value_: Result?) {
		if (value_ == null) {
			throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
		}
		writer.beginObject()
		writer.name("Header")
		headerAdapter.toJson(writer, value_.header)
		writer.endObject()
	}

	override fun toString(): String = buildString(56) {
			append("GeneratedJsonAdapter(").append("NativeBseStocksLatestPrices.Result").append(')') }
}
