/*
 * Gives rule values for a date: limit and period switch on the financial year, amount is fixed at
 * 500, and rate comes from a table of consecutive inclusive date ranges, with the last rate reused
 * past the table's end.
 */
package app.finance

import app.format.getFinancialYear
import org.joda.time.LocalDate
import java.math.BigDecimal

class PensionRules(date: LocalDate) {
    private val year = date.getFinancialYear()
    /**
     * A financial year of 2013 gives 100000, and 2014 or later gives 150000.
     */
    val limit = if (year < 2014) 100000 else 150000
    /**
     * Financial years before 2020 give 12; from 2020 on the value is -1.
     */
    val period = if (year < 2020) 12 else -1
    val amount = 500
    /**
     * Computed on first read, so a date before 1986-04-01 throws IllegalArgumentException only
     * when rate is read; 2018-10-01 falls in the 8.0 range and any date after 2024-12-31 reuses
     * 7.1.
     */
    val rate: BigDecimal by lazy {
        RATE_TABLE
            .filterKeys { date in it }
            .values
            .firstOrNull() ?:
                RATE_TABLE.keys.last().let {
                    if (date.isAfter(it.endInclusive)) RATE_TABLE.values.last() else throw IllegalArgumentException("Invalid date")
                }
    }

    companion object {
        /**
         * Ranges run in ascending order with no gaps or overlaps, and the fallback depends on the
         * last entry being the latest.
         */
        private val RATE_TABLE: Map<ClosedRange<LocalDate>, BigDecimal> = mapOf(
            LocalDate.parse("1986-04-01")..LocalDate.parse("2000-01-14") to BigDecimal("12.0"),
            LocalDate.parse("2000-01-15")..LocalDate.parse("2001-02-28") to BigDecimal("11.0"),
            LocalDate.parse("2001-03-01")..LocalDate.parse("2002-02-28") to BigDecimal("9.5"),
            LocalDate.parse("2002-03-01")..LocalDate.parse("2003-02-28") to BigDecimal("9.0"),
            LocalDate.parse("2003-03-01")..LocalDate.parse("2011-11-30") to BigDecimal("8.0"),
            LocalDate.parse("2011-12-01")..LocalDate.parse("2012-03-31") to BigDecimal("8.6"),
            LocalDate.parse("2012-04-01")..LocalDate.parse("2013-03-31") to BigDecimal("8.8"),
            LocalDate.parse("2013-04-01")..LocalDate.parse("2016-03-31") to BigDecimal("8.7"),
            LocalDate.parse("2016-04-01")..LocalDate.parse("2016-09-30") to BigDecimal("8.1"),
            LocalDate.parse("2016-10-01")..LocalDate.parse("2017-03-31") to BigDecimal("8.0"),
            LocalDate.parse("2017-04-01")..LocalDate.parse("2017-06-30") to BigDecimal("7.9"),
            LocalDate.parse("2017-07-01")..LocalDate.parse("2017-12-31") to BigDecimal("7.8"),
            LocalDate.parse("2018-01-01")..LocalDate.parse("2018-09-30") to BigDecimal("7.6"),
            LocalDate.parse("2018-10-01")..LocalDate.parse("2019-06-30") to BigDecimal("8.0"),
            LocalDate.parse("2019-07-01")..LocalDate.parse("2020-03-31") to BigDecimal("7.9"),
            LocalDate.parse("2020-04-01")..LocalDate.parse("2024-12-31") to BigDecimal("7.1")
        )
    }
}
