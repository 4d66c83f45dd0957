/*
 * Maps consecutive inclusive date ranges, in ascending order, to Double rates; DoubleRateLookup
 * treats the last entry as the latest.
 */
package app.finance

import org.joda.time.LocalDate

object RateTable {
    val rates: Map<ClosedRange<LocalDate>, Double> = mapOf(
        LocalDate(2020, 7, 1)..LocalDate(2022, 12, 31) to 7.15,
        LocalDate(2023, 1, 1)..LocalDate(2023, 6, 30) to 7.35,
        LocalDate(2023, 7, 1)..LocalDate(2024, 12, 31) to 8.05
    )
}
