/*
 * Holds the Compose state behind a mutual fund overview: an asset allocation tree, a portfolio
 * summary and the chosen allocation mode. Both load functions query the database on the IO
 * dispatcher and assign the result to their state property when done. updateAssetAllocation only
 * changes and persists the mode, so a caller must call loadAssetAllocation with the new mode for
 * the tree to change. The saver keeps only the mode name, so loaded data must be loaded again
 * after restore.
 */
package ui.mutualfunds

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.setValue
import app.format.getDefaultPreferences
import app.format.getDouble
import app.format.getNullableDouble
import app.format.getString
import app.format.isMfUseCustomCategories
import app.portfolio.getDatabase
import app.ui.common.AssetAllocation
import app.ui.common.PortfolioStatus
import `in`.synoren.myportfolio.ui.mutualfunds.getAssetAllocationBy
import `in`.synoren.myportfolio.ui.mutualfunds.saveAssetAllocationBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.mutualfunds.MfOverviewState.AssetAllocationBy.InvestmentByCategory
import ui.mutualfunds.MfOverviewState.AssetAllocationBy.InvestmentBySubcategory
import ui.mutualfunds.MfOverviewState.AssetAllocationBy.ValueByCategory
import ui.mutualfunds.MfOverviewState.AssetAllocationBy.ValueBySubcategory
import kotlin.math.roundToInt

class MfOverviewState(assetAllocationBy: AssetAllocationBy) {

    /**
     * Starts with the mode last stored in the default preferences, so the choice survives app
     * restarts.
     */
    constructor(context: Context) : this(getAssetAllocationBy(context.getDefaultPreferences()))

    /**
     * The saver stores these by name and restores them with valueOf, so renaming a constant breaks
     * restoring saved state.
     */
    enum class AssetAllocationBy {ValueByCategory, InvestmentByCategory, ValueBySubcategory, InvestmentBySubcategory}

    var allocationState by mutableStateOf(AssetAllocation())
        private set
    var overviewState by mutableStateOf(PortfolioStatus())
        private set
    /**
     * Changed only through updateAssetAllocation; loadAssetAllocation takes its mode as an
     * argument rather than reading this property.
     */
    var allocationBy by mutableStateOf(assetAllocationBy)
        private set

    suspend fun loadAssetAllocation(context: Context, accountId: Long, assetAllocationBy: AssetAllocationBy) {
        allocationState = withContext(Dispatchers.IO) {
            // 1. Base - category or subcategory
            val (title, categoryColumn, filterColumn) = when (assetAllocationBy) {
                ValueByCategory, InvestmentByCategory -> {
                    val isCustom = context.getDefaultPreferences().isMfUseCustomCategories()
                    // The triple gives the root title, the column to group by and the filter
                    // number passed to queryHoldingsSorted; the custom-category preference
                    // switches to the "_s" columns and filter 3 or 4 instead of 1 or 2.
                    Triple("Category", if (isCustom) "sc_category_s" else "sc_category", if (isCustom) 3 else 1)
                }
                ValueBySubcategory, InvestmentBySubcategory -> {
                    val isCustom = context.getDefaultPreferences().isMfUseCustomCategories()
                    Triple("Subcategory", if (isCustom) "sc_subcategory_s" else "sc_subcategory", if (isCustom) 4 else 2)
                }
            }

            // 2. Get data from database
            context.getDatabase().mutualFunds.queryHoldingsSorted(accountId, filterColumn, 0, true)
                .use { cursor ->
                    // 3. Iterate through data
                    var total = 0
                    var currentEntry = AssetAllocation()
                    val list = mutableListOf<AssetAllocation>()
                    while (cursor.moveToNext()) {
                        // 3.1. New base - add current and initialise new
                        val categoryName = cursor.getString(categoryColumn)
                        // Grouping compares each row with the current group only, so rows of one
                        // category must come out of the cursor together, or that category appears
                        // as more than one group.
                        if (categoryName != currentEntry.title) {
                            // 3.1.1. If current has items, add it
                            if (currentEntry.list.isNotEmpty()) {
                                val sortedList = currentEntry.list.sortedByDescending { it.amount }
                                list.add(currentEntry.copy(list = sortedList))
                            }
                            // 3.1.2. Initialise new
                            currentEntry = AssetAllocation(title = categoryName)
                        }

                        // 3.2. Add amount
                        val scheme = cursor.getString("sc_base_name")
                        val unitsInHand = cursor.getDouble("tr_v_units_in_hand")
                        // Schemes with no units left in hand are skipped.
                        if (unitsInHand > 0) {
                            val amount = when (assetAllocationBy) {
                                // Value is NAV times units, rounded to a whole number: NAV 12.34
                                // with 100 units gives 1234. An amount below 0.5 rounds to 0 and
                                // is then skipped.
                                ValueByCategory, ValueBySubcategory -> (cursor.getDouble("sc_nav") * unitsInHand).roundToInt()
                                InvestmentByCategory, InvestmentBySubcategory -> (cursor.getDouble("tr_v_units_in_hand_cost")).roundToInt()
                            }
                            if (amount > 0) {
                                // Adds the scheme as a leaf and keeps the group total equal to the
                                // sum of its leaves.
                                currentEntry = currentEntry.copy(
                                    amount = currentEntry.amount + amount,
                                    list = currentEntry.list.toMutableList().apply { add(AssetAllocation(scheme, amount)) }
                                )
                                // Only amounts that were added to a group count here, so the root
                                // total equals the sum of the group totals.
                                total += amount
                            }
                        }
                    }

                    // 4. Add last entry
                    if (currentEntry.list.isNotEmpty()) {
                        val sortedList = currentEntry.list.sortedByDescending { it.amount }
                        list.add(currentEntry.copy(list = sortedList))
                    }

                    // 5. Return root
                    AssetAllocation(title = title, amount = total, list = list.sortedByDescending { it.amount }
                    )
                }
        }
    }

    suspend fun loadOverview(context: Context, accountId: Long) {
        overviewState = withContext(Dispatchers.IO) {
            context.getDatabase().mutualFunds.queryPortfolioSummary(accountId)
                .use { cursor ->
                    cursor.moveToFirst()

                    // Read from cursor
                    val cost = cursor.getDouble("tr_v_units_in_hand_cost")
                    val costAdjusted = cursor.getDouble("tr_v_units_in_hand_cost_adjusted")
                    val amount = cursor.getDouble("tr_v_latest_value")
                    val prevAmount = cursor.getDouble("tr_v_prev_value")
                    // Dividends are added to the gain: cost 1000, latest value 1100 and dividends
                    // 50 give a total gain of 150.
                    val costAdjustment = context.getDatabase().mutualFunds.getPortfolioDividends(accountId).toDouble()
                    // A missing IRR becomes NaN instead of zero.
                    val irr = (cursor.getNullableDouble("po_irr_mf_h")) ?: Double.NaN

                    // Calculate daily gain and daily gain percent
                    val dailyGain = amount - prevAmount
                    // Kept as a fraction: a previous value of 1000 and a latest value of 1050 give
                    // a gain of 50 and 0.05. With no previous value the percent is 0.
                    val dailyGainPercent = if (prevAmount != 0.0) dailyGain / prevAmount else 0.0

                    // Total gain to date
                    val totalGain = amount - cost + costAdjustment

                    // Return overview
                    PortfolioStatus(costAdjusted, amount, dailyGain, dailyGainPercent, totalGain, irr)
                }
        }
    }

    fun updateAssetAllocation(context: Context, assetAllocationBy: AssetAllocationBy) {
        this.allocationBy = assetAllocationBy
        saveAssetAllocationBy(context.getDefaultPreferences(), assetAllocationBy)
    }

    companion object {
        /**
         * Saves only the mode name; a restored instance starts with empty allocation and overview
         * states.
         */
        val saver: Saver<MfOverviewState, Any> = object : Saver<MfOverviewState, Any> {
            override fun SaverScope.save(value: MfOverviewState)
                    = value.allocationBy.name
            override fun restore(value: Any)
                    = MfOverviewState(MfOverviewState.AssetAllocationBy.valueOf(value.toString()))
        }
    }
}
