/*
 * Computes trailing point-to-point returns for one scheme, from nine fixed lookbacks (one week up
 * to ten years) back to its latest NAV. Each lookback looks up a NAV near its start date. It
 * records the simple relative change and an annualised figure, found by raising the growth ratio
 * to the power of periods per year. Lookbacks with no NAV found are skipped, so the list keeps its
 * order but may have gaps. If there is no latest NAV, the list is empty.
 */
package mutualfund

import android.content.Context
import app.portfolio.getDatabase
import app.ui.common.TrailingReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads trailing returns (1W, 1M, 3M, 6M, 1Y, etc.) for a scheme.
 */
suspend fun loadTrailingReturns(context: Context, fundId: Long): List<TrailingReturn> {
    return withContext(Dispatchers.IO) {
        val db = context.getDatabase()
        val returns = mutableListOf<TrailingReturn>()
        // Every lookback is measured from this latest NAV's date and value.
        val latestNav = db.mutualFunds.getLatestNav(fundId) ?: return@withContext returns
        val endDate = latestNav.first
        val latestNavVal = latestNav.second

        val startDate1W = endDate.minusWeeks(1)
        // A null result here just omits the one-week entry. The same holds for each later
        // lookback.
        val navStart1W = db.mutualFunds.getNavAround(fundId, startDate1W, true)
        if (navStart1W != null) {
            val simple = ((latestNavVal - navStart1W.second) / navStart1W.second)
            // For example, NAV 100 to 101 gives a simple return of 0.01, and 1.01^52 − 1 ≈ 0.678
            // annualised.
            val compounded = (Math.pow(latestNavVal / navStart1W.second, 52.0) - 1.0)
            returns.add(TrailingReturn("One week", simple, compounded))
        }

        // Joda's minusMonths clamps the day to the month's end, so 31 March becomes the last day
        // of February.
        val startDate1M = endDate.minusMonths(1)
        val navStart1M = db.mutualFunds.getNavAround(fundId, startDate1M, true)
        if (navStart1M != null) {
            val simple = ((latestNavVal - navStart1M.second) / navStart1M.second)
            // Twelve one-month periods make a year.
            val compounded = (Math.pow(latestNavVal / navStart1M.second, 12.0) - 1.0)
            returns.add(TrailingReturn("One month", simple, compounded))
        }

        val startDate3M = endDate.minusMonths(3)
        val navStart3M = db.mutualFunds.getNavAround(fundId, startDate3M, true)
        if (navStart3M != null) {
            val simple = ((latestNavVal - navStart3M.second) / navStart3M.second)
            // Four three-month periods make a year.
            val compounded = (Math.pow(latestNavVal / navStart3M.second, 4.0) - 1.0)
            returns.add(TrailingReturn("Three months", simple, compounded))
        }

        val startDate6M = endDate.minusMonths(6)
        val navStart6M = db.mutualFunds.getNavAround(fundId, startDate6M, true)
        if (navStart6M != null) {
            val simple = ((latestNavVal - navStart6M.second) / navStart6M.second)
            // Two six-month periods make a year.
            val compounded = (Math.pow(latestNavVal / navStart6M.second, 2.0) - 1.0)
            returns.add(TrailingReturn("Six months", simple, compounded))
        }

        val startDate1Y = endDate.minusYears(1)
        val navStart1Y = db.mutualFunds.getNavAround(fundId, startDate1Y, true)
        if (navStart1Y != null) {
            val simple = ((latestNavVal - navStart1Y.second) / navStart1Y.second)
            // Over exactly one year, the annualised return is the same as the simple return.
            val compounded = simple
            returns.add(TrailingReturn("One year", simple, compounded))
        }

        val startDate2Y = endDate.minusYears(2)
        val navStart2Y = db.mutualFunds.getNavAround(fundId, startDate2Y, true)
        if (navStart2Y != null) {
            val simple = ((latestNavVal - navStart2Y.second) / navStart2Y.second)
            // The square root turns two-year growth into a yearly rate. For example, NAV 100 to
            // 121 gives a simple return of 0.21 and an annualised return of 0.10.
            val compounded = (Math.pow(latestNavVal / navStart2Y.second, 0.5) - 1.0)
            returns.add(TrailingReturn("Two years", simple, compounded))
        }

        val startDate3Y = endDate.minusYears(3)
        val navStart3Y = db.mutualFunds.getNavAround(fundId, startDate3Y, true)
        if (navStart3Y != null) {
            val simple = ((latestNavVal - navStart3Y.second) / navStart3Y.second)
            // The cube root spreads the growth over three years. The five, seven and ten year
            // cases below use the 1/n root the same way.
            val compounded = (Math.pow(latestNavVal / navStart3Y.second, 1.0 / 3.0) - 1.0)
            returns.add(TrailingReturn("Three years", simple, compounded))
        }

        val startDate5Y = endDate.minusYears(5)
        val navStart5Y = db.mutualFunds.getNavAround(fundId, startDate5Y, true)
        if (navStart5Y != null) {
            val simple = ((latestNavVal - navStart5Y.second) / navStart5Y.second)
            val compounded = (Math.pow(latestNavVal / navStart5Y.second, 1.0 / 5.0) - 1.0)
            returns.add(TrailingReturn("Five years", simple, compounded))
        }

        val startDate7Y = endDate.minusYears(7)
        val navStart7Y = db.mutualFunds.getNavAround(fundId, startDate7Y, true)
        if (navStart7Y != null) {
            val simple = ((latestNavVal - navStart7Y.second) / navStart7Y.second)
            val compounded = (Math.pow(latestNavVal / navStart7Y.second, 1.0 / 7.0) - 1.0)
            returns.add(TrailingReturn("Seven years", simple, compounded))
        }

        val startDate10Y = endDate.minusYears(10)
        val navStart10Y = db.mutualFunds.getNavAround(fundId, startDate10Y, true)
        if (navStart10Y != null) {
            val simple = ((latestNavVal - navStart10Y.second) / navStart10Y.second)
            val compounded = (Math.pow(latestNavVal / navStart10Y.second, 1.0 / 10.0) - 1.0)
            returns.add(TrailingReturn("Ten years", simple, compounded))
        }

        returns
    }
}
