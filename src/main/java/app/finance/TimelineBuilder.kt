/*
 * Produces a per-day entry set for one holding and, when given a shared daily timeline, adds each
 * day's value and interest into the matching shared entry. Both builders walk two cursors
 * together: rows of date and units from a range query, and an ascending list of event dates. On an
 * event date they refresh the carried value and factor from the database; on other rows they reuse
 * the last ones. When the rows run out, they go on day by day up to the end date with the last
 * row's units.
 */
package app.finance

import android.content.Context
import app.format.formatIsoDate
import app.format.getDate
import app.portfolio.getDatabase
import org.joda.time.Days
import org.joda.time.LocalDate
import java.util.TreeSet

object TimelineBuilder {
    /**
     * Order and set membership depend on date alone, so a set holds at most one entry per day;
     * value and interest are mutable so shared entries can accumulate sums in place.
     */
    class TimelineEntry(val date: LocalDate, var value: Double = 0.0, var interest: Double = 0.0) : Comparable<TimelineEntry> {
        override fun compareTo(other: TimelineEntry): Int = date.compareTo(other.date)
    }

    fun buildDailyTimeline(
        from: LocalDate,
        to: LocalDate
    ): TreeSet<TimelineEntry> {
        val timeline = TreeSet<TimelineEntry>()
        var date = from
        // Adding 1 makes both ends inclusive: 2024-01-01 to 2024-01-03 gives 3 entries, and a to
        // before from gives zero or fewer, so repeat adds nothing.
        val days = Days.daysBetween(from, to).days + 1
        repeat(days) { timeline.add(TimelineEntry(date)); date = date.plusDays(1) }
        return timeline
    }

    /**
     * When timeline is non-null it must hold an entry for every date produced between from and to,
     * or a RuntimeException is thrown; columns 0 and 1 of the range cursor are read as date and
     * units, and use closes both cursors.
     */
    fun buildTimelineFromTrades(
        context: Context,
        pid: Long,
        folio: Long,
        from: LocalDate,
        to: LocalDate,
        timeline: TreeSet<TimelineEntry>?
    ): TreeSet<TimelineEntry> {
        val mutualFunds = context.getDatabase().mutualFunds
        return mutualFunds.getNavsBetween(folio, from, to, true, false).use { trans ->
            mutualFunds.getDistinctTransactionDates(pid, folio, from.formatIsoDate()).use { dates ->
                val dateIndex = dates.getColumnIndexOrThrow("tr_date")
                val list = TreeSet<TimelineEntry>()
                var value = 0.0
                var factor = 0.0
                // With no event dates, isAfterLast is already true, which is why the separate
                // count == 0 branch below is needed to seed the first row.
                dates.moveToFirst()
                while (trans.moveToNext()) {
                    val date = trans.getDate(0)
                    val units = trans.getDouble(1)
                    // On a row matching the next event date, values are refreshed and the date
                    // cursor advances; on the first row without a match, values are refreshed
                    // without advancing, giving a starting point; all other rows keep the previous
                    // value and factor.
                    when {
                        !dates.isAfterLast -> when {
                            date.isEqual(dates.getDate(dateIndex)) -> {
                                value = mutualFunds.getRealizedGain(pid, folio, date)
                                factor = mutualFunds.getValueOn(pid, folio, date)
                                dates.moveToNext()
                            }
                            trans.isFirst -> {
                                value = mutualFunds.getRealizedGain(pid, folio, date)
                                factor = mutualFunds.getValueOn(pid, folio, date)
                            }
                        }
                        dates.count == 0 && trans.isFirst -> {
                            value = mutualFunds.getRealizedGain(pid, folio, date)
                            factor = mutualFunds.getValueOn(pid, folio, date)
                        }
                    }
                    // Example: factor 2.5 and units 40 give interest 100.0.
                    val interest = factor * units
                    list.add(TimelineEntry(date, value, interest))
                    if (timeline != null) {
                        // findEntry matches on date only, so this reaches the shared entry for the
                        // same day.
                        val entry = timeline.findEntry(TimelineEntry(date))
                            ?: throw RuntimeException("Entry not found in aggregated timeline")
                        entry.value += value
                        entry.interest += interest
                    }
                }
                // moveToLast fails on an empty cursor, so no rows means no extension and an empty
                // result.
                if (trans.moveToLast()) {
                    // continue day by day from the last transaction up to the end date
                    var date = trans.getDate(0).plusDays(1)
                    val units = trans.getDouble(1)
                    // Inclusive of to; if the last row is dated on or after to, nothing more is
                    // added.
                    while (!date.isAfter(to)) {
                        if (!dates.isAfterLast) {
                            when {
                                date.isEqual(dates.getDate(dateIndex)) -> {
                                    value = mutualFunds.getRealizedGain(pid, folio, date)
                                    factor = mutualFunds.getValueOn(pid, folio, date)
                                    dates.moveToNext()
                                }
                                // The cursor sits on its last row here, so isFirst holds only when
                                // the query returned exactly one row.
                                trans.isFirst -> {
                                    value = mutualFunds.getRealizedGain(pid, folio, date)
                                    factor = mutualFunds.getValueOn(pid, folio, date)
                                }
                            }
                        }
                        val interest = factor * units
                        list.add(TimelineEntry(date, value, interest))
                        if (timeline != null) {
                            val entry = timeline.findEntry(TimelineEntry(date))
                                ?: throw RuntimeException("Entry not found in aggregated timeline")
                            entry.value += value
                            entry.interest += interest
                        }
                        date = date.plusDays(1)
                    }
                }
                list
            }
        }
    }

    /**
     * Same walk as buildTimelineFromTrades over the stock queries: value comes from
     * sumPurchaseCostRemaining, factor from getUnitsHeld, and event dates from the ts_date column.
     */
    fun buildTimelineFromSnapshots(
        context: Context,
        pid: Long,
        sid: Long,
        from: LocalDate,
        to: LocalDate,
        timeline: TreeSet<TimelineEntry>?
    ): TreeSet<TimelineEntry> {
        val stocks = context.getDatabase().stocks
        return stocks.getTransactionsInRange(sid, from, to, false).use { trans ->
            stocks.getTransactionDates(pid, sid, from.formatIsoDate()).use { dates ->
                val dateIndex = dates.getColumnIndexOrThrow("ts_date")
                val list = TreeSet<TimelineEntry>()
                var value = 0.0
                var factor = 0.0
                dates.moveToFirst()
                while (trans.moveToNext()) {
                    val date = trans.getDate(0)
                    val units = trans.getDouble(1)
                    when {
                        !dates.isAfterLast -> when {
                            date.isEqual(dates.getDate(dateIndex)) -> {
                                value = stocks.sumPurchaseCostRemaining(pid, sid, date)
                                factor = stocks.getUnitsHeld(pid, sid, date)
                                dates.moveToNext()
                            }
                            trans.isFirst -> {
                                value = stocks.sumPurchaseCostRemaining(pid, sid, date)
                                factor = stocks.getUnitsHeld(pid, sid, date)
                            }
                        }
                        // Seeds the first row when the date query returned nothing, as in the
                        // trades version.
                        dates.count == 0 && trans.isFirst -> {
                            value = stocks.sumPurchaseCostRemaining(pid, sid, date)
                            factor = stocks.getUnitsHeld(pid, sid, date)
                        }
                    }
                    val interest = factor * units
                    list.add(TimelineEntry(date, value, interest))
                    if (timeline != null) {
                        val entry = timeline.findEntry(TimelineEntry(date))
                            ?: throw RuntimeException("Entry not found in aggregated timeline")
                        entry.value += value
                        entry.interest += interest
                    }
                }
                // Extends past the last row up to to, refreshing only on remaining event dates.
                if (trans.moveToLast()) {
                    // continue day by day from the last snapshot up to the end date
                    var date = trans.getDate(0).plusDays(1)
                    val units = trans.getDouble(1)
                    while (!date.isAfter(to)) {
                        if (!dates.isAfterLast) {
                            when {
                                date.isEqual(dates.getDate(dateIndex)) -> {
                                    value = stocks.sumPurchaseCostRemaining(pid, sid, date)
                                    factor = stocks.getUnitsHeld(pid, sid, date)
                                    dates.moveToNext()
                                }
                                trans.isFirst -> {
                                    value = stocks.sumPurchaseCostRemaining(pid, sid, date)
                                    factor = stocks.getUnitsHeld(pid, sid, date)
                                }
                            }
                        }
                        val interest = factor * units
                        list.add(TimelineEntry(date, value, interest))
                        if (timeline != null) {
                            val entry = timeline.findEntry(TimelineEntry(date))
                                ?: throw RuntimeException("Entry not found in aggregated timeline")
                            entry.value += value
                            entry.interest += interest
                        }
                        date = date.plusDays(1)
                    }
                }
                list
            }
        }
    }
}
