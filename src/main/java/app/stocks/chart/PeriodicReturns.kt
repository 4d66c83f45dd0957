/*
 * Computes a stock's returns by year and by quarter, and its trailing returns over fixed periods,
 * from cached prices in the portfolio database on the IO dispatcher. loadPeriodicReturns walks
 * back ten years from the latest cached price and calls loadYearlyReturns for each year.
 * fetchPerformance measures back from that same latest price. Every return is (end price - start
 * price) / start price, using cached entries found near the period's boundary dates.
 */
package app.stocks.chart

import android.content.Context
import app.format.getFinancialYear
import app.portfolio.PortfolioDatabase
import app.portfolio.getDatabase
import app.ui.common.PeriodicReturns
import app.ui.common.TrailingReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

/**
 * In fiscal mode the year runs from the end of March of startYear to the end of March of startYear
 * + 1, with quarters ending in June, September and December. Otherwise it runs from the end of
 * December of the year before through the calendar quarters.
 */
private fun loadYearlyReturns(db: PortfolioDatabase, stockId: Long, startYear: Int, fiscal: Boolean): PeriodicReturns? {
    val lastPrevYear = db.stocks.getPriceCacheNear(stockId, if (fiscal) LocalDate(startYear, 3, 31) else LocalDate(startYear - 1, 12, 31), true)
    val lastQ1 = db.stocks.getPriceCacheNear(stockId, if (fiscal) LocalDate(startYear, 6, 30) else LocalDate(startYear, 3, 31), true)
    // Each quarter starts from the same lookup as the previous quarter's end, so the quarters
    // chain onto one another.
    val q2Start = db.stocks.getPriceCacheNear(stockId, if (fiscal) LocalDate(startYear, 6, 30) else LocalDate(startYear, 3, 31), true)
    val lastQ2 = db.stocks.getPriceCacheNear(stockId, if (fiscal) LocalDate(startYear, 9, 30) else LocalDate(startYear, 6, 30), true)
    val q3Start = db.stocks.getPriceCacheNear(stockId, if (fiscal) LocalDate(startYear, 9, 30) else LocalDate(startYear, 6, 30), true)
    val lastQ3 = db.stocks.getPriceCacheNear(stockId, if (fiscal) LocalDate(startYear, 12, 31) else LocalDate(startYear, 9, 30), true)
    val q4Start = db.stocks.getPriceCacheNear(stockId, if (fiscal) LocalDate(startYear, 12, 31) else LocalDate(startYear, 9, 30), true)
    val lastCurrentYear = db.stocks.getPriceCacheNear(stockId, if (fiscal) LocalDate(startYear + 1, 3, 31) else LocalDate(startYear, 12, 31), true)

    // A return is null when either boundary has no cached entry. A rise from 100 to 110 gives 0.1.
    val q1Return = if (lastPrevYear == null || lastQ1 == null) null else (lastQ1.second - lastPrevYear.second) / lastPrevYear.second
    val q2Return = if (q2Start == null || lastQ2 == null) null else (lastQ2.second - q2Start.second) / q2Start.second
    val q3Return = if (q3Start == null || lastQ3 == null) null else (lastQ3.second - q3Start.second) / q3Start.second
    val q4Return = if (q4Start == null || lastCurrentYear == null) null else (lastCurrentYear.second - q4Start.second) / q4Start.second
    val fullReturn = if (lastPrevYear == null || lastCurrentYear == null) null else (lastCurrentYear.second - lastPrevYear.second) / lastPrevYear.second

    // A year with no return at all gives null, and the caller leaves it out.
    return if (q1Return != null || q2Return != null || q3Return != null || q4Return != null || fullReturn != null)
                PeriodicReturns(startYear, q1Return, q2Return, q3Return, q4Return, fullReturn)
            else
                null
}

/**
 * Loads the returns of the last ten years and returns them in a background thread.
 */
suspend fun loadPeriodicReturns(context: Context, stockId: Long, fiscal: Boolean = true): List<PeriodicReturns> = withContext(Dispatchers.IO) {

    val db = context.getDatabase()
    val now: LocalDate = db.stocks.getLatestPriceEntry(stockId)?.first ?: return@withContext emptyList()
    // In fiscal mode the year label comes from getFinancialYear and is passed on as the startYear
    // of loadYearlyReturns.
    val fy = if (fiscal) now.getFinancialYear() else now.year
    val ret = ArrayList<PeriodicReturns>()

    // Years are added newest first. Years with no data are skipped, so the list can hold fewer
    // than ten.
    for (i in 0 until 10) {

        val pr = loadYearlyReturns(db, stockId, fy - i, fiscal)
        if (pr != null) ret.add(pr)
    }

    return@withContext ret
}

/**
 * Trailing returns of the stock's price up to its latest cached price: the change over each
 * period, and that change as a yearly rate. Periods with no price near their start are left out.
 */
suspend fun fetchPerformance(context: Context, stockId: Long): List<TrailingReturn> = withContext(Dispatchers.IO) {
    val db = context.getDatabase()
    // getLatestPriceEntry yields a pair of date and price; no cached price means no returns.
    val (end, endPrice) = db.stocks.getLatestPriceEntry(stockId) ?: return@withContext emptyList()
    // Results keep the order of this list, minus any skipped periods.
    listOf("One month" to 1, "Three months" to 3, "Six months" to 6, "One year" to 12, "Three years" to 36, "Five years" to 60)
        .mapNotNull { (label, months) ->
            db.stocks.getPriceCacheNear(stockId, end.minusMonths(months), true)?.let { (_, startPrice) ->
                val absolute = endPrice / startPrice - 1
                // The second value compounds the change to a yearly rate. For one month, 100 to
                // 102 gives 0.02 and 1.02^12 - 1 ≈ 0.268. For five years, 100 to 150 gives 0.5 and
                // 1.5^0.2 - 1 ≈ 0.085.
                TrailingReturn(label, absolute, Math.pow(endPrice / startPrice, 12.0 / months) - 1)
            }
        }
}
