/*
 * Holds one scheme's screen data as Compose mutable state, so composables that read the getters
 * recompose when a loader publishes a value. Each of three suspend loaders adds its tag to a
 * shared pending set, writes its results, then sets the loading flag from the tags that remain, so
 * overlapping loads share one flag. Chart configs are coerced to TrailingReturns or Nav on
 * construction, update and restore. The Saver keeps only the key and config, so a restored
 * instance starts with empty data.
 */
package ui.mutualfunds

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import app.format.getDefaultPreferences
import app.license.BackgroundTasks
import app.ui.common.ChartData
import app.ui.common.PeriodicReturns
import app.ui.common.TrailingReturn
import app.ui.common.writeChartConfig
import mutualfund.ChartSeriesLoader
import mutualfund.LatestNavInfo
import mutualfund.RollingReturns
import mutualfund.SchemeInfo
import mutualfund.SipReturns
import mutualfund.loadTrailingReturns
import mutualfund.loadPeriodicReturns
import java.util.EnumSet

class SchemePerformanceDetailsState(
    val schemeKey: Long,
    chartConfig: ChartData.Config
) {
    // Loads still running; loading stays true until this is empty
    private val pendingWork: EnumSet<PendingWork> = EnumSet.noneOf(PendingWork::class.java)
    /**
     * Every loader sets this true when it starts and, when it finishes, resets it to whether any
     * other loader's tag is still pending.
     */
    private val loading = mutableStateOf(false)
    private val schemeInfoState = mutableStateOf(SchemeInfo())
    private val performanceDataState = mutableStateOf<LatestNavInfo?>(null)
    private val chartSeriesState = mutableStateOf<ChartData?>(null)
    private val portfolioEntriesState = mutableStateOf(emptyList<TrailingReturn>())
    private val schemeMetricsState = mutableStateOf<RollingReturns?>(null)
    private val riskStatsState = mutableStateOf(emptyList<PeriodicReturns>())
    private val returnRowsState = mutableStateOf(emptyList<SipReturns>())
    /**
     * Any type other than TrailingReturns is stored as Nav with the same period and add-ons.
     */
    private val chartConfigState = mutableStateOf(
        if (chartConfig.type != ChartData.ChartType.TrailingReturns) {
            chartConfig.copy(type = ChartData.ChartType.Nav)
        } else {
            chartConfig
        }
    )

    val isLoading: Boolean get() = loading.value
    val schemeInfo: SchemeInfo get() = schemeInfoState.value
    val performanceData: LatestNavInfo? get() = performanceDataState.value
    val chartSeries: ChartData? get() = chartSeriesState.value
    val portfolioEntries: List<TrailingReturn> get() = portfolioEntriesState.value
    val schemeMetrics: RollingReturns? get() = schemeMetricsState.value
    val riskStats: List<PeriodicReturns> get() = riskStatsState.value
    val returnRows: List<SipReturns> get() = returnRowsState.value
    val chartConfig: ChartData.Config get() = chartConfigState.value

    enum class PendingWork {
        SchemeInfo,
        ChartData,
        Other
    }

    /**
     * Reads chartConfig once at call time; updateChartConfig does not reload, so the series keeps
     * its old config until this runs again.
     */
    suspend fun loadChartData(context: Context, fromDate: Long) {
        pendingWork.add(PendingWork.ChartData)
        loading.value = true
        val series = ChartSeriesLoader.load(context, schemeKey, fromDate, chartConfig)
        chartSeriesState.value = series
        pendingWork.remove(PendingWork.ChartData)
        // For example, if loadSchemeInfo is still running, pendingWork still holds SchemeInfo
        // here, so loading stays true until that loader removes its own tag.
        loading.value = pendingWork.isNotEmpty()
    }

    suspend fun loadPerformanceData(context: Context, schemeId: Long) {
        pendingWork.add(PendingWork.Other)
        loading.value = true
        // The five results are published one at a time, so the UI can briefly show new NAV data
        // next to older or empty return tables.
        performanceDataState.value = LatestNavInfo.load(context, schemeId)
        portfolioEntriesState.value = loadTrailingReturns(context, schemeId)
        schemeMetricsState.value = RollingReturns.load(context, schemeId)
        riskStatsState.value = loadPeriodicReturns(context, schemeId)
        returnRowsState.value = SipReturns.load(context, schemeId)
        pendingWork.remove(PendingWork.Other)
        loading.value = pendingWork.isNotEmpty()
    }

    suspend fun loadSchemeInfo(context: Context, schemeId: Long) {
        pendingWork.add(PendingWork.SchemeInfo)
        loading.value = true
        val info = SchemeInfo.load(context, schemeId)
        schemeInfoState.value = info
        // A blank code skips the historical NAV update, so only the scheme info is loaded and no
        // toast appears.
        if (!info.code.isBlank()) {
            val updated = BackgroundTasks.updateMfHistoricalNavsByCode(context, info.code)
            // A false result only shows a long toast; the scheme info already published stays in
            // place.
            if (!updated) {
                Toast.makeText(context, "Could not update", Toast.LENGTH_LONG).show()
            }
        }
        pendingWork.remove(PendingWork.SchemeInfo)
        loading.value = pendingWork.isNotEmpty()
    }

    fun updateChartConfig(context: Context, config: ChartData.Config) {
        // Applies the same coercion as construction, so the config written to preferences matches
        // the one published to the UI.
        val sanitized = if (config.type != ChartData.ChartType.TrailingReturns) {
            config.copy(type = ChartData.ChartType.Nav)
        } else {
            config
        }
        val prefs = getDefaultPreferences(context)
        writeChartConfig(prefs, sanitized)
        chartConfigState.value = sanitized
    }

    companion object SchemeStateCompanion {
        val saver: Saver<SchemePerformanceDetailsState, Any> = listSaver(
            save = { state: SchemePerformanceDetailsState ->
                saveToList(state)
            },
            restore = { values: List<Any> ->
                restoreFromList(values)
            }
        )

        private fun saveToList(state: SchemePerformanceDetailsState): List<Any> {
            val schemeKey = state.schemeKey
            val config = state.chartConfig
            val typeName = config.type.name
            val periodName = config.period.name
            val addOnNames = config.addOns.map { it.name }
            // Enums are stored by name, so the list holds only a Long, two Strings and a list of
            // Strings.
            return listOf(schemeKey, typeName, periodName, addOnNames)
        }

        private fun restoreFromList(values: List<*>): SchemePerformanceDetailsState {
            // Positions must match saveToList: 0 is the key, 1 the type, 2 the period and 3 the
            // add-on names. A renamed enum constant makes valueOf throw during restore.
            val schemeKey = values[0] as Long
            val parsedType = ChartData.ChartType.valueOf(values[1] as String)
            val type = if (parsedType == ChartData.ChartType.TrailingReturns) {
                parsedType
            } else {
                ChartData.ChartType.Nav
            }
            val period = ChartData.TimePeriod.valueOf(values[2] as String)
            val addOns = EnumSet.noneOf(ChartData.ChartAddOn::class.java)
            val addOnNames = values[3] as List<*>
            // Collecting the add-ons in an EnumSet merges duplicates and orders them by
            // declaration order.
            addOns.addAll(addOnNames.map { ChartData.ChartAddOn.valueOf(it.toString()) })
            val config = ChartData.Config(type, period, addOns)
            return SchemePerformanceDetailsState(schemeKey, config)
        }
    }
}
