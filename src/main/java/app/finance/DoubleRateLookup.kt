/*
 * Picks the RateTable rate whose range contains the date, with a fallback for dates outside every
 * range.
 */
package app.finance

import org.joda.time.LocalDate

class DoubleRateLookup(date: LocalDate) {
    val rate: Double

    init {
        val map = LinkedHashMap<ClosedRange<LocalDate>, Double>()
        for ((key, value) in RateTable.rates) if (key.contains(date)) map[key] = value
        // mapOf keeps insertion order, so last() is the latest range: 2025-03-01 gives 8.05, while
        // 2019-01-01 throws.
        rate = map.values.firstOrNull() ?: RateTable.rates.keys.last().let {
            if (date.isAfter(it.endInclusive)) RateTable.rates.values.last() else throw IllegalArgumentException("Invalid date")
        }
    }
}
