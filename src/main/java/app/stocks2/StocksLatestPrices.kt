/*
 * Fetches the latest open, high, low, close and last prices for stock and SGB symbols over HTTP
 * and writes them to the local database, then recomputes portfolio IRR. Public entry points read
 * symbols from the database and pass them to one of two update routines. Each routine splits the
 * list into two chunks and runs them as parallel coroutines, skipping any symbol whose stored
 * update time is still fresh per shouldRefresh. Database writes happen only after each job is
 * awaited, and the routine reports success only when every symbol was either fresh or updated.
 */
package app.stocks2

import android.content.Context
import app.format.getClient
import app.format.json
import app.format.now
import app.format.isNonWorkingDay
import app.format.istZone
import app.format.today
import app.license.CrashLogger
import app.portfolio.getDatabase
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.Request
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalTime
import org.joda.time.Period
import org.joda.time.format.DateTimeFormat

object StocksLatestPrices {
// @formatter:off
    @Serializable
    @SerialName("in.synoren.myportfolio.client.stocks.StocksLatestPrices2.Result")
    data class Result(
        val symbol: String,
        val bse: Ohlc? = null,
        val nse: Ohlc? = null
    )

    @Serializable
    @SerialName("in.synoren.myportfolio.client.stocks.StocksLatestPrices2.Ohlc")
    data class Ohlc(
        val open: String,
        val high: String,
        val low: String,
        val close: String,
        @SerialName("last_price") val lastPrice: String,
        @SerialName("update_time") val updateTime: String
    ) {
        /**
         * Reads updateTime as UTC text in the form "yyyy-MM-dd HH:mm:ss" and shifts it into
         * istZone. Malformed text yields null instead of an exception.
         */
        fun parseUpdateTime(): DateTime? {
// @formatter:on
            return try {
                DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withLocale(Locale.US)
                    .withZone(DateTimeZone.UTC).parseDateTime(updateTime)
                    .withZone(istZone)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }

    /**
     * This is the daily cutoff used by shouldRefresh. It is combined with istZone to find the last
     * market close.
     */
    private val MARKET_CLOSE_TIME = LocalTime(18, 30)
    private val REFRESH_INTERVAL = Period.minutes(5)

    fun getRefreshInterval() = REFRESH_INTERVAL

    /**
     * This is a blocking call, so the update routines run it inside async on Dispatchers.Default.
     * It returns null when the network fails, the status is not 2xx, the body is missing, or the
     * JSON cannot be decoded. A JSON null body also decodes to null. kotlinx
     * SerializationException is a subclass of IllegalArgumentException, so the second catch
     * handles decode errors.
     */
    private fun requestOhlc(context: Context, symbol: String, ignoreCache: Boolean): Result? {
        val requestParams = URLEncoder.encode(symbol, "utf-8")
        val requestUrl = "https://prices.example/api/stocks/ohlc_v1.php?symbol=$requestParams"
        val client = getClient(context)
        val extraHeaders = emptyMap<String, String>()
        return try {
            val response = FirebasePerfOkHttpClient.execute(client.newCall(Request.Builder().url(requestUrl).apply {
                headers(Headers.Builder().apply {
                    add("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:126.0) Gecko/20100101 Firefox/126.0")
                    extraHeaders.forEach { add(it.key, it.value) }
                }.build())
                // FORCE_NETWORK skips OkHttp's cache, so a cached response cannot satisfy the
                // call.
                if (ignoreCache) {
                    cacheControl(CacheControl.FORCE_NETWORK)
                }
            }.build()))
            response.use {
                val status = it.code
                // A non-2xx status is rethrown as IOException so the catch below logs it and
                // returns null.
                if (!it.isSuccessful) throw IOException("Unexpected response ($status)")
                val body = it.body ?: throw IOException("Invalid response")
                val responseString = body.source().readUtf8()
                json.decodeFromString(Result.serializer().nullable, responseString)
            }
        } catch (e: IOException) {
            CrashLogger.logError("cl.co",
                IOException("Couldn't get $requestUrl", e))
            null
        } catch (e: IllegalArgumentException) {
            CrashLogger.logError("cl.co",
                IllegalArgumentException("Couldn't parse response from $requestUrl", e))
            null
        }
    }

    /**
     * The last closing day is today if now is at or past the close time, and yesterday otherwise.
     * That day is then walked back over non-working days. For example, at 10:00 on a Monday after
     * a weekend, the walk goes back to Friday's close. A fetch older than that close always
     * refreshes. Otherwise ignoreCache or a non-working day stops refreshing, and a working day
     * refreshes once REFRESH_INTERVAL has passed.
     */
    private fun shouldRefresh(priceFetchTime: DateTime, ignoreCache: Boolean): Boolean {
        val now = now()
        var lastClosingDay = if (now.withTime(MARKET_CLOSE_TIME).isAfter(now)) {
            now.minusDays(1).toLocalDate()
        } else now.toLocalDate()
        // Step back to the most recent working day
        while (lastClosingDay.isNonWorkingDay()) {
            lastClosingDay = lastClosingDay.minusDays(1)
        }
        val lastClosingTime = lastClosingDay.toDateTime(MARKET_CLOSE_TIME, istZone)
        return when {
            priceFetchTime.isBefore(lastClosingTime) -> true
            ignoreCache -> false
            today().isNonWorkingDay() -> false
            priceFetchTime.plus(REFRESH_INTERVAL).isBefore(now) -> true
            else -> false
        }
    }

    private suspend fun runUpdate(
        context: Context,
        symbols: List<String>,
        ignoreCache: Boolean,
        useNetwork: Boolean,
    ): Boolean = withContext(Dispatchers.Default) {
        val stocks = context.getDatabase().stocks
        val parallelJobs = 2
        // This early return is required, not just a shortcut. With an empty list the chunk size
        // below would be 0, and chunked throws for a size of 0.
        if (symbols.isEmpty()) return@withContext true
        val updated = AtomicInteger()
        // The chunk size rounds up so the list splits into at most two chunks. With 5 symbols, (5
        // + 1) / 2 = 3, giving chunks of 3 and 2. With 1 symbol, there is a single chunk of 1.
        val jobs = symbols.chunked((symbols.size + parallelJobs - 1) / parallelJobs).map { chunk ->
            async {
                chunk.mapNotNull { symbol ->
                    val updateTime = stocks.getStockUpdateTime(symbol)
                    // A symbol that is still fresh counts as updated without a request. Symbols
                    // with no stored time are always fetched.
                    if (updateTime != null
                        && !shouldRefresh(updateTime, ignoreCache)) {
                        updated.incrementAndGet()
                        return@mapNotNull null
                    }
                    // The request's cache bypass comes from useNetwork, not ignoreCache.
                    // ignoreCache only affects the freshness test above.
                    requestOhlc(
                        context = context,
                        symbol = symbol,
                        ignoreCache = useNetwork
                    )
                }
            }
        }
        jobs.forEach { job ->
            job.await().forEach {
                // A result with neither exchange's prices is not saved and not counted, so
                // runUpdate then returns false.
                if (it.nse == null && it.bse == null) return@forEach
                stocks.updateLatestPrices(it)
                updated.incrementAndGet()
            }
        }
        context.getDatabase().portfolios.updateIrr()
        // The result is true only when fresh symbols plus saved results equal the number of
        // symbols passed in.
        return@withContext updated.get() == symbols.size
    }

    /**
     * This follows the same flow as runUpdate, but for SGB symbols read from the sgb table.
     */
    private suspend fun runUpdateSgb(
        context: Context,
        symbols: List<String>,
        ignoreCache: Boolean,
        useNetwork: Boolean,
    ): Boolean = withContext(Dispatchers.Default) {
        val parallelJobs = 2
        if (symbols.isEmpty()) return@withContext true
        val updated = AtomicInteger()
        val jobs = symbols.chunked((symbols.size + parallelJobs - 1) / parallelJobs).map { chunk ->
            async {
                chunk.mapNotNull { symbol ->
                    val updateTime = context.getDatabase().sgb.getSgbUpdateTime(symbol)
                    if (updateTime != null
                        && !shouldRefresh(updateTime, ignoreCache)) {
                        updated.incrementAndGet()
                        return@mapNotNull null
                    }
                    requestOhlc(
                        context = context,
                        symbol = symbol.substring(4),
                        ignoreCache = useNetwork
                    )
                }
            }
        }
        jobs.forEach { job ->
            job.await().forEach {
                // Only NSE prices are saved and counted here. A result with just BSE data leaves
                // the run reporting false.
                if (it.nse != null) {
                    context.getDatabase().sgb.updateSgbPrice(it.copy(symbol = "NSE:${it.symbol}"))
                    updated.incrementAndGet()
                }
            }
        }
        context.getDatabase().portfolios.updateIrr()
        return@withContext updated.get() == symbols.size
    }

    /**
     * This applies the same freshness test as runUpdate but fetches nothing. Symbols with no
     * stored update time are always listed.
     */
    suspend fun pendingUpdates(
        context: Context,
        ignoreCache: Boolean,
    ): List<String> = withContext(Dispatchers.Default) {
        context.getDatabase().stocks.getStocksToUpdate().filter { symbol ->
            val updateTime = context.getDatabase().stocks.getStockUpdateTime(symbol)
            updateTime == null || shouldRefresh(updateTime, ignoreCache)
        }
    }

    suspend fun updateById(
        context: Context,
        id: Long,
        ignoreCache: Boolean,
    ): Boolean {
        // An unknown id returns false without any network call. The request may also be answered
        // from the HTTP cache, since useNetwork is false.
        val symbol = context.getDatabase().stocks.getStockSymbol(id) ?: return false
        return runUpdate(context, listOf(symbol), ignoreCache, false)
    }

    suspend fun update(
        context: Context,
        ignoreCache: Boolean,
        useNetwork: Boolean
    ) = runUpdate(context, context.getDatabase().stocks.getStocksToUpdate(), ignoreCache, useNetwork)

    suspend fun updateSgbById(
        context: Context,
        id: Long,
        ignoreCache: Boolean,
    ): Boolean {
        val symbol = context.getDatabase().sgb.getSgbSymbol(id) ?: return false
        return runUpdateSgb(context, listOf(symbol), ignoreCache, false)
    }

    suspend fun updateSgb(
        context: Context,
        ignoreCache: Boolean,
        useNetwork: Boolean,
    ): Boolean {
        // The sgb cache is refreshed before getAllSymbols is read for the update.
        context.getDatabase().sgb.refreshCache()
        return runUpdateSgb(context, context.getDatabase().sgb.getAllSymbols(), ignoreCache, useNetwork)
    }
}
