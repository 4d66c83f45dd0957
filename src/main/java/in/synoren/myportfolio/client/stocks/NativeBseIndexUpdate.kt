/*
 * Fetches the latest values of index symbols starting with "BSE:" over HTTP and turns them into
 * StockIndexLatestValues.Result items. fetchLatestValues is the entry point, and it returns
 * nothing if the last stored update is under five minutes old. Otherwise it fetches the SENSEX
 * quote first, then a master list of indices, and matches each stored index symbol to a list entry
 * by its native code. The SENSEX quote supplies the date and update time used for every other
 * index, so it must succeed first. Network and parse failures are logged and yield a partial or
 * empty list rather than an exception.
 */
package `in`.synoren.myportfolio.client.stocks

import android.content.Context
import androidx.core.content.edit
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import app.format.formatIsoDate
import app.format.getClient
import app.format.getDateTime
import app.format.now
import app.format.putDateTime
import java.io.IOException
import java.text.NumberFormat
import java.util.Locale
import app.license.CrashLogger
import app.license.PrefsStore
import okhttp3.Headers
import okhttp3.Request
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import app.portfolio.getDatabase

object NativeBseIndexUpdate {


    private const val TAG = "cl.NaBsInUp"


    /**
     * One element of the SENSEX response. value and prevCloseValue are numbers written with Indian
     * digit grouping, and time follows the "dd MMM yy | HH:mm" pattern.
     */
    @JsonClass(generateAdapter = true)
    data class Result(
        @Json(name = "ltp") val value: String,
        @Json(name = "Prev_Close") val prevCloseValue: String,
        @Json(name = "dttm") val time: String
    ) {
        fun toLatestValues(stockIndex: String): StockIndexLatestValues.Result {
            // The time text carries no zone, so it is parsed as a local time and pinned to
            // UTC+05:30. If the text does not match the pattern, parseLocalDateTime throws
            // IllegalArgumentException, which fetchSensexLatest does not catch.
            val dt = DateTimeFormat
                .forPattern("dd MMM yy | HH:mm")
                .withLocale(Locale.US)
                .parseLocalDateTime(time)
                .toDateTime(DateTimeZone.forOffsetHoursMinutes(5, 30))
            val date = dt.toLocalDate()
            // Prints the same instant as a date, a time with seconds and an offset such as +05:30.
            val isoTime = DateTimeFormat
                .forPattern("yyyy-MM-dd HH:mm:ssZZ")
                .withLocale(Locale.US)
                .withZone(DateTimeZone.forOffsetHoursMinutes(5, 30))
                .print(dt)

            // With en-IN grouping, "1,23,456.78" parses to the Double 123456.78, and "1,00,000"
            // parses to a Long whose toString is "100000". Text with no leading number throws
            // ParseException, which reaches the catch in fetchLatestValues.
            val format = NumberFormat.getNumberInstance(Locale("en", "IN"))
            val dailyClose = format.parse(value)?.toString()
            val prevClose = format.parse(prevCloseValue)?.toString()

            return StockIndexLatestValues.Result(
                index = stockIndex,
                valueDate = date.formatIsoDate(),
                valueClose = dailyClose,
                valuePrevClose = prevClose,
                updateTime = isoTime,
                false
            )
        }
    }


    //
    // Get stock index values
    // Uses
    //  BSE indices:
    //   https://api.bseindia.com/bseindia/api/Indexmasternew/GetData?json={%22flag%22:%22%22,%22ln%22:%22en%22,%22pg%22:%221%22,%22cnt%22:%2216%22,%22fields%22:%221,2,3,4,5,6,7%22,%22hmpg%22:%221%22}
    //  BSE:SENSEX:
    //   https://api.bseindia.com/RealTimeBseIndiaAPI/api/GetSensexData/w

    private val headers = Headers.Builder()
        .add("Origin", "https://www.bseindia.com")
        .add("Referer", "https://www.bseindia.com/")
        .add("Host", "api.bseindia.com")
        .add("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:126.0) Gecko/20100101 Firefox/126.0")
        .build()

    /**
     * One row of the index master list. code is compared with the stored native symbol of an
     * index. value and prevCloseValue are passed on unparsed, unlike the normalised numbers in
     * Result.
     */
    @JsonClass(generateAdapter = true)
    data class IndexData(
        val code: String,
        // Daily Close / Last Price etc
        @Json(name = "ltp") val value: String,
        @Json(name = "PrevClose") val prevCloseValue: String
    )

    /**
     * Returns the parsed list, or null after logging when the call fails, the status is not
     * successful, the body is missing, or a field is absent or null in the JSON.
     */
    private fun fetchIndexMasterData(context: Context): List<IndexData>? {
        val url = "https://api.bseindia.com/bseindia/api/Indexmasternew/GetData?" +
                "json={%22flag%22:%22%22,%22ln%22:%22en%22,%22pg%22:%221%22,%22cnt%22:%2216%22,%22fields%22:%221,2,3,4,5,6,7%22,%22hmpg%22:%221%22}"
        val req = Request.Builder()
            .url(url)
            .headers(headers)
            .build()

        try {
            // use closes the response on every path, including the return from inside the block.
            getClient(context).newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) throw IOException("Unexpected response (${rsp.message})")
                val body = rsp.body ?: throw IOException("Invalid response")

                val adapter = Moshi.Builder().build()
                    .adapter<List<IndexData>>(
                        Types.newParameterizedType(List::class.java, IndexData::class.java))
                return adapter.fromJson(body.string())
            }
        } catch (e: IOException) {
            CrashLogger.logError(TAG, IOException("Couldn't get $url", e))
        } catch (e: JsonDataException) {
            CrashLogger.logError(TAG, JsonDataException("Couldn't parse response from $url", e))
        }

        return null
    }


    /**
     * Only the first list element is converted, under the fixed symbol "BSE:SENSEX". An empty list
     * or a JSON null body yields null. Date or number parse errors from toLatestValues are not
     * caught here and propagate to the caller.
     */
    private fun fetchSensexLatest(context: Context): StockIndexLatestValues.Result? {
        val url = "https://api.bseindia.com/RealTimeBseIndiaAPI/api/GetSensexData/w"
        val req = Request.Builder()
            .url(url)
            .headers(headers)
            .build()

        try {
            getClient(context).newCall(req).execute().use { rsp ->
                if (!rsp.isSuccessful) throw IOException("Unexpected response (${rsp.message})")
                val body = rsp.body ?: throw IOException("Invalid response")

                val adapter = Moshi.Builder().build()
                    .adapter<List<Result>>(
                        Types.newParameterizedType(List::class.java, Result::class.java))
                return adapter.fromJson(body.string())?.firstOrNull()?.toLatestValues(
                    "BSE:SENSEX"
                )
            }
        } catch (e: IOException) {
            CrashLogger.logError(TAG, IOException("Couldn't get $url", e))
        } catch (e: JsonDataException) {
            CrashLogger.logError(TAG, JsonDataException("Couldn't parse response from $url", e))
        }

        return null
    }


    private const val UPDATE_TIME = "pref_bse_update_time"
    /**
     * The update is due when no time is stored, or when the stored time plus five minutes is
     * before now. For example, with 10:00 stored, calls before 10:05 return false.
     */
    private fun isUpdateDue(context: Context): Boolean {
        val prefs = PrefsStore(context)
        // Min. time = update time + 5 minutes (5 minutes time at least kept between each
        // checks)
        val prevUpdateTime = prefs.getDateTime(UPDATE_TIME, null)?.plusMinutes(5)
        return prevUpdateTime?.isBefore(now()) ?: true
    }

    fun fetchLatestValues(context: Context): List<StockIndexLatestValues.Result> {
        // An empty list here means the update is not yet due, not that an error occurred.
        if (!isUpdateDue(context)) return emptyList()

        val db = context.getDatabase()
        val stocks = db.stocks
        val indices = mutableListOf<StockIndexLatestValues.Result>()

        try {
            // Without the SENSEX quote nothing is returned. Its valueDate and updateTime are
            // reused for every other index below.
            val sensexData = fetchSensexLatest(context) ?: return indices
            indices.add(sensexData)

            // If the master list fails, only the SENSEX result is returned. This return and the
            // one above both skip the timestamp write, so the next call is not throttled.
            val rsp = fetchIndexMasterData(context) ?: return indices
            stocks.getIndexSymbols()
                .filter { it.startsWith("BSE:") }
                .forEach { stockIndex ->
                    if (stockIndex != "BSE:SENSEX") {
                        // Indices whose native symbol has no matching code in the master list are
                        // left out without any log.
                        val bseSensexCode = stocks.getIndexNativeSymbol(stockIndex)
                        val d = rsp.find { it.code == bseSensexCode }
                        if (d != null) {
                            indices.add(StockIndexLatestValues.Result(
                                index = stockIndex,
                                valueDate = sensexData.valueDate,
                                valueClose = d.value,
                                valuePrevClose = d.prevCloseValue,
                                updateTime = sensexData.updateTime,
                                false
                            ))
                        }
                    }
                }

            // Update prefs
            val prefs = PrefsStore(context)
            // This line is reached only when both fetches succeed. The stored time comes from the
            // SENSEX quote, not the device clock. If the quote time lags the clock by more than
            // five minutes, the next call is due immediately.
            prefs.edit {
                putDateTime(UPDATE_TIME, sensexData.updateDateTime)
            }
        } catch (e: Exception) {
            // Any exception, including date and number parse errors and database errors, is
            // logged. Whatever was collected so far is then returned.
            CrashLogger.logError(TAG, e)
        }

        return indices
    }
}
