/*
 * Builds one timeline per holding of a portfolio plus a shared daily timeline over the same dates,
 * all kept in a TreeMap keyed by holding id, with the shared one under -1. Each factory first
 * makes the shared daily timeline, then hands it to every per-holding build, which adds that
 * holding's value and interest into it day by day; combinedTimeline returns those sums.
 */
package app.finance

import android.content.Context
import app.finance.TimelineBuilder.TimelineEntry
import app.portfolio.getDatabase
import org.joda.time.LocalDate
import java.util.TreeMap
import java.util.TreeSet

class CombinedTimeline private constructor(
    private val timelines: TreeMap<Long, TreeSet<TimelineEntry>>
) {
    /**
     * Both factories store key -1, so this does not throw on an instance they return.
     */
    val combinedTimeline
        get() = timelines[-1L] ?: throw RuntimeException("Combined timeline not found")

    companion object {
        fun ofTrades(
            context: Context,
            pid: Long,
            startDate: LocalDate,
            endDate: LocalDate
        ): CombinedTimeline {
            // Only the year changes: 2012-06-15 becomes 2014-06-15, while dates from 2014 on pass
            // through unchanged.
            val start = if (startDate.year < 2014) startDate.withYear(2014) else startDate // move dates older than 2014 into 2014
            val timelines = TreeMap<Long, TreeSet<TimelineEntry>>()
            val timeline = TimelineBuilder.buildDailyTimeline(start, endDate)
            context.getDatabase().mutualFunds.getSchemeIds(pid).forEach {
                timelines[it] = TimelineBuilder.buildTimelineFromTrades(context, pid, it, start, endDate, timeline)
            }
            timelines[-1L] = timeline
            return CombinedTimeline(timelines)
        }

        fun ofSnapshots(
            context: Context,
            pid: Long,
            startDate: LocalDate,
            endDate: LocalDate
        ): CombinedTimeline {
            val start = if (startDate.year < 2014) startDate.withYear(2014) else startDate // move dates older than 2014 into 2014
            val timelines = TreeMap<Long, TreeSet<TimelineEntry>>()
            val timeline = TimelineBuilder.buildDailyTimeline(start, endDate)
            context.getDatabase().stocks.getStockIds(pid).forEach {
                timelines[it] = TimelineBuilder.buildTimelineFromSnapshots(context, pid, it, start, endDate, timeline)
            }
            timelines[-1L] = timeline
            return CombinedTimeline(timelines)
        }
    }
}
