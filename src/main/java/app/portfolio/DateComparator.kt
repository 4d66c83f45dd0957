package app.portfolio

import org.joda.time.LocalDate

// Orders pairs by the LocalDate in their second element.
class DateComparator<T> : Comparator<T> {
    /**
     * Elements must be Pairs whose second value is a LocalDate, or the cast throws at compare
     * time.
     */
    override fun compare(o1: T, o2: T): Int {
        @Suppress("UNCHECKED_CAST")
        return compareValues((o1 as Pair<Nothing, LocalDate>).second, (o2 as Pair<Nothing, LocalDate>).second)
    }
}
