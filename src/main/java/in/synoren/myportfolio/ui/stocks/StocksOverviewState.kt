/*
 * Holds the Compose state for a stock portfolio overview screen: a summary of cost, value and day
 * change, plus an asset allocation tree grouped by sector or industry. Both loaders query the
 * database on the IO dispatcher, build an immutable result from a cursor and then publish it
 * through a private setter. The grouping mode lives in Compose state and is written to default
 * preferences when the user changes it. The saver keeps only the grouping mode across recreation,
 * so a restored instance starts with empty overview and allocation values until the loaders run
 * again.
 */
package `in`.synoren.myportfolio.ui.stocks

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import app.format.stripLimited
import app.format.getDefaultPreferences
import app.format.getDouble
import app.format.getNullableDouble
import app.format.getString
import app.portfolio.getDatabase
import app.ui.common.AssetAllocation
import app.ui.common.PortfolioStatus
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StocksOverviewState(
    assetAllocationBy: AssetAllocationBy
){
    /**
     * Builds the initial grouping mode from default preferences, so a new screen opens in the last
     * mode the user saved.
     */
    constructor(context: Context): this(readAssetAllocationBy(context.getDefaultPreferences()))
    enum class AssetAllocationBy {
        ValueBySector,
        InvestmentBySector,
        ValueByIndustry,
        InvestmentByIndustry
    }

    /**
     * Passing right before left reverses natural order, so larger amounts sort first; this one
     * orders holdings inside a group.
     */
    private class DescendingValueComparator: Comparator<AssetAllocation> {
        override fun compare(left: AssetAllocation, right: AssetAllocation): Int {
            return compareValues(right.amount, left.amount)
        }
    }

    /**
     * Same descending order by amount, applied to the last group's holdings after the cursor is
     * exhausted.
     */
    private class DescendingAmountComparator: Comparator<AssetAllocation> {
        override fun compare(left: AssetAllocation, right: AssetAllocation): Int {
            return compareValues(right.amount, left.amount)
        }
    }

    /**
     * Descending by group total, so the group with the largest amount heads the top-level list.
     */
    private class DescendingTotalComparator: Comparator<AssetAllocation> {
        override fun compare(left: AssetAllocation, right: AssetAllocation): Int {
            return compareValues(right.amount, left.amount)
        }
    }

    suspend fun loadAssetAllocation(
        context: Context, portfolioId: Long, assetAllocationBy: AssetAllocationBy
    ) {
        // Everything inside runs on the IO dispatcher and yields the finished tree; only the state
        // write happens back on the caller's context.
        val assetAllocation = withContext(Dispatchers.IO) {
            val db = context.getDatabase()
            var currentAllocation = AssetAllocation()

            val groupColumnName: String
            val groupBy: Int
            val headerTitle: String
            // Value and investment modes share a grouping column and header and differ only in how
            // each holding's amount is computed below.
            when (assetAllocationBy) {
                AssetAllocationBy.ValueBySector -> {
                    groupColumnName = "st_sector"
                    headerTitle = "Sector"
                    groupBy = 2
                }

                AssetAllocationBy.InvestmentBySector -> {
                    groupColumnName = "st_sector"
                    headerTitle = "Sector"
                    groupBy = 2
                }

                AssetAllocationBy.ValueByIndustry -> {
                    groupColumnName = "st_industry_sub_group"
                    headerTitle = "Industry"
                    groupBy = 1
                }

                AssetAllocationBy.InvestmentByIndustry -> {
                    groupColumnName = "st_industry_sub_group"
                    headerTitle = "Industry"
                    groupBy = 1
                }
            }
            db.stocks.getHoldingsSummary(portfolioId, groupBy, 0, true)
                .use { cursor ->
                    val allocationList = mutableListOf<AssetAllocation>()
                    var runningTotal = 0
                    while (cursor.moveToNext()) {
                        // Rows come grouped; a new group name closes the current group.
                        val groupName = cursor.getString(groupColumnName)
                        // A group name that reappears after a different one starts a separate
                        // entry rather than merging with the earlier one.
                        if (groupName != currentAllocation.title) {
                            // Groups where no holding had a positive amount are dropped rather
                            // than added with a zero total.
                            if (currentAllocation.list.isNotEmpty()) {
                                allocationList.add(currentAllocation.copy(
                                    list = currentAllocation.list.sortedWith(DescendingValueComparator())
                                ))
                            }
                            currentAllocation = AssetAllocation(
                                title = groupName,
                            )
                        }
                        val name = cursor.getString("st_name").stripLimited()
                        val units = cursor.getDouble("ts_v_units_in_hand")
                        // Holdings with zero or negative units in hand are skipped entirely.
                        if(units > 0.0) {
                            // In value modes a holding counts as price times units, so 10 units at
                            // 123.4 give 1234; in investment modes it counts as the stored cost of
                            // the units in hand. roundToInt throws on NaN.
                            val value = when (assetAllocationBy) {
                                AssetAllocationBy.ValueBySector,
                                AssetAllocationBy.ValueByIndustry -> {
                                    (cursor.getDouble("st_price") * units).roundToInt()
                                }
                                AssetAllocationBy.InvestmentBySector,
                                AssetAllocationBy.InvestmentByIndustry -> {
                                    cursor.getDouble("ts_v_units_in_hand_cost").roundToInt()
                                }
                            }
                            // Only positive amounts count, so the header total equals the sum of
                            // the kept group totals.
                            if (value > 0) {
                                currentAllocation = currentAllocation.copy(
                                    amount = currentAllocation.amount + value,
                                    list = currentAllocation.list.toMutableList().also {
                                        it.add(AssetAllocation(title = name, amount = value))
                                    }
                                )
                                runningTotal += value
                            }
                        }
                    }
                    // The loop only closes a group when a new name appears, so the final group
                    // must be flushed here.
                    if (currentAllocation.list.isNotEmpty()) {
                        allocationList.add(currentAllocation.copy(
                            list = currentAllocation.list.sortedWith(DescendingAmountComparator())
                        ))
                    }
                    AssetAllocation(
                        title = headerTitle,
                        amount = runningTotal,
                        list = allocationList.sortedWith(DescendingTotalComparator())
                    )
                }
        }
        setAllocation(assetAllocation)
    }

    suspend fun loadOverview(context: Context, portfolioId: Long) {
        val overviewStatus = withContext(Dispatchers.IO) {
            val db = context.getDatabase()
            db.stocks.getPortfolioSummary(portfolioId).use { cursor ->
                if (cursor.moveToFirst()) {
                    val cost = cursor.getDouble("ts_v_units_in_hand_cost")
                    val latest = cursor.getDouble("ts_v_latest_value")
                    val prev = cursor.getDouble("ts_v_prev_value")
                    // A missing IRR becomes NaN rather than zero, keeping "no value" distinct from
                    // a 0% return.
                    val irr = cursor.getNullableDouble("po_irr_st_h") ?: Double.NaN
                    val change = latest - prev
                    // Ratio is relative to the previous value: latest 110 and prev 100 give change
                    // 10 and ratio 0.1. A zero previous value yields 0 instead of dividing by
                    // zero.
                    val changeRatio = if (prev != 0.0) change / prev else 0.0
                    PortfolioStatus(
                        cost, latest, change, changeRatio, latest - cost, irr
                    )
                } else {
                    // An empty result gives a default status instead of failing.
                    PortfolioStatus()
                }
            }
        }
        setOverview(overviewStatus)
    }

    /**
     * Backed by Compose MutableState, so composables that read the public getters recompose when a
     * loader publishes a new value.
     */
    private val overviewState: MutableState<PortfolioStatus> =
        mutableStateOf( PortfolioStatus())
    private val allocationState: MutableState<AssetAllocation> =
        mutableStateOf(AssetAllocation())
    private val assetAllocationByState =
        mutableStateOf(assetAllocationBy)

    val overview: PortfolioStatus get() = overviewState.value
    val allocation: AssetAllocation get() = allocationState.value
    val assetAllocationBy: AssetAllocationBy get() = assetAllocationByState.value
    private fun setOverview(value: PortfolioStatus) {
        overviewState.value = value
    }
    private fun setAllocation(value: AssetAllocation) {
        allocationState.value = value
    }
    private fun setAssetAllocationBy(value: AssetAllocationBy) {
        assetAllocationByState.value = value
    }

    /**
     * Updates the in-memory mode before persisting it. The allocation tree is not reloaded here;
     * callers must run loadAssetAllocation with the new mode.
     */
    fun saveAssetAllocationBy(context: Context, value: AssetAllocationBy) {
        setAssetAllocationBy(value)
        saveAssetAllocation(context.getDefaultPreferences(), value)
    }

    companion object {
        private val ASSET_ALLOCATION_SAVER : Saver<StocksOverviewState, Any> =
            object : Saver<StocksOverviewState, Any> {
                // Only the enum name is saved, because it is a plain String that saved instance
                // state can store.
                override fun SaverScope.save(value: StocksOverviewState): Any {
                    return value.assetAllocationBy.name
                }
                // valueOf throws IllegalArgumentException if the stored name matches no constant.
                // The restored instance holds default overview and allocation values.
                override fun restore(value: Any): StocksOverviewState {
                    return StocksOverviewState(AssetAllocationBy.valueOf(value.toString()))
                }
            }
        fun getSaver(): Saver<StocksOverviewState, Any> {
            return ASSET_ALLOCATION_SAVER
        }
    }
}
