/*
 * Fetches historical OHLC candles for stock symbols over HTTP on the IO dispatcher and saves them
 * to the app database. The single-symbol update checks staleness unless forced, sends a request
 * with a browser User-Agent, decodes the JSON body into OhlcHistorical and stores it. Network and
 * parse failures are logged and reported as Error. The list overload runs the single-symbol path
 * one symbol after another without force and folds the results into one success flag.
 */
package app.stocks2

import android.content.Context
import app.format.getClient
import app.format.json
import app.license.CrashLogger
import app.portfolio.getDatabase
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.Headers
import okhttp3.Request
import java.io.IOException
import java.net.URLEncoder

object StockHistoricalData {
    /**
     * Outcome of one symbol's update; only Error changes the list overload's result.
     */
    enum class UpdateResult {
        Skipped,
        Updated,
        Error,
    }

    @Serializable
    data class OhlcHistorical(
        private val exchange: String,
        val candles: List<List<String>>,
    )

    /**
     * Exceptions other than IOException and IllegalArgumentException are not caught here and reach
     * the caller.
     */
    suspend fun update(context: Context, symbol: String, force: Boolean = false): UpdateResult = withContext(Dispatchers.IO) {
        val db = context.getDatabase()
        /**
         * Unless forced, a symbol whose price is not stale returns Skipped without any network request.
         */
        if (!force && !db.stocks.isPriceStale(symbol)) {
            return@withContext UpdateResult.Skipped
        }

        /**
         * The symbol is URL-encoded as UTF-8 so characters such as spaces or ampersands stay
         * inside the query parameter.
         */
        val url = "https://mp.example/api/stocks/ohlc_historical_v1.php?symbol=${URLEncoder.encode(symbol, "utf-8")}"
        val client = getClient(context)
        val ohlc: OhlcHistorical? = try {
            val headersBuilder = Headers.Builder()
            headersBuilder.add("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:126.0) Gecko/20100101 Firefox/126.0")
            emptyMap<String, String>().forEach {
                headersBuilder.add(it.key, it.value)
            }
            val request = Request.Builder().url(url).headers(headersBuilder.build()).build()
            FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected response (${response.code})")
                val body = response.body ?: throw IOException("Invalid response")
                // kotlinx.serialization reports malformed JSON with SerializationException, a
                // subclass of IllegalArgumentException, so the second catch handles parse errors.
                json.decodeFromString<OhlcHistorical>(body.source().readUtf8())
            }
        } catch (e: IOException) {
            CrashLogger.logError("cl.co", IOException("Couldn't get $url", e))
            null
        } catch (e: IllegalArgumentException) {
            CrashLogger.logError("cl.co", IllegalArgumentException("Couldn't parse response from $url", e))
            null
        }
        if (ohlc == null) return@withContext UpdateResult.Error

        context.getDatabase().stocks.saveHistoricalPrices(symbol, ohlc)
        return@withContext UpdateResult.Updated
    }

    suspend fun update(context: Context, symbols: List<String>): Boolean = withContext(Dispatchers.IO) {
        var success = true
        for (symbol in symbols) {
            val result = update(context, symbol)
            // The loop keeps going after an error, and Skipped counts as success, so results
            // Updated, Error, Skipped give false.
            if (result == UpdateResult.Error && success) success = false
        }
        return@withContext success
    }
}
