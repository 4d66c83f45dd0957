/*
 * Holds the data for one chart: dates, values, optional event amounts, the SMA20, SMA50 and SMA200
 * lists and min/max entry indexes, plus a Config selecting the chart type, time period and
 * add-ons.
 */
package app.ui.common

import androidx.compose.ui.graphics.Color
import app.resources.Strings
import java.util.EnumSet
import org.joda.time.LocalDate

/**
 * Only config, dates and values are required; the other lists default to empty and both entry
 * indexes default to -1.
 */
data class ChartData(
    val config: Config,
    val dateList: List<LocalDate>,
    val valueList: List<Double>,
    val eventsList: List<EventDetails?> = emptyList(),
    val sma20List: List<Double>  = emptyList(),
    val sma50List: List<Double>  = emptyList(),
    val sma200List: List<Double>  = emptyList(),
    val minEntryIndex: Int = -1,
    val maxEntryIndex: Int = -1,
) {
    /**
     * Each amount defaults to 0.0, and eventsList may hold null entries.
     */
    data class EventDetails(val investment: Double = 0.0, val withdrawal: Double = 0.0, val dividend: Double = 0.0)
    /**
     * addOns is a mutable EnumSet, so copy() keeps sharing the same set unless a new one is
     * passed.
     */
    data class Config(
        val type: ChartType,
        val period: TimePeriod,
        val addOns: EnumSet<ChartAddOn>,
    )

    enum class ChartType(val labelRes: Int, val color: Color) {
        Nav(Strings.chartTypeNav, Color(158, 242, 227)),
        Price(Strings.chartTypePrice, Color(158, 242, 227)),
        TrailingReturns(Strings.chartTypeTrailingReturns, Color(158, 242, 227)),
    }

    /**
     * Events and MinMax share one colour, while each SMA add-on has its own.
     */
    enum class ChartAddOn(val labelRes: Int, val color: Color) {
        Events(Strings.chartAddOnEvents, Color(0x45, 0x67, 0xB7)),
        MinMax(Strings.chartAddOnMinMax, Color(0x45, 0x67, 0xB7)),
        SMA20(Strings.chartAddOnSma20, Color(0xF7, 0xDC, 0x6F)),
        SMA50(Strings.chartAddOnSma50, Color(0xFF, 0x98, 0)),
        SMA200(Strings.chartAddOnSma200, Color(0xFF, 0x37, 0x37)),
    }

    enum class TimePeriod(val labelRes: Int) {
        OneMonth(Strings.periodOneMonth),
        ThreeMonths(Strings.periodThreeMonths),
        SixMonths(Strings.periodSixMonths),
        OneYear(Strings.periodOneYear),
        TwoYears(Strings.periodTwoYears),
        ThreeYears(Strings.periodThreeYears),
        FiveYears(Strings.periodFiveYears),
        SevenYears(Strings.periodSevenYears),
        TenYears(Strings.periodTenYears),
    }
}
