/*
 * Maps consecutive, non-overlapping inclusive date ranges to decimal rates, so dates before
 * 2020-04-01 or after 2024-12-31 find no rate.
 */
package app.finance

import org.joda.time.LocalDate
import java.math.BigDecimal

object DecimalRateTable {
    val rates: Map<ClosedRange<LocalDate>, BigDecimal> = mapOf(
        LocalDate(2020, 4, 1)..LocalDate(2022, 12, 31) to BigDecimal("6.8"),
        LocalDate(2023, 1, 1)..LocalDate(2023, 3, 31) to BigDecimal("7.0"),
        LocalDate(2023, 4, 1)..LocalDate(2024, 12, 31) to BigDecimal("7.7")
    )
}
