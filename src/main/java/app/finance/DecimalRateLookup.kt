/*
 * Picks the DecimalRateTable rate whose range contains the date, or null outside every range.
 */
package app.finance

import org.joda.time.LocalDate
import java.math.BigDecimal

class DecimalRateLookup(date: LocalDate) {
    val rate: BigDecimal?

    init {
        val map = LinkedHashMap<ClosedRange<LocalDate>, BigDecimal>()
        for ((key, value) in DecimalRateTable.rates) if (key.contains(date)) map[key] = value
        rate = map.values.firstOrNull()
    }
}
