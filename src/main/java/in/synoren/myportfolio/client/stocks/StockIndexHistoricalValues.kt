/*
 * Holds the shapes read for an index's historical series: a Result with per-date open and close
 * strings, an optional update time and a throttled flag.
 */
package `in`.synoren.myportfolio.client.stocks

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

class StockIndexHistoricalValues {

	@JsonClass(generateAdapter = true)
	class Result(
		val index: String,
		val values: List<Value>,
		@Json(name = "update_time")
		val updateTime: String?,
		val throttled: Boolean,
	)

	@JsonClass(generateAdapter = true)
	data class Value(
		val date: String,
		val open: String,
		val close: String,
	)
}
