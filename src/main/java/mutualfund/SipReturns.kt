/*
 * Computes the annualised return (XIRR) of a simulated systematic investment in one scheme, at
 * quarterly, monthly and weekly intervals, for several windows. Each window starts on a
 * financial-year start date and ends on the scheme's latest NAV date. load picks the window
 * starts, getSipReturns runs the three intervals for one window, and computeReturnForPeriod
 * simulates the instalments and hands the cash flows to Xirr. A window is kept when at least one
 * interval yields a return.
 */
package mutualfund

import android.content.Context
import app.format.getFinancialYear
import app.format.getFinancialYearStartDate
import app.license.Xirr
import app.portfolio.PortfolioDatabase
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate
import org.joda.time.Months
import org.joda.time.Period
import org.joda.time.Weeks

/**
 * SIP (Systematic Investment Plan) returns for different investment
 * frequencies. Each field holds the XIRR-based return for that frequency,
 * or null when a NAV lookup fails.
 */
data class SipReturns(
    /** Start date of the return calculation period. */
    val since: LocalDate,
    val quarterly: Double?,
    val monthly: Double?,
    val weekly: Double?
) {
    companion object {
        private fun computeReturnForPeriod(db: PortfolioDatabase, amfiId: Long, start: LocalDate, end: LocalDate, period: Period): Double? {
            return try {
                // If no NAV is found for the end date, this interval gets no return.
                val endNAVTIme = db.mutualFunds.findNearestNav(amfiId, end, false, true) ?: return null
                var numUnitsBought: Double = 0.0

                // Each instalment is a negative flow dated on its NAV's date. A single positive
                // flow, the value of all units held, is added at the end.
                val xirrInput: MutableList<Pair<LocalDate, Double>> = ArrayList()
                // Every instalment is the same fixed amount. Scaling all flows by one constant
                // does not change the rate XIRR finds.
                val amount = 1000.0
                var startClone = start
                // Instalments run until the end NAV's date is reached. For example, starting on 1
                // April monthly with the end NAV on 15 June gives instalments on 1 April, 1 May
                // and 1 June.
                while (startClone.isBefore(endNAVTIme.first)) {
                    // One missing instalment NAV drops the whole interval, not just that
                    // instalment.
                    val startNAV = db.mutualFunds.findNearestNav(amfiId, startClone, false, false) ?: return null
                    numUnitsBought += amount / startNAV.second
                    xirrInput.add(Pair(startNAV.first, -1 * amount))
                    startClone = startClone.plus(period)
                }
                val currentValue: Double = numUnitsBought * endNAVTIme.second
                xirrInput.add(Pair(endNAVTIme.first, currentValue))
                Xirr.xirrWithDates(xirrInput, true)
            } catch (_: NullPointerException) {
                null
            }
        }

        private fun getSipReturns(db: PortfolioDatabase, amfiId: Long, since: LocalDate, until: LocalDate): SipReturns? {
            val quarterlyReturn = computeReturnForPeriod(db, amfiId, since, until, Period(Months.THREE))
            val monthlyReturn = computeReturnForPeriod(db, amfiId, since, until, Period(Months.ONE))
            val weeklyReturn = computeReturnForPeriod(db, amfiId, since, until, Period(Weeks.ONE))
            // A window with all three intervals null is dropped by returning null.
            if (quarterlyReturn != null || monthlyReturn != null || weeklyReturn != null) {
                return SipReturns(since, quarterlyReturn, monthlyReturn, weeklyReturn)
            }
            return null
        }

        /** Fetches SIP returns for [amfiId] for the current financial year and the ten before it. */
        suspend fun load(context: Context, amfiId: Long): List<SipReturns> {
            return withContext(Dispatchers.IO) {
                val db = context.getDatabase()
                val endDate = db.mutualFunds.getLatestNav(amfiId)?.first ?: return@withContext emptyList()
                val sipReturnsList = mutableListOf<SipReturns>()
                val startingFy = endDate.getFinancialYear()
                // The current financial year counts only once three or more whole months have
                // passed since its start date.
                if (Months.monthsBetween(getFinancialYearStartDate(startingFy), endDate).months >= 3) {
                    val fyReturn = getSipReturns(db, amfiId, getFinancialYearStartDate(startingFy), endDate)
                    if (fyReturn != null) {
                        sipReturnsList.add(fyReturn)
                    }
                }
                // There are ten earlier financial-year starts. All share the same end date, so
                // each window is one year longer than the one before.
                for (i in 1..10) {
                    val fyReturn = getSipReturns(db, amfiId, getFinancialYearStartDate(startingFy - i), endDate)
                    if (fyReturn != null) {
                        sipReturnsList.add(fyReturn)
                    }
                }
                sipReturnsList
            }
        }
    }
}
