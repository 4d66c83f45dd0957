/*
 * Finds the entry dated exactly as key: floor and ceiling coincide only then, otherwise null.
 */
package app.finance

import app.finance.TimelineBuilder.TimelineEntry
import java.util.TreeSet

fun TreeSet<TimelineEntry>.findEntry(key: TimelineEntry): TimelineEntry? {
    val entry = ceiling(key)
    return if (floor(key) == entry) entry else null
}
