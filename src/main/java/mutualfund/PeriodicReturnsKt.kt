/*
 * Builds quarterly and annual returns for a scheme, grouped by financial or calendar year, from
 * NAVs looked up around quarter-end dates. loadPeriodicReturns takes the year of the latest NAV
 * and asks periodicReturnsFor for that year and the nine before it, on the IO dispatcher.
 */
package mutualfund

import android.content.Context
import app.format.getFinancialYear
import app.portfolio.PortfolioDatabase
import app.portfolio.getDatabase
import app.ui.common.PeriodicReturns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

suspend fun loadPeriodicReturns(
    context: Context,
    schemeId: Long,
    financialYear: Boolean = true
) = withContext(Dispatchers.IO) {
    val database = context.getDatabase()
    val latestNavDate = database.mutualFunds.getLatestNav(schemeId)?.first
    if (latestNavDate != null) {
        // Offsets 0 to 9 go backward from the latest year, so the list is newest first. Years with
        // no computable return are dropped, so the list can hold fewer than ten entries, and a
        // scheme with no NAV gives an empty list.
        val year = if (financialYear) latestNavDate.getFinancialYear() else latestNavDate.year
        (0 until 10).mapNotNull { offset -> database.periodicReturnsFor(schemeId, year - offset, financialYear) }
    } else {
        emptyList()
    }
}

private fun PortfolioDatabase.periodicReturnsFor(schemeId: Long, year: Int, financialYear: Boolean): PeriodicReturns? {
    // Financial-year quarters are bounded by Mar 31, Jun 30, Sep 30 and Dec 31 of year and Mar 31
    // of year + 1. Calendar quarters run from Dec 31 of year - 1 through Mar 31, Jun 30 and Sep 30
    // to Dec 31 of year. Each quarter starts on the previous quarter's end date, so those lookups
    // repeat.
    val q1NavStart = if (financialYear) mutualFunds.getNavAround(schemeId, LocalDate(year, 3, 31), true) else mutualFunds.getNavAround(schemeId, LocalDate(year - 1, 12, 31), true)
    val q1NavEnd = if (financialYear) mutualFunds.getNavAround(schemeId, LocalDate(year, 6, 30), true) else mutualFunds.getNavAround(schemeId, LocalDate(year, 3, 31), true)
    val q2NavStart = if (financialYear) mutualFunds.getNavAround(schemeId, LocalDate(year, 6, 30), true) else mutualFunds.getNavAround(schemeId, LocalDate(year, 3, 31), true)
    val q2NavEnd = if (financialYear) mutualFunds.getNavAround(schemeId, LocalDate(year, 9, 30), true) else mutualFunds.getNavAround(schemeId, LocalDate(year, 6, 30), true)
    val q3NavStart = if (financialYear) mutualFunds.getNavAround(schemeId, LocalDate(year, 9, 30), true) else mutualFunds.getNavAround(schemeId, LocalDate(year, 6, 30), true)
    val q3NavEnd = if (financialYear) mutualFunds.getNavAround(schemeId, LocalDate(year, 12, 31), true) else mutualFunds.getNavAround(schemeId, LocalDate(year, 9, 30), true)
    val q4NavStart = if (financialYear) mutualFunds.getNavAround(schemeId, LocalDate(year, 12, 31), true) else mutualFunds.getNavAround(schemeId, LocalDate(year, 9, 30), true)
    val q4NavEnd = if (financialYear) mutualFunds.getNavAround(schemeId, LocalDate(year + 1, 3, 31), true) else mutualFunds.getNavAround(schemeId, LocalDate(year, 12, 31), true)
    // Each return is the fractional change from the start NAV to the end NAV, e.g. start 50 and
    // end 55 give (55 - 50) / 50 = 0.1. A quarter is null if either lookup found nothing.
    val q1Performance = if (q1NavStart != null && q1NavEnd != null) {
        (q1NavEnd.second - q1NavStart.second) / q1NavStart.second
    } else null
    val q2Performance = if (q2NavStart != null && q2NavEnd != null) {
        (q2NavEnd.second - q2NavStart.second) / q2NavStart.second
    } else null
    val q3Performance = if (q3NavStart != null && q3NavEnd != null) {
        (q3NavEnd.second - q3NavStart.second) / q3NavStart.second
    } else null
    val q4Performance = if (q4NavStart != null && q4NavEnd != null) {
        (q4NavEnd.second - q4NavStart.second) / q4NavStart.second
    } else null
    // The annual figure spans from the first quarter's start to the fourth quarter's end, so it
    // can exist even when middle quarters are null.
    val annualPerformance = if (q1NavStart != null && q4NavEnd != null) {
        (q4NavEnd.second - q1NavStart.second) / q1NavStart.second
    } else null
    // A year is dropped only when all five figures are null.
    if (q1Performance != null || q2Performance != null || q3Performance != null
        || q4Performance != null || annualPerformance != null
    ) {
        return PeriodicReturns(year, q1Performance, q2Performance, q3Performance, q4Performance, annualPerformance)
    } else {
        return null
    }
}
