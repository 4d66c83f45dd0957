/*
 * Builds the series behind a stock's chart from the cached daily prices in the portfolio database,
 * on the IO dispatcher. loadChartData picks a loader by chart type. Both loaders count back from
 * the latest cached price by the configured period, read a (date, price) cursor for that range and
 * close it when done. One plots each price as a change from the first price. The other plots raw
 * prices with optional moving averages, per-day portfolio events and the indexes of the low and
 * high. An argument or null-pointer error while reading is logged and gives no chart.
 */
package app.stocks.chart

import android.content.Context
import app.format.averageOfLast
import app.format.getDate
import app.format.formatIsoDate
import app.license.CrashLogger
import app.portfolio.getDatabase
import app.ui.common.ChartData
import app.ui.common.ChartData.Config
import app.ui.common.ChartData.ChartType
import app.ui.common.ChartData.EventDetails
import app.ui.common.ChartData.TimePeriod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate
import org.joda.time.Period
import java.util.LinkedList

/**
 * Loads chart data and returns it in a background thread.
 */
suspend fun loadChartData(context: Context, portfolioId: Long, stockId: Long, config: Config): ChartData? = withContext(Dispatchers.IO) {

    // Price charts go to loadTrailingReturnsChart, which plots raw prices with add-ons.
    // TrailingReturns charts go to loadPriceChart, which plots changes from the first price. Any
    // other type gives no chart.
    when (config.type) {
        ChartType.Price -> loadTrailingReturnsChart(context, portfolioId, stockId, config)
        ChartType.TrailingReturns -> loadPriceChart(context, stockId, config)
        else -> null
    }
}

/**
 * Plots each price as the return relative to the first price of the period.
 */
private fun loadPriceChart(context: Context, stockId: Long, config: Config): ChartData? {
    // The chart ends at the latest cached price date, not today, and a stock with no cached price
    // gives no chart.
    val now: LocalDate = context.getDatabase().stocks.getLatestPriceEntry(stockId)?.first ?: return null

    // Determine the date to begin our chart
    val beginDate = when (config.period) {
        TimePeriod.OneMonth -> now.minusMonths(1)
        TimePeriod.ThreeMonths -> now.minusMonths(3)
        TimePeriod.SixMonths -> now.minusMonths(6)
        TimePeriod.OneYear -> now.minusYears(1)
        TimePeriod.TwoYears -> now.minusYears(2)
        TimePeriod.ThreeYears -> now.minusYears(3)
        TimePeriod.FiveYears -> now.minusYears(5)
        TimePeriod.SevenYears -> now.minusYears(7)
        TimePeriod.TenYears -> now.minusYears(10)
    }
    // Moves the start onto a cached price entry near beginDate; when none is found, the nominal
    // beginDate is kept.
    val beginEntry = context.getDatabase().stocks.getPriceCacheNear(stockId, beginDate, true)

    val beginAdjustedDate = beginEntry?.first ?: beginDate
    val series = context.getDatabase().stocks.getTransactionsInRange(stockId, beginAdjustedDate, now, false)

    return series.use {
        try {
            // Data cursor must return columns of (Report Date, Price)
            var firstPrice = 0.0
            var firstPriceDate = beginAdjustedDate
            val prices = ArrayList<Double>()
            val dates = ArrayList<LocalDate>()

            // moveToFirst consumes the first row as the base price, so the loop below starts at
            // the second row.
            if (it.moveToFirst()) {
                // Set the first entry
                firstPriceDate = series.getDate(0)
                firstPrice = series.getDouble(1)
            }

            // Add the beginning to the plot.
            prices.add(0.0)
            dates.add(firstPriceDate)

            while (it.moveToNext()) {

                val date = series.getDate(0)
                val rate = series.getDouble(1)
                // Relative change from the base: a base of 50 and a later price of 55 plot as (55
                // - 50) / 50 = 0.1.
                prices.add((rate - firstPrice) / firstPrice)
                dates.add(date)
            }

            if (dates.isNotEmpty()) ChartData(
                config,
                dates,
                prices
            ) else null

        } catch (ex: IllegalArgumentException) {
            // Bad column data ends the load: the trace is logged under the ChartData class name
            // and no chart is returned.
            CrashLogger.logTrace(ChartData::class.java.simpleName, ex)
            null
        } catch (ex: NullPointerException) {
            CrashLogger.logTrace(ChartData::class.java.simpleName, ex)
            null
        }
    }
}

/**
 * Plots the prices of the period with the selected moving averages and events.
 */
private fun loadTrailingReturnsChart(context: Context, portfolioId: Long, stockId: Long, config: Config): ChartData? {
    val stocks = context.getDatabase().stocks
    val now: LocalDate = stocks.getLatestPriceEntry(stockId)?.first ?: return null

    // Determine the date to begin our chart
    val beginDate = when (config.period) {
        TimePeriod.OneMonth -> now.minusMonths(1)
        TimePeriod.ThreeMonths -> now.minusMonths(3)
        TimePeriod.SixMonths -> now.minusMonths(6)
        TimePeriod.OneYear -> now.minusYears(1)
        TimePeriod.TwoYears -> now.minusYears(2)
        TimePeriod.ThreeYears -> now.minusYears(3)
        TimePeriod.FiveYears -> now.minusYears(5)
        TimePeriod.SevenYears -> now.minusYears(7)
        TimePeriod.TenYears -> now.minusYears(10)
    }

    // Grab data set
    val showSma20 = config.addOns.contains(ChartData.ChartAddOn.SMA20)
    val showSma50 = config.addOns.contains(ChartData.ChartAddOn.SMA50)
    val showSma200 = config.addOns.contains(ChartData.ChartAddOn.SMA200)
    val showEvents = config.addOns.contains(ChartData.ChartAddOn.Events)

    // Load earlier prices as well so that the moving averages are filled from the first plotted day
    val startDate = beginDate.minus(if (showSma200) Period.years(1) else if (showSma50) Period.months(3) else Period.months(2))
    // If no cached entry is found near the lookback date, the read starts at beginDate and the
    // first averages have less history behind them.
    val earliestDate = stocks.getPriceCacheNear(stockId, startDate, true)?.first ?: beginDate
    val series = stocks.getTransactionsInRange(stockId, earliestDate, now, false)

    return series.use {
        try {
            // Report Date, Price
            val prices = ArrayList<Double>()
            val dates = ArrayList<LocalDate>()
            val events = ArrayList<EventDetails?>()
            val sma20 = ArrayList<Double>()
            val sma50 = ArrayList<Double>()
            val sma200 = ArrayList<Double>()
            // Rolling window of the most recent prices, including the current row, capped at 200
            // so it can feed every average size.
            val last200Prices = LinkedList<Double>()
            var seriesLowestPrice = 0.0
            var seriesHighestPrice = 0.0
            var seriesLowestIndex = 0
            var seriesHighestIndex = 0
            // currentPosition is the row's index in the plotted lists, and it gives the low and
            // high indexes.
            var currentPosition = 0

            // There is no moveToFirst here: a fresh cursor sits before its first row, so
            // moveToNext reads every row.
            while (it.moveToNext()) {

                val date = series.getDate(0)
                val rate = series.getDouble(1)
                last200Prices.addLast(rate)
                if (last200Prices.size > 200) last200Prices.removeFirst()
                // Rows before beginDate only fill the window; they are not plotted and do not
                // advance currentPosition.
                if (date < beginDate) continue

                prices.add(rate)
                dates.add(date)

                // Assemble events
                if (showEvents) {
                    val investments = stocks.sumPurchases(portfolioId, stockId, date.formatIsoDate())
                    val withdrawals = stocks.sumSales(portfolioId, stockId, date.formatIsoDate())
                    val dividends = stocks.sumDividends(portfolioId, stockId, date.formatIsoDate())

                    // Events stay index-aligned with dates: a day with no purchases, sales or
                    // dividends in this portfolio gets a null entry. With events off the list
                    // stays empty, as do the lists for averages that are off.
                    events.add(if (investments == 0.0 && withdrawals == 0.0 && dividends == 0.0) null else EventDetails(investments, withdrawals, dividends))
                }

                // Calculate SMAs
                if (showSma20) sma20.add(last200Prices.averageOfLast(20))
                if (showSma50) sma50.add(last200Prices.averageOfLast(50))
                if (showSma200) sma200.add(last200Prices.averageOfLast(200))

                // The first plotted price seeds both extremes, and later comparisons are strict,
                // so ties keep the earliest index. For prices 10, 8, 12, 8 the low index is 1 and
                // the high index is 2.
                if (currentPosition == 0) {
                    seriesLowestPrice = rate
                    seriesHighestPrice = rate
                    seriesLowestIndex = 0
                    seriesHighestIndex = 0

                } else {

                    if (rate < seriesLowestPrice) {
                        seriesLowestIndex = currentPosition
                        seriesLowestPrice = rate
                    }

                    if (rate > seriesHighestPrice) {
                        seriesHighestIndex = currentPosition
                        seriesHighestPrice = rate
                    }
                }

                currentPosition++
            }

            if (dates.isNotEmpty())
                ChartData(config, dates, prices, events, sma20, sma50, sma200, seriesLowestIndex, seriesHighestIndex)
            else
                null

        } catch (ex: IllegalArgumentException) {
            CrashLogger.logTrace(ChartData::class.java.simpleName, ex)
            null
        } catch (ex: NullPointerException) {
            CrashLogger.logTrace(ChartData::class.java.simpleName, ex)
            null
        }
    }
}
