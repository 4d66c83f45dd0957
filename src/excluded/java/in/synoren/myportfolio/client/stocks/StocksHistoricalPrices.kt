/*
 * Refreshes stored historical prices for one stock symbol. If the local stocks DAO knows the
 * symbol, it fetches a Result from the server through NetworkHelper and passes it to
 * saveHistoricalPrices. Result and Prices describe the response shape read by the JSON adapters.
 */
package `in`.synoren.myportfolio.client.stocks

import android.content.Context
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.net.URLEncoder
import db.DatabaseHelper
import network.NetworkHelper

object StocksHistoricalPrices {
  /**
   * Gets historical prices from the server for the given symbol and stores them.
   * Returns false if we could not get the prices.
   */
  @JvmStatic
  fun refreshHistoricalPrices(context: Context, symbol: String): Boolean {
    // An unknown symbol counts as success and returns true without any request.
    if (!DatabaseHelper.getInstance(context).stocksDao().hasSymbol(symbol)) return true
    val url = "https://mp.app.example/api/stocks/stocks_values_historical_v1.php?symbol=" +
              URLEncoder.encode(symbol, "utf-8") + "&outputsize=full"
    // A null from fetch returns false and leaves the stored data untouched.
    val result = NetworkHelper.fetch(NetworkHelper.createClient(context), url, Result::class.java)
           ?: return false
    DatabaseHelper.getInstance(context).stocksDao().saveHistoricalPrices(result)
    return true
  }

  @JsonClass(generateAdapter = true)
  class Result(val symbol: String, val values: List<Prices>, @Json(name = "update_time") val updateTime: String?, val throttled: Boolean)

  @JsonClass(generateAdapter = true)
  data class Prices(
      val date: String,
      val open: String,
      val close: String
  )
}
