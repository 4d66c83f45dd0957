/*
 * Converts between NativeNseStocksLatestPrices.Result and a JSON object with "metadata" and
 * "priceInfo" keys, handing each nested value to an adapter fetched from the Moshi instance at
 * construction. Reading keeps both fields in nullable locals while it walks the object's keys in
 * any order and skips unknown ones. It builds the Result only after the closing brace, so a
 * missing or explicit-null field raises an error. Writing emits both keys in a fixed order and
 * refuses a null Result.
 */
package `in`.synoren.myportfolio.client.stocks

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class NativeNseStocksLatestPrices_ResultJsonAdapter(moshi: Moshi) : JsonAdapter<NativeNseStocksLatestPrices.Result>() {
  /**
   * selectName returns this list's index for a matched key (0 metadata, 1 priceInfo) or -1
   * otherwise, so the when branches below depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("metadata", "priceInfo")

  private val metadataAdapter: JsonAdapter<NativeNseStocksLatestPrices.Metadata> =
      moshi.adapter<NativeNseStocksLatestPrices.Metadata>(NativeNseStocksLatestPrices.Metadata::class.java,
      emptySet(), "metadata")

  private val priceInfoAdapter: JsonAdapter<NativeNseStocksLatestPrices.PriceInfo> =
      moshi.adapter<NativeNseStocksLatestPrices.PriceInfo>(NativeNseStocksLatestPrices.PriceInfo::class.java,
      emptySet(), "priceInfo")

  override fun fromJson(reader: JsonReader): NativeNseStocksLatestPrices.Result {
    var metadata: NativeNseStocksLatestPrices.Metadata? = null
    var priceInfo: NativeNseStocksLatestPrices.PriceInfo? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null is rejected here rather than treated as absent, because the Result
        // fields are non-null.
        0 -> metadata = metadataAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("metadata", "metadata", reader)
        1 -> priceInfo = priceInfoAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("priceInfo", "priceInfo", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Presence is checked only once the object closes, so a key that never appeared is reported as
    // missing; a repeated key keeps its last value.
    reader.endObject()
    return NativeNseStocksLatestPrices.Result(
        metadata = metadata ?: throw Util.missingProperty("metadata", "metadata", reader),
        priceInfo = priceInfo ?: throw Util.missingProperty("priceInfo", "priceInfo", reader)
    )
  }

  /**
   * The nullable parameter only matches the base signature; callers needing null output must wrap
   * with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: NativeNseStocksLatestPrices.Result?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("metadata")
    metadataAdapter.toJson(writer, value.metadata)
    writer.name("priceInfo")
    priceInfoAdapter.toJson(writer, value.priceInfo)
    writer.endObject()
  }

  override fun toString(): String = buildString(56) {
    append("GeneratedJsonAdapter(").append("NativeNseStocksLatestPrices.Result").append(')')
  }
}
