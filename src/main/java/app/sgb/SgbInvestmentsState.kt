/*
 * Builds the observable row list for one portfolio's SGB holdings: a summary row, group headers,
 * active and fully redeemed position rows, and sometimes a closing config row. refresh hands the
 * current loading flag to loadList, which reads one cursor from the sgb DAO on Dispatchers.IO. It
 * adds up totals over active rows only, then inserts the summary at index 0 and replaces items in
 * a single assignment. The companion saver keeps just the loading flag, so items, sortOrder and
 * scrollPosition start empty after a restore until refresh runs again.
 */
package app.sgb

import android.content.Context
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.format.currencyFormat
import app.format.format
import app.format.formatCapped
import app.format.formatFinite
import app.format.getFinancialYear
import app.format.getLastWorkingDay
import app.format.istZone
import app.format.numberFormat
import app.format.percentFormat
import app.format.getBigDecimal
import app.format.getDate
import app.format.getDateTime
import app.format.roundHalfUp
import app.portfolio.getDatabase
import app.ui.common.CheckedItem
import app.ui.common.ItemPosition
import app.ui.common.TypedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalTime
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.abs

// SGB list state: the rendered item list, the selected sort option and the loading flag.
// Only the loading flag is kept by [saver].
class SgbInvestmentsState(loading: Boolean = false) {

    // Rendered list. [0] is always HeaderItem (summary row); the following items are
    // GroupHeaderItem / GeneralItem / ArchivedFundItem, mixed, optionally ended by a ConfigItem.
    var items by mutableStateOf(emptyList<TypedValue>())
        /**
         * Only loadList assigns items, and it swaps in a fully built list, so observers never see
         * a half-filled one.
         */
        private set

    // Currently selected sort option.
    var sortOrder by mutableStateOf(CheckedItem.empty())

    /**
     * When false, loadList stops at the first fully redeemed row and adds a ConfigItem in its
     * place.
     */
    var loading by mutableStateOf(loading)

    // The row the list scrolls to and highlights.
    var scrollPosition by mutableStateOf(ItemPosition.Empty)

    // Reloads the list using the current loading flag.
    suspend fun refresh(context: Context, portfolioId: Long, groupMode: Int, sortMode: Int, ascending: Boolean) {
        // The flag is read when refresh is called, so changing loading takes effect only on the
        // next refresh.
        loadList(context, portfolioId, loading, groupMode, sortMode, ascending)
    }

    // Builds all TypedValues on Dispatchers.IO from a single cursor; the summary row is inserted at index 0.
    private suspend fun loadList(context: Context, portfolioId: Long, loading: Boolean, groupMode: Int, sortMode: Int, ascending: Boolean) {
        // The list is assigned only after the IO block returns, so an exception while reading
        // leaves the previous items in place.
        items = withContext(Dispatchers.IO) {
            val items = ArrayList<TypedValue>()

            val sgb = context.getDatabase().sgb

            var currentValue: BigDecimal
            var prevValue: BigDecimal
            var costValue: BigDecimal
            var gainValue: BigDecimal

            var title: String?
            var cost: String
            var value: String
            var gain: String
            var valueChange: String
            var valueChangePercent: String
            var irr: String

            // Each formatter is created once per load and reused for every row.
            val rupees = currencyFormat(false, 0)
            val price = numberFormat(false, 0)
            val percent = percentFormat()

            // A row is marked outdated when its price time is before 18:30 IST on the last working
            // day; for example, a price stamped 17:00 that day is outdated and one stamped 19:00
            // is not.
            val lastWorkingDayTime = getLastWorkingDay().toDateTime(LocalTime(18, 30), istZone)

            // Previous row's financial year and redeemed state, used to detect group boundaries.
            var currentFY = 0
            // Starting at FY 0 and not redeemed means that in FY grouping the first row gets a
            // header unless its year is 0. In other grouping, only a leading redeemed row gets
            // one.
            var currentRedeemed = false

            costValue = BigDecimal.ZERO
            currentValue = BigDecimal.ZERO
            prevValue = BigDecimal.ZERO
            gainValue = BigDecimal.ZERO
            var totalUnits = 0.0

            // Headers are emitted whenever the FY or redeemed state changes, so rows must arrive
            // with matching rows next to each other, or the same header repeats. use closes the
            // cursor on break and on exceptions.
            sgb.sgbRows(portfolioId, groupMode, sortMode, ascending).use { c ->
                val idIndex = c.getColumnIndexOrThrow("sgb_id")
                val titleIndex = c.getColumnIndexOrThrow("sgb_name")
                val issueIndex = c.getColumnIndexOrThrow("sgb_issue_date")
                val priceUpdateTimeIndex = c.getColumnIndexOrThrow("sgb_price_update_time")
                val priceIndex = c.getColumnIndexOrThrow("sgb_price")
                val priceOldIndex = c.getColumnIndexOrThrow("sgb_price_prev")

                // avgIndex reads tgb_v_units_in_hand, which is used below as qty for values and
                // the unit total. qtyIndex reads tgb_v_units_in_hand_cost, which is used as
                // unitsHeld for the redeemed test and principal.
                val avgIndex = c.getColumnIndexOrThrow("tgb_v_units_in_hand")
                val qtyIndex = c.getColumnIndexOrThrow("tgb_v_units_in_hand_cost")
                val amountIndex = c.getColumnIndexOrThrow("tgb_amount")

                val saleAmountIndex = c.getColumnIndexOrThrow("tgb_v_units_sold_value")
                val interestIndex = c.getColumnIndexOrThrow("tgb_v_interest")
                val gainPercentHoldingIndex = c.getColumnIndexOrThrow("ir_sgb_irr_h")
                val gainPercentOrderIndex = c.getColumnIndexOrThrow("ir_sgb_irr_o")

                while (c.moveToNext()) {
                    val sgbId = c.getLong(idIndex)

                    title = c.getString(titleIndex)
                    val issueDate = c.getDate(issueIndex)
                    val fy = issueDate.getFinancialYear()

                    val unitsHeld = c.getBigDecimal(qtyIndex, 4)
                    // Anything below 1 counts as redeemed: 0.5 is redeemed and 1.0000 is active.
                    // compareTo ignores scale.
                    val redeemed = unitsHeld.compareTo(BigDecimal.ONE) == -1

                    // When the loading flag is off, the first redeemed entry ends the list with a config row
                    if (!loading && redeemed) {
                        items.add(ConfigItem())
                        // Later rows, including any active ones, are skipped and leave the totals
                        // unchanged; the summary row is still added.
                        break
                    }

                    // The labelled run lets return@actual end a single row early, like continue,
                    // without leaving the loop.
                    run actual@{
                        // FY grouping: emit a header whenever either the FY or the redeemed state changes.
                        if (groupMode == 1) {
                            if (fy != currentFY || redeemed != currentRedeemed) {
                                // For fy 2023 this gives "FY 2023-24"; %02d pads, so 2008 gives
                                // "FY 2008-09".
                                val pos = String.format(Locale.US, "FY %d-%02d", fy, (fy + 1) % 100)
                                val subTitle = if (redeemed) "Fully redeemed" else ""
                                // For fy 2023 the id is -4146 when active and -4147 when redeemed,
                                // so the two headers for one year get distinct ids.
                                items.add(GroupHeaderItem(-100L - fy * 2 - (if (redeemed) 1 else 0), pos, subTitle))
                            }
                        } else {
                            // Other grouping: emit a header whenever the redeemed state changes.
                            if (redeemed != currentRedeemed) {
                                val groupHeaderTitle = if (redeemed) "Fully redeemed" else ""
                                // For sgbId 7 the id is -114; the header for active rows has an
                                // empty title.
                                items.add(GroupHeaderItem(-100L - 2 * sgbId, groupHeaderTitle, ""))
                            }
                        }
                        // Updated after the header check, so the next row is compared against this
                        // one.
                        currentFY = fy
                        currentRedeemed = redeemed

                        // Closing position. Emit as ArchivedFundItem and skip the aggregates.
                        if (redeemed) {
                            val amount = c.getDouble(amountIndex)
                            val saleAmount = c.getDouble(saleAmountIndex)
                            val interest = c.getDouble(interestIndex)
                            // Realised gain, e.g. 60000 sold + 5000 interest - 50000 invested =
                            // 15000.
                            val archived = saleAmount + interest - amount

                            val archivedCost = amount.formatFinite(rupees)
                            val archivedGain = archived.formatFinite(rupees)
                            // A null IRR becomes NaN before formatting.
                            val archivedIrr = (
                                if (c.isNull(gainPercentOrderIndex)) Double.NaN else c.getDouble(gainPercentOrderIndex)
                            ).formatCapped(percent)

                            // The last argument is the sign of the gain, used as its direction.
                            items.add(ArchivedFundItem(sgbId, title!!, archivedCost, archivedGain, archivedIrr, archived.compareTo(0.0)))
                            return@actual
                        }

                        // Active entry
                        val qty = c.getDouble(avgIndex)
                        val priceDate = c.getDateTime(priceUpdateTimeIndex)
                        val unitPrice = c.getDouble(priceIndex)
                        val unitPricePrev = c.getDouble(priceOldIndex)

                        // A missing price time counts as outdated.
                        val isDirty = priceDate?.isBefore(lastWorkingDayTime) ?: true

                        // Both balances are rounded half-up to 4 places, e.g. qty 10 at price
                        // 6123.45 gives 61234.5000.
                        val closingBalance = (qty * unitPrice).roundHalfUp(4)
                        val yesterdaysBalance = (qty * unitPricePrev).roundHalfUp(4)

                        val costBasis = sgb.getAccrued(portfolioId, sgbId)
                        // Gain is closing value minus unitsHeld plus accrued cost basis, e.g.
                        // 61234.5 - 50000 + 1200 = 12434.5.
                        val (principal, interest) = Pair(unitsHeld, closingBalance.subtract(unitsHeld).add(costBasis))

                        // Update aggregates only for active entries (redeemed already returned above)
                        costValue += principal
                        currentValue += closingBalance
                        // With no previous price the row adds its current value to both totals, so
                        // it adds nothing to the summary's day change.
                        prevValue += if (unitPricePrev == 0.0) closingBalance else yesterdaysBalance
                        gainValue += interest
                        totalUnits += qty

                        cost = principal.format(rupees)
                        value = closingBalance.format(rupees)
                        gain = interest.format(rupees)

                        val priceChangePercentValue =
                            closingBalance.subtract(yesterdaysBalance).toDouble() / yesterdaysBalance.toDouble()

                        // A zero previous price leaves the day change unknown (NaN) rather than the whole value.
                        val valueChangeValue = if (unitPricePrev == 0.0) Double.NaN else closingBalance.subtract(yesterdaysBalance).toDouble()

                        // NaN fails both tests and gets no arrow.
                        val arrow = when {
                            valueChangeValue > 0.0 -> "\u25b2"
                            valueChangeValue < 0.0 -> "\u25bc"
                            else -> ""
                        }

                        // The arrow shows the sign, so only the size is formatted.
                        valueChange = "$arrow ${abs(valueChangeValue).formatFinite(price)}"
                        valueChangePercent = if (priceChangePercentValue.isNaN()) "" else "(${abs(priceChangePercentValue).formatFinite(percent)})"
                        // A null holding IRR becomes NaN before formatting.
                        irr = (if (c.isNull(gainPercentHoldingIndex)) Double.NaN else c.getDouble(gainPercentHoldingIndex)).formatFinite(percent)

                        val gainColor = interest.compareTo(BigDecimal.ZERO)
                        // An unknown change counts as neutral (0).
                        val changeColor = if (valueChangeValue.isNaN()) 0 else valueChangeValue.compareTo(0.0)

                        // Units are formatted with the number format, not the currency one.
                        items.add(GeneralItem(sgbId, title!!, cost, value, gain, valueChange, valueChangePercent, irr, gainColor, changeColor, isDirty, qty.formatFinite(price)))
                    }
                }
            }

            // Header: aggregate row at index 0.
            val totalChange = currentValue.subtract(prevValue)
            // A zero previous total gives 0%. Otherwise divide(divisor, HALF_UP) keeps
            // totalChange's own scale, so at scale 4, 1234.5 / 60000 gives 0.0206.
            val totalChangePercent = if (prevValue.compareTo(BigDecimal.ZERO) == 0) BigDecimal.ZERO
                else totalChange.divide(prevValue, RoundingMode.HALF_UP)

            // Directions are the signs of the totals: -1, 0 or 1.
            val gainColor = gainValue.compareTo(BigDecimal.ZERO)
            val changeColor = totalChange.compareTo(BigDecimal.ZERO)

            // Summary amounts use the number format, while row amounts use the currency format.
            val headerCost = costValue.format(price)
            val headerValue = currentValue.format(price)
            val headerGain = gainValue.format(price)
            val headerValueChange = totalChange.abs().format(price)
            val headerValueChangePercent = totalChangePercent.abs().format(percent)
            // The portfolio IRR comes from a separate DAO call, not from the row IRRs.
            val headerIrrAggregate = sgb.getPortfolioIrr(portfolioId).formatFinite(percent)
            // Inserted last because the totals are only known after every row has been read; this
            // shifts every other row down by one.
            items.add(0, HeaderItem(headerCost, headerValue, headerGain, headerValueChange, headerValueChangePercent, headerIrrAggregate, gainColor, changeColor, totalUnits.formatFinite(price)))
            items
        }
    }

    // Saves only the loading flag.
    companion object {

        /**
         * save returns a Boolean and restore casts it back, so the saved value must be what save
         * produced.
         */
        val saver: Saver<SgbInvestmentsState, Any> = object : Saver<SgbInvestmentsState, Any> {

            override fun SaverScope.save(value: SgbInvestmentsState): Any {
                return value.loading
            }

            override fun restore(value: Any): SgbInvestmentsState {
                return SgbInvestmentsState(value as Boolean)
            }
        }
    }

    // Summary row pinned at index 0.
    data class HeaderItem(
        val cost: String,
        val value: String,
        val gain: String,
        val valueChange: String,
        val valueChangePercent: String,
        val irr: String,
        val gainDirection: Int,
        val changeDirection: Int,
        val units: String,
    ) : TypedValue {
        /**
         * The fixed id -100 and type 1 identify the summary row.
         */
        override val id = -100L
        override val type = 1
    }

    // Group header. id is -100 - (financialYear * 2), minus 1 when redeemed, in FY grouping, -100 - (sgbId * 2) otherwise.
    data class GroupHeaderItem(override val id: Long, val title: String, val subTitle: String) : TypedValue {
        /**
         * Type 2 marks group headers.
         */
        override val type = 2
    }

    // Active position row.
    data class GeneralItem(
        override val id: Long,
        val title: String,
        val cost: String,
        val value: String,
        val gain: String,
        val valueChange: String,
        val valueChangePercent: String,
        val irr: String,
        val gainDirection: Int,
        val changeDirection: Int,
        val outdated: Boolean,
        val units: String,
    ) : TypedValue {
        /**
         * Type 3 marks active position rows.
         */
        override val type = 3
    }

    // Fully redeemed position row.
    data class ArchivedFundItem(
        override val id: Long,
        val title: String,
        val cost: String,
        val gain: String,
        val irr: String,
        val gainDirection: Int
    ) : TypedValue {
        /**
         * Type 4 marks fully redeemed rows; they have no value or day-change fields.
         */
        override val type = 4
    }

    // Config row that ends the list when the loading flag is off and a fully redeemed entry is reached.
    data class ConfigItem(override val id: Long = -99L) : TypedValue {
        /**
         * Type 5 with default id -99.
         */
        override val type = 5
    }
}
