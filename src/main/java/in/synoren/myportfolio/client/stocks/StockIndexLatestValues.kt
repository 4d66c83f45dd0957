/*
 * Refreshes the stored values of the stock indexes the database tracks. On the IO dispatcher it
 * reads the index symbols, then fetches BSE and NSE values in parallel, each only when some symbol
 * has that exchange's prefix. It merges the returned Result lists and hands them to the DAO.
 */
package `in`.synoren.myportfolio.client.stocks

import android.content.Context
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.util.Locale

object StockIndexLatestValues {

    /**
     * Returns whatever dao.updateIndexValues reports, or true when neither exchange returned any
     * values.
     */
    suspend fun update(context: Context): Boolean = withContext(Dispatchers.IO) {
        val dao = context.getDatabase().stocks
        val symbols = dao.getIndexSymbols()

        // Both fetches run as children of the withContext scope, so a failure in either one
        // cancels the other and is rethrown from update.
        val bseResults = async {
            if (symbols.any { it.contains("BSE:") }) NativeBseIndexUpdate.fetchLatestValues(context) else emptyList()
        }

        val nseResults = async {
            if (symbols.any { it.contains("NSE:") }) NativeNseIndexUpdate.getLatestValues(context) else emptyList()
        }

        // BSE results come first in the list, then NSE results.
        val updateResults = arrayListOf<Result>().apply {
            addAll(bseResults.await())
            addAll(nseResults.await())
        }

        if (updateResults.isNotEmpty()) {
            dao.updateIndexValues(updateResults)
        } else {
            true
        }
    }

    @JsonClass(generateAdapter = true)
    data class Result(
        val index: String,
        @Json(name = "value_date") val valueDate: String?,
        @Json(name = "value_close") val valueClose: String?,
        @Json(name = "value_prev_close") val valuePrevClose: String?,
        @Json(name = "update_time") val updateTime: String?,
        val throttled: Boolean
    ) {
        /**
         * This is recomputed on every access; a missing updateTime gives null. A string that does
         * not match the pattern makes parseDateTime throw IllegalArgumentException, which also
         * yields null.
         */
        val updateDateTime: DateTime? get() = updateTime?.let {
            try {
                DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZZ").withLocale(Locale.US).parseDateTime(it)
            } catch (ex: IllegalArgumentException) {
                null
            }
        }
    }
}
