package app.ui.composables

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.format.getFinancialYearEnd
import app.format.getFinancialYearStartDate
import app.format.getLastWorkingDay
import app.format.isOnOrAfter
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

/**
 * The default selection is the third preset, so there must be at least three presets.
 */
class ReportsState(basicPeriods: List<DateRange> = DateRange.createPresets(getLastWorkingDay()), selectedPeriod: DateRange = basicPeriods[2]) {

    var periods by mutableStateOf(basicPeriods)
        private set
    var selectedPeriod by mutableStateOf(selectedPeriod)

    private var customPeriod: DateRange? = null

    fun setCustomRange(dateFrom: LocalDate, dateTo: LocalDate) {
        customPeriod = DateRange("Custom", dateFrom, dateTo)

        // Whatever sits at index 0 is replaced; an empty list stays empty but the selection still
        // changes.
        periods = periods.mapIndexed { index, dateRange ->
            if (index == 0) customPeriod!!
            else dateRange
        }

        selectedPeriod = customPeriod!!
    }

    suspend fun loadPeriods(context: Context, entityId: Long) {
        periods = withContext(Dispatchers.IO) {
            // We look for the earliest of following dates whichever are non null
            // Date of first transaction OR
            // Date of first share dividend OR
            // Date of first fixed deposit if any
            val firstTxnDate = context.getDatabase()
                .mutualFunds.firstTransactionDate(entityId)
            val firstDividendDate =
                context.getDatabase().stocks.getEarliestTransactionDate(entityId)
            val firstFdDate = context.getDatabase()
                .deposits.firstDepositDate(entityId)

            val lastWorkingDay = getLastWorkingDay()
            if (firstTxnDate == null && firstDividendDate == null && firstFdDate == null)
                DateRange.createPresets(lastWorkingDay, customPeriod)
            else {
                val periods = DateRange.createPresets(lastWorkingDay, customPeriod).toMutableList()

                // Missing dates fall back to lastWorkingDay, so they never pull the start earlier.
                val firstDate = minOf(
                    firstTxnDate ?: lastWorkingDay,
                    firstDividendDate ?: lastWorkingDay,
                    firstFdDate ?: lastWorkingDay
                )

                // Start date of first FY, not earlier than April 1 2015
                val startDate =
                    firstDate.getFinancialYearStartDate().coerceAtLeast(LocalDate(2015,4,1))

                // All time: from start of the first FY up to last working day
                periods.add(
                     DateRange(
                         "All time",
                         firstDate.getFinancialYearStartDate(),
                         lastWorkingDay))

                // Create one period per financial year, newest first
                var date = lastWorkingDay.getFinancialYearStartDate()
                // The 2015 floor on startDate bounds this loop. The current FY ends at
                // lastWorkingDay instead of its year end.
                while (date isOnOrAfter startDate) {
                    // End of FY, capped at last working day
                    var endDate = date.getFinancialYearEnd()
                    if (endDate.isAfter(lastWorkingDay)) endDate = lastWorkingDay

                    // A start year of 2023 gives "FY 2023-24".
                    val displayName = "FY " + date.year + "-" + ((date.year % 100) + 1)
                    val period = DateRange(displayName, date, endDate)
                    periods.add(period)
                    date = date.minusYears(1)
                }
                periods
            }
        }
    }
}
