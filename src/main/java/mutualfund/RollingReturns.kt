/*
 * Computes rolling one-year and three-year annualised returns for a scheme. load finds the NAV
 * date around five years before the latest NAV and passes it to computePeriod once for each window
 * length. computePeriod treats each NAV from then to today as a window end and compounds the
 * return from the NAV around one window earlier. It summarises these returns as extremes, median,
 * mean, standard deviation and the share falling in each return band.
 */
package mutualfund

import android.content.Context
import app.format.getDate
import app.format.today
import app.portfolio.PortfolioDatabase
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate
import kotlin.math.pow

data class RollingReturns(
    val startDate: LocalDate,
    val oneYear: RollingReturnsOnPeriod,
    val threeYears: RollingReturnsOnPeriod
) {
    /**
     * The times fields are fractions of all windows, not counts. Bands include their lower bound,
     * so a return of exactly 0.08 falls in times8To12.
     */
    data class RollingReturnsOnPeriod(
        val minimum: Double,
        val maximum: Double,
        val median: Double,
        val mean: Double,
        val stdDev: Double,
        val timesBelow0: Double,
        val times0To8: Double,
        val times8To12: Double,
        val times12To16: Double,
        val times16To20: Double,
        val timesAbove20: Double
    )

    companion object Loader {
        private fun computePeriod(
            database: PortfolioDatabase,
            schemeId: Long,
            firstNavDate: LocalDate,
            numMonths: Int
        ): RollingReturnsOnPeriod {
            val returns = ArrayList<Double>()
            var average = 0.0
            var timesBelow0 = 0
            var times0To8 = 0
            var times8To12 = 0
            var times12To16 = 0
            var times16To20 = 0
            var timesAbove20 = 0
            // Walks the NAVs from the newest back until a full period no longer fits after firstNavDate
            database.mutualFunds.getNavsBetween(schemeId, firstNavDate, today(), false, true).use { cursor ->
                while (cursor.moveToNext()) {
                    val startDate = cursor.getDate(0).minusMonths(numMonths)
                    // Because rows come newest first, the first window that would start before
                    // firstNavDate ends the loop.
                    if (startDate.isBefore(firstNavDate)) break
                    val endNav = cursor.getDouble(1)
                    val startNav = database.mutualFunds.getNavAround(schemeId, startDate, true)?.second ?: 0.0
                    // The exponent 12 / numMonths annualises the return: for 36 months, an end of
                    // 133.1 over a start of 100 gives 1.331^(1/3) - 1 = 0.10. For 12 months it is
                    // the plain return.
                    val cagr = (endNav / startNav).pow(12.0 / numMonths) - 1
                    when {
                        cagr < 0 -> timesBelow0++
                        cagr < 0.08 -> times0To8++
                        cagr < 0.12 -> times8To12++
                        cagr < 0.16 -> times12To16++
                        cagr < 0.20 -> times16To20++
                        else -> timesAbove20++
                    }
                    average += cagr
                    returns.add(cagr)
                }
            }
            val stdDev = returns.stdDev()
            // Sorting after the standard deviation makes the first and last entries the minimum
            // and maximum and puts the median in the middle, averaging the two middle values for
            // an even count.
            returns.sort()
            val median = if (returns.size % 2 == 0) {
                (returns[returns.size / 2 - 1] + returns[returns.size / 2]) / 2
            } else {
                returns[returns.size / 2]
            }
            return RollingReturnsOnPeriod(
                returns.firstOrNull() ?: Double.NaN,
                returns.lastOrNull() ?: Double.NaN,
                median,
                average / returns.size,
                stdDev,
                timesBelow0.toDouble() / returns.size,
                times0To8.toDouble() / returns.size,
                times8To12.toDouble() / returns.size,
                times12To16.toDouble() / returns.size,
                times16To20.toDouble() / returns.size,
                timesAbove20.toDouble() / returns.size
            )
        }

        suspend fun load(context: Context, schemeId: Long) = withContext(Dispatchers.IO) {
            val database = context.getDatabase()
            val latestNavDate = database.mutualFunds.getLatestNav(schemeId)?.first
            if (latestNavDate != null) {
                // Both periods start from the same date, so the 36-month series has fewer windows
                // than the 12-month one. With no NAV around five years back, the result is null.
                val navDate5YearsAgo = database.mutualFunds.getNavAround(schemeId, latestNavDate.minusYears(5), true)?.first
                if (navDate5YearsAgo != null) {
                    RollingReturns(
                        navDate5YearsAgo,
                        computePeriod(database, schemeId, navDate5YearsAgo, 12),
                        computePeriod(database, schemeId, navDate5YearsAgo, 36)
                    )
                } else null
            } else null
        }
    }
}
