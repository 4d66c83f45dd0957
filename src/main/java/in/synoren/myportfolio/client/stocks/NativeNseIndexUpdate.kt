/*
 * Fetches latest index values from a remote API and turns matched rows into
 * StockIndexLatestValues.Result, returning them only once five minutes have passed since the last
 * saved update. getLatestValues checks the saved update time, fetches, parses the response
 * timestamp at a fixed +05:30 offset, then pairs stored symbols with rows by native symbol. The
 * saved time is the response timestamp, and it is written only after a full pass.
 */
package `in`.synoren.myportfolio.client.stocks

import android.content.Context
import app.format.now
import app.format.fetchJson
import app.format.fetchString
import app.format.formatIsoDate
import app.format.getClient
import app.format.getDateTime
import app.format.putDateTime
import app.license.CrashLogger
import app.license.PrefsStore
import app.portfolio.getDatabase
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

object NativeNseIndexUpdate {

	private fun isNseSiteUp(context: Context): Boolean {
		val url = "https://www.nseindia.com/market-data/live-market-indices"
		return fetchString(getClient(context), url).isSuccess
	}

	@JsonClass(generateAdapter = true)
	data class Result(
		val timestamp: String,
		val data: List<IndexData>,
	)

	@JsonClass(generateAdapter = true)
	data class IndexData(
		val indexSymbol: String,
		@Json(name = "last")
		val value: String,
		@Json(name = "previousClose")
		val prevCloseValue: String,
	)

	private fun isUpdateDue(context: Context): Boolean {
		val updateTime: DateTime? = PrefsStore(context).getDateTime(PREF_NSE_UPDATE_TIME, null)
		/**
		 * The update is due when nothing is saved or when the saved time plus five minutes is
		 * strictly before now: a saved 10:00 gives 10:05, so a call at 10:04 or exactly 10:05 is
		 * not due and one at 10:06 is.
		 */
		return updateTime?.plusMinutes(UPDATE_FREQUENCY_MINUTES)?.isBefore(now()) ?: true
	}

	fun getLatestValues(context: Context): List<StockIndexLatestValues.Result> {
		if (!isUpdateDue(context)) {
			return emptyList()
		}
		val results = mutableListOf<StockIndexLatestValues.Result>()
		try {
			// Requests the indices page before the API call; the outcome is ignored
			isNseSiteUp(context)
			val result = fetchJson(getClient(context), URL, Result::class.java)
			if (result == null) {
				return results
			}
			// The parsed pattern has no seconds, so the printed time always ends in :00, and ZZ
			// prints the offset as +05:30.
			val dateTime: DateTime = DateTimeFormat.forPattern("dd-MMM-yyyy HH:mm")
				.withLocale(Locale.US)
				.parseLocalDateTime(result.timestamp)
				.toDateTime(DateTimeZone.forOffsetHoursMinutes(5, 30))
			val date: LocalDate = dateTime.toLocalDate()
			val formattedDate: String = date.formatIsoDate()
			val formattedTime: String = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZZ")
				.withLocale(Locale.US)
				.withZone(DateTimeZone.forOffsetHoursMinutes(5, 30))
				.print(dateTime)
			val symbols = context.getDatabase().stocks
				.getIndexSymbols()
				.filter {
					it.startsWith("NSE:")
				}
			for (stockSymbol in symbols) {
				val indexSymbol = context.getDatabase().stocks.getIndexNativeSymbol(stockSymbol)
				// Only the first row with an equal indexSymbol is used, and stored symbols without
				// a row are left out.
				val indexData = result.data.firstOrNull {
					indexSymbol == it.indexSymbol
				}
				if (indexData != null) {
					results.add(
						StockIndexLatestValues.Result(
							stockSymbol,
							formattedDate,
							indexData.value,
							indexData.prevCloseValue,
							formattedTime,
							false,
						)
					)
				}
			}
			val prefsEditor = PrefsStore(context).edit()
			prefsEditor.putDateTime(PREF_NSE_UPDATE_TIME, dateTime)
			prefsEditor.apply()
		} catch (e: Exception) {
			CrashLogger.logError(TAG, e)
		}
		return results
	}

	private const val UPDATE_FREQUENCY_MINUTES = 5

	private const val PREF_NSE_UPDATE_TIME: String = "pref_nse_update_time"

	private const val TAG = "cl.NaNsInUp"

	private const val URL: String = "https://www.nseindia.com/api/allIndices"
}
