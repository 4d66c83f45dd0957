/*
 * Holds the Compose state behind a stock performance screen: the chart configuration, the chart
 * data, the trailing-return rows, the periodic-return entries and a loading flag. Each suspend
 * loader records its kind of work as pending, turns loading on and fills its state values. It then
 * removes its record and keeps loading on only while another kind is still pending, so the loaders
 * can run side by side. The chart config is normalized at construction, on update and on restore,
 * so only trailing-return or price configs are ever held. A companion saver keeps the id and
 * config as strings and numbers for saved instance state.
 */
package app.stocks

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import app.format.getDefaultPreferences
import app.license.BackgroundTasks
import app.portfolio.getDatabase
import app.stocks.chart.fetchPerformance
import app.stocks.chart.loadPeriodicReturns
import app.ui.common.ChartData
import app.ui.common.PeriodicReturns
import app.ui.common.TrailingReturn
import app.ui.common.writeChartConfig
import java.util.EnumSet

internal class StockPerformanceDetailsState(
    private val stockId: Long,
    chartConfig: ChartData.Config
) {
    /**
     * Kinds of load now running; an EnumSet keeps each kind once, so two overlapping calls of one
     * loader share a single entry.
     */
    private val pendingWork = EnumSet.noneOf(PendingWork::class.java)

    private val isLoading = mutableStateOf(false)
    // Any chart type other than trailing returns is shown as a price chart
    private val chartConfigState = mutableStateOf(
        chartConfig.let {
            if (it.type != ChartData.ChartType.TrailingReturns) {
                it.copy(type = ChartData.ChartType.Price)
            } else {
                it
            }
        })
    /**
     * Stays null until loadChartData stores its first result.
     */
    private val chartDataState: MutableState<ChartData?> = mutableStateOf(null)

    /**
     * Lists start empty, so readers need no null check before the first load.
     */
    private val performanceRowsState: MutableState<List<TrailingReturn>> = mutableStateOf(emptyList())
    private val stockEntriesState: MutableState<List<PeriodicReturns>> = mutableStateOf(emptyList())

    enum class PendingWork {
        StockInfo,
        ChartData,
        Other
    }

    private fun setLoading(value: Boolean) {
        isLoading.value = value
    }

    private fun setChartConfig(config: ChartData.Config) {
        chartConfigState.value = config
    }

    private fun setChartData(data: ChartData?) {
        chartDataState.value = data
    }

    private fun setStockEntries(list: List<PeriodicReturns>) {
        stockEntriesState.value = list
    }

    private fun setPerformanceRows(list: List<TrailingReturn>) {
        performanceRowsState.value = list
    }

    val chartData: ChartData?
        get() = chartDataState.value

    val stockEntries: List<PeriodicReturns>
        get() = stockEntriesState.value

    val performanceRows: List<TrailingReturn>
        get() = performanceRowsState.value

    val chartConfig: ChartData.Config
        get() = chartConfigState.value

    suspend fun loadChartData(context: Context, endMillis: Long) {
        pendingWork.add(PendingWork.ChartData)
        setLoading(true)
        // Reads the config in effect when the call starts; a later updateChartConfig does not
        // reload data on its own.
        val data = app.stocks.chart.loadChartData(context, -1L, stockId, chartConfig)
        setChartData(data)
        pendingWork.remove(PendingWork.ChartData)
        // Example: if StockInfo is still pending when the chart finishes, the set is not empty and
        // loading stays true.
        setLoading(pendingWork.isNotEmpty())
    }

    suspend fun loadPerformanceData(context: Context, id: Long) {
        pendingWork.add(PendingWork.Other)
        setLoading(true)
        val rows = fetchPerformance(context, stockId)
        // Rows are stored before the entries load, so observers can briefly see new rows beside
        // old entries.
        setPerformanceRows(rows)
        val data = loadPeriodicReturns(context, stockId)
        setStockEntries(data)
        pendingWork.remove(PendingWork.Other)
        setLoading(pendingWork.isNotEmpty())
    }

    suspend fun loadStockInfo(context: Context, id: Long) {
        pendingWork.add(PendingWork.StockInfo)
        setLoading(true)
        val stock = context.getDatabase().stocks.getStockSymbol(stockId)
        // An unknown id skips the update with no toast.
        if (stock != null) {
            val result = BackgroundTasks.updateStockHistoricalData(context, stock)
            if (!result) {
                Toast.makeText(context, "Could not update", Toast.LENGTH_LONG).show()
            }
        }
        // The record is removed whether or not the update succeeded.
        pendingWork.remove(PendingWork.StockInfo)
        setLoading(pendingWork.isNotEmpty())
    }

    fun updateChartConfig(
        context: Context,
        chartConfig: ChartData.Config
    ) {
        // Any type other than trailing returns becomes Price, while period and add-ons are kept.
        val newChartConfig =
            if (chartConfig.type != ChartData.ChartType.TrailingReturns) {
                chartConfig.copy(type = ChartData.ChartType.Price)
            } else {
                chartConfig
            }
        // The normalized config, not the caller's, is written, so stored and shown configs match.
        writeChartConfig(
            prefs = context.getDefaultPreferences(),
            newChartConfig
        )
        setChartConfig(newChartConfig)
    }

    companion object {
        /**
         * Saves four items in a fixed order (id, type name, period name, add-on names), and
         * restore reads them back by that same index.
         */
        val saver: Saver<StockPerformanceDetailsState, Any> = listSaver(
            save = {
                listOf(
                    it.stockId,
                    it.chartConfig.type.name,
                    it.chartConfig.period.name,
                    it.chartConfig.addOns.map { addOn -> addOn.name }
                )
            },
            restore = { list ->
                val stockId = list[0] as Long
                val type = ChartData.ChartType.valueOf(list[1] as String).let { type ->
                    if (type != ChartData.ChartType.TrailingReturns) {
                        // Applies the same normalization to the restored type.
                        ChartData.ChartType.Price
                    } else {
                        type
                    }
                }
                val period = ChartData.TimePeriod.valueOf(list[2] as String)
                val addOns = EnumSet.noneOf(ChartData.ChartAddOn::class.java)
                val listAddOns = list[3] as List<*>
                addOns.addAll(listAddOns.map { ChartData.ChartAddOn.valueOf(it.toString()) })
                StockPerformanceDetailsState(
                    stockId = stockId,
                    ChartData.Config(
                        type = type,
                        period = period,
                        addOns = addOns
                    )
                )
            }
        )
    }
}
