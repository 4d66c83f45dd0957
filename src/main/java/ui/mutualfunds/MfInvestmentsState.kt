/*
 * Holds the Compose state for a portfolio's mutual fund screen and builds its list of rows from a
 * database cursor. load reads the grouping, sort and category preferences and passes them to
 * loadList. loadList walks the holdings cursor on the IO dispatcher, adds group headers, active
 * and fully redeemed fund rows, and sums the active funds into a totals header that it puts at
 * index 0. The finished list replaces items in one assignment. SAVER keeps only the refreshing
 * flag across recreation, so items must be loaded again afterwards.
 */
package ui.mutualfunds

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.setValue
import app.format.currencyFormat
import app.format.getLastWorkingDay
import app.format.numberFormat
import app.format.percentFormat
import app.format.getBigDecimal
import app.format.getDouble
import app.format.getString
import app.format.getDefaultPreferences
import app.format.getFundsSortOrder
import app.format.getGroupMfBy
import app.format.getNullableDate
import app.format.isFundsSortAscending
import app.format.isMfUseCustomCategories
import app.format.joinWithSeparator
import app.format.roundHalfUp
import app.format.formatFiniteOrDash
import app.format.formatBigDecimalOrDash
import app.format.formatCappedOrDash
import app.portfolio.getDatabase
import app.ui.common.CheckedItem
import app.ui.common.TypedValue
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MfInvestmentsState(refreshing: Boolean = false) {

    /**
     * Flat list of mixed row kinds, told apart by each row's type (1 to 5); only loadList replaces
     * it.
     */
    var items by mutableStateOf(listOf<TypedValue>())
        private set

    var sortOption by mutableStateOf(CheckedItem.empty())

    /**
     * Read by load at call time: while false, loading stops at the first fully redeemed fund and
     * shows a ConfigItem instead of it.
     */
    var isRefreshing by mutableStateOf(refreshing)

    /**
     * Reads the preferences again on every call, so changed grouping or sort settings apply on the
     * next load.
     */
    suspend fun load(context: Context, portfolioId: Long) {
        loadList(
            context,
            portfolioId,
            isRefreshing,
            getDefaultPreferences(context).getGroupMfBy(),
            getDefaultPreferences(context).getFundsSortOrder(),
            getDefaultPreferences(context).isFundsSortAscending(),
            getDefaultPreferences(context).isMfUseCustomCategories()
        )
    }

    private suspend fun loadList(context: Context, portfolioId: Long, isRefreshing: Boolean, groupBy: Int, sort: Int, ascending: Boolean, useCustomCategories: Boolean) {
        // The query and the cursor walk run on IO, and items is set once, after the whole list is
        // built.
        items = withContext(Dispatchers.IO) {
            val data = mutableListOf<TypedValue>()
            // with custom categories the grouping switches to its custom-category variant
            val adjustedGroupBy = if (useCustomCategories) when(groupBy) {
                1 -> 3
                2 -> 4
                else -> groupBy
            } else groupBy

            // Only the query gets adjustedGroupBy; the header logic below still branches on the
            // original groupBy (1, 2 or other).
            val cursor = context.getDatabase().mutualFunds.queryHoldingsSorted(portfolioId, adjustedGroupBy, sort, ascending)
            val today = getLastWorkingDay()
            var tiCostAdjusted = BigDecimal.ZERO
            var tiValue = BigDecimal.ZERO
            var tiPrevValue = BigDecimal.ZERO
            var tiSales = BigDecimal.ZERO
            var tiGain = BigDecimal.ZERO
            val currencyFormat = currencyFormat(fractionDigits = 0)
            val numberFormat = numberFormat(fractionDigits = 0)
            val percentFormat = percentFormat()
            // Empty-string starting values differ from any real or null category, so the first row
            // in groupings 1 and 2 always gets a header.
            var currentCategory: String? = ""
            var currentSubCategory: String? = ""
            // Starts at 1 so that in the ungrouped case a leading active fund gets no header; only
            // a switch to redeemed funds adds one.
            var currentUsable = 1

            cursor.use { c ->
                val idColumn = c.getColumnIndexOrThrow("sc_id")
                val nameColumn = c.getColumnIndexOrThrow("sc_name")
                val descriptionColumn = c.getColumnIndexOrThrow("sc_base_name")
                // With custom categories, both the header text and the subtitle use the custom
                // category columns.
                val categoryColumn = c.getColumnIndexOrThrow(if (useCustomCategories) "sc_category_s" else "sc_category")
                val subCategoryColumn = c.getColumnIndexOrThrow(if (useCustomCategories) "sc_subcategory_s" else "sc_subcategory")
                val planColumn = c.getColumnIndexOrThrow("sc_plan")
                val optionColumn = c.getColumnIndexOrThrow("sc_option")
                val currentNavColumn = c.getColumnIndexOrThrow("sc_nav")
                val currentNavDateColumn = c.getColumnIndexOrThrow("sc_nav_date")
                val previousNavColumn = c.getColumnIndexOrThrow("sc_nav_prev")
                val u = c.getColumnIndexOrThrow("tr_v_units_in_hand")
                val tiCostColumn = c.getColumnIndexOrThrow("tr_v_units_in_hand_cost")
                val tiCostAdjustedColumn = c.getColumnIndexOrThrow("tr_v_units_in_hand_cost_adjusted")
                val tiAmountColumn = c.getColumnIndexOrThrow("tr_amount")
                val uValueColumn = c.getColumnIndexOrThrow("tr_v_units_redeemed_value")
                val ninhIRRColumn = c.getColumnIndexOrThrow("ir_irr_h")
                val irrOColumn = c.getColumnIndexOrThrow("ir_irr_o")

                while (c.moveToNext()) {
                    val id = c.getLong(idColumn)
                    val category = c.getString(categoryColumn)
                    val subCategory = c.getString(subCategoryColumn)
                    val plan = c.getString(planColumn)
                    val option = c.getString(optionColumn)
                    val tiCost = c.getBigDecimal(tiCostColumn, 4)
                    val costAdjusted = c.getBigDecimal(tiCostAdjustedColumn, 4)
                    // 0 marks a fully redeemed fund
                    val usable = if (tiCost < BigDecimal.ONE) 0 else 1
                    var title = c.getString(nameColumn)
                    val description = c.getString(descriptionColumn)!!
                    val subTitle: String

                    // With a base name, the row shows that name with a bullet-joined category,
                    // subcategory, plan and option; otherwise it shows the plain name with no
                    // subtitle.
                    if (description.isEmpty()) {
                        subTitle = ""
                    } else {
                        subTitle = joinWithSeparator('\u2022', category, subCategory, plan, option)
                        title = description
                    }

                    // The break ends the walk, so later rows and their sums are skipped; the
                    // totals header is still added.
                    if (!isRefreshing && usable == 0) {
                        data.add(ConfigItem())
                        break
                    }

                    when (groupBy) {
                        // A header is added each time the category, or the redeemed state, differs
                        // from the previous row's, so this grouping relies on the cursor returning
                        // each group's rows next to each other.
                        1 -> if (category != currentCategory || usable != currentUsable) {
                            val categoryTitle = category!!
                            val categoryDesc = if (usable == 0) "[Fully redeemed]" else ""
                            // Group header ids are offset from the fund id, e.g. fund 7 gives
                            // -107.
                            data.add(GroupHeaderItem(-100L - id, categoryTitle, categoryDesc))
                        }

                        2 -> if (subCategory != currentSubCategory || usable != currentUsable) {
                            // Headers for grouping 2 are keyed on the subcategory but show both
                            // names, e.g. "Equity: Large Cap".
                            val categoryTitle = "$category: $subCategory"
                            val categoryDesc = if (usable == 0) "[Fully redeemed]" else ""
                            data.add(GroupHeaderItem(-100L - id, categoryTitle, categoryDesc))
                        }

                        else -> if (usable != currentUsable) {
                            val categoryTitle = if (usable == 0) "Fully redeemed" else ""
                            data.add(GroupHeaderItem(-100L - id, categoryTitle, ""))
                        }
                    }

                    var irr = Double.NaN
                    if (usable == 0) {
                        // For a redeemed fund: profit = redeemed value - amount + dividends paid
                        // on sales, e.g. 11500 - 10000 + 200 = 1700.
                        val cost = c.getDouble(tiAmountColumn)
                        val profit = c.getDouble(uValueColumn) - cost + context.getDatabase().mutualFunds.getDividendsForSales(portfolioId, id).toDouble()
                        irr = if (c.isNull(irrOColumn)) Double.NaN else c.getDouble(irrOColumn)
                        data.add(
                            ArchivedFundItem(
                                id,
                                title,
                                subTitle,
                                cost.formatFiniteOrDash(currencyFormat),
                                profit.formatFiniteOrDash(currencyFormat),
                                irr.formatCappedOrDash(percentFormat),
                                profit.compareTo(0.0)
                            )
                        )
                    } else {
                        val units = c.getDouble(u)
                        val cNAV = c.getDouble(currentNavColumn)
                        val pNAV = c.getDouble(previousNavColumn)
                        val navDate = c.getNullableDate(currentNavDateColumn)
                        // Values are rounded to 4 decimals, e.g. 100 units at NAV 25.5 give 2550
                        // now and 2500 at a previous NAV of 25.0.
                        val value = (units * cNAV).roundHalfUp(4)
                        val previousValue = (units * pNAV).roundHalfUp(4)
                        val sales = context.getDatabase().mutualFunds.getDividendAccrued(portfolioId, id)
                        // Gain uses the unadjusted cost in hand plus accrued dividends, while the
                        // row shows the adjusted cost.
                        val profit = value.add(sales).subtract(tiCost)
                        // Day change from the example above is 50, shown as ▲ 50, with a percent
                        // of 50 / 2500 = 0.02.
                        val amountChange = value.subtract(previousValue).toDouble()
                        val direction = profit.compareTo(BigDecimal.ZERO)
                        val directionChange = amountChange.compareTo(0.0)
                        val amountChangeSuffix = if (directionChange > 0) "\u25B2" else if (directionChange < 0) "\u25BC" else ""
                        // When both values are 0 this is 0/0 = NaN, and the percent text is left
                        // empty.
                        val amountChangePercent = amountChange / previousValue.toDouble()

                        // Only active funds add to the totals; redeemed funds never reach these
                        // sums.
                        tiCostAdjusted = tiCostAdjusted.add(costAdjusted)
                        tiValue = tiValue.add(value)
                        tiPrevValue = tiPrevValue.add(previousValue)
                        tiSales = tiSales.add(sales)
                        tiGain = tiGain.add(profit)

                        irr = if (c.isNull(ninhIRRColumn)) Double.NaN else c.getDouble(ninhIRRColumn)
                        // Change amount and percent are shown unsigned; the arrow and
                        // changeDirection carry the sign. A missing NAV date, or one before the
                        // last working day, marks the row outdated.
                        data.add(GeneralItem(id, title, subTitle, costAdjusted.formatBigDecimalOrDash(currencyFormat), value.formatBigDecimalOrDash(currencyFormat), profit.formatBigDecimalOrDash(currencyFormat), "$amountChangeSuffix ${abs(amountChange).formatFiniteOrDash(numberFormat)}", if (amountChangePercent.isNaN()) "" else "(${abs(amountChangePercent).formatFiniteOrDash(percentFormat)})", irr.formatCappedOrDash(percentFormat), direction, directionChange, navDate?.isBefore(today) ?: true))
                    }
                    // Saved after every row so the next row can tell whether a new group header is
                    // needed.
                    currentCategory = category
                    currentSubCategory = subCategory
                    currentUsable = usable
                }

                val tiAmountChange = tiValue.subtract(tiPrevValue)
                // divide with only a rounding mode keeps the dividend's scale, e.g. 50.0000 /
                // 2500.0000 = 0.0200; a zero previous total gives 0 instead of dividing.
                val tiAmountChangePercent = if (tiPrevValue.compareTo(BigDecimal.ZERO) == 0) BigDecimal.ZERO else tiAmountChange.divide(tiPrevValue, RoundingMode.HALF_UP)
                val irr = context.getDatabase().mutualFunds.getPortfolioIrr(portfolioId)
                // Inserted at 0 because the totals are complete only after the loop; it uses the
                // whole-number format, not the currency format.
                data.add(0, HeaderItem(tiCostAdjusted.formatBigDecimalOrDash(numberFormat), tiValue.formatBigDecimalOrDash(numberFormat), tiGain.formatBigDecimalOrDash(numberFormat), tiAmountChange.abs().formatBigDecimalOrDash(numberFormat), tiAmountChangePercent.abs().formatBigDecimalOrDash(percentFormat), irr.formatFiniteOrDash(percentFormat), tiGain.compareTo(BigDecimal.ZERO), tiAmountChange.compareTo(BigDecimal.ZERO)))
            }
            data
        }
    }

    /**
     * Row for a fund still held (type 3); all amounts arrive preformatted and the direction fields
     * hold -1, 0 or 1.
     */
    data class GeneralItem(override val id: Long, val title: String, val subTitle: String, val cost: String, val value: String, val gain: String, val valueChange: String, val valueChangePercent: String, val irr: String, val gainDirection: Int, val changeDirection: Int, val outdated: Boolean) : TypedValue {
        override val type = 3
    }

    /**
     * Row with type 5 that replaces the redeemed funds while not refreshing; its fixed id is -99.
     */
    data class ConfigItem(override val id: Long = -99L) : TypedValue {
        override val type = 5
    }

    /**
     * Group header row (type 2), with ids from -100 minus the fund id of its first row.
     */
    data class GroupHeaderItem(override val id: Long, val title: String, val subTitle: String) : TypedValue {
        override val type = 2
    }

    /**
     * Totals row (type 1), always at index 0 with the fixed id -100.
     */
    data class HeaderItem(val cost: String, val value: String, val gain: String, val valueChange: String, val valueChangePercent: String, val irr: String, val gainDirection: Int, val changeDirection: Int) : TypedValue {
        override val id = -100L
        override val type = 1
    }

    /**
     * Row for a fully redeemed fund (type 4): cost is the transaction amount and gain includes
     * dividends paid on sales.
     */
    data class ArchivedFundItem(override val id: Long, val title: String, val subTitle: String, val cost: String, val gain: String, val irr: String, val gainDirection: Int) : TypedValue {
        override val type = 4
    }

    companion object {
        val SAVER: Saver<MfInvestmentsState, Any> = object : Saver<MfInvestmentsState, Any> {
            // Only the refreshing flag is saved; restore casts it back to Boolean and starts with
            // empty items.
            override fun SaverScope.save(value: MfInvestmentsState): Any = value.isRefreshing

            override fun restore(value: Any): MfInvestmentsState = MfInvestmentsState(value as Boolean)
        }
    }
}
