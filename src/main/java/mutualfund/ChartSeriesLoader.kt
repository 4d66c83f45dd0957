package mutualfund

import android.content.Context
import app.format.getDate
import app.portfolio.getDatabase
import app.ui.common.ChartData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

/**
 * The series of a scheme's chart over the chosen period, ending at its latest NAV: the NAVs
 * themselves, or (TrailingReturns) each NAV's return over the first NAV of the period; with the
 * MinMax add-on the lowest and highest points are marked. Null when the scheme has no NAV.
 */
object ChartSeriesLoader {
    suspend fun load(context: Context, schemeKey: Long, schemeId: Long, config: ChartData.Config): ChartData? =
        withContext(Dispatchers.IO) {
            val mutualFunds = context.getDatabase().mutualFunds
            val end = mutualFunds.getLatestNav(schemeId)?.first ?: return@withContext null
            val begin = when (config.period) {
                ChartData.TimePeriod.OneMonth -> end.minusMonths(1)
                ChartData.TimePeriod.ThreeMonths -> end.minusMonths(3)
                ChartData.TimePeriod.SixMonths -> end.minusMonths(6)
                ChartData.TimePeriod.OneYear -> end.minusYears(1)
                ChartData.TimePeriod.TwoYears -> end.minusYears(2)
                ChartData.TimePeriod.ThreeYears -> end.minusYears(3)
                ChartData.TimePeriod.FiveYears -> end.minusYears(5)
                ChartData.TimePeriod.SevenYears -> end.minusYears(7)
                ChartData.TimePeriod.TenYears -> end.minusYears(10)
            }
            val dates = ArrayList<LocalDate>()
            val navs = ArrayList<Double>()
            mutualFunds.getNavsBetween(schemeId, begin, end, false, false).use { cursor ->
                while (cursor.moveToNext()) {
                    dates.add(cursor.getDate(0))
                    navs.add(cursor.getDouble(1))
                }
            }
            if (dates.isEmpty()) return@withContext null
            val values = if (config.type == ChartData.ChartType.TrailingReturns) {
                navs.map { (it - navs[0]) / navs[0] }
            } else {
                navs
            }
            ChartData(
                config, dates, values,
                minEntryIndex = values.indices.minByOrNull { values[it] } ?: -1,
                maxEntryIndex = values.indices.maxByOrNull { values[it] } ?: -1,
            )
        }
}
