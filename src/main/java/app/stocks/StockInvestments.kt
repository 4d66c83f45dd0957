/*
 * Turns one portfolio's stock holdings into a flat list of typed rows for a Compose list: a
 * summary header, optional group headers, one row per held or fully sold stock, and a settings
 * marker. refresh calls loadList, which reads a holdings cursor from the database on the IO
 * dispatcher. While walking the rows in order it compares each with the one before to decide where
 * group headers go, and it adds up totals from held stocks only. Once all rows are read, the
 * summary row is placed first. The finished list replaces items in one assignment, and only
 * includeOutdated survives through saver.
 */
package app.stocks

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.setValue
import app.format.currencyFormat
import app.format.getLastWorkingDay
import app.format.istZone
import app.format.numberFormat
import app.format.percentFormat
import app.format.formatBigDecimalOrDash
import app.format.formatCappedOrDash
import app.format.formatFiniteOrDash
import app.format.getBigDecimal
import app.format.getDateTime
import app.format.roundHalfUp
import app.format.stripLimited
import app.portfolio.getDatabase
import app.ui.common.CheckedItem
import app.ui.common.TypedValue
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalTime

class StockInvestments(includeOutdated: Boolean = false) {

    /**
     * Written only by loadList, which assigns a complete new list, so observers never see a list
     * that is partly built.
     */
    var items: List<TypedValue> by mutableStateOf(emptyList())
        private set

    var sortOrder by mutableStateOf(CheckedItem.empty())
    var includeOutdated by mutableStateOf(includeOutdated)

    suspend fun refresh(
        context: Context,
        portfolioId: Long,
        groupMode: Int,
        sortMode: Int,
        ascending: Boolean
    ) = loadList(context, portfolioId, includeOutdated, groupMode, sortMode, ascending)

    private suspend fun loadList(
        context: Context,
        portfolioId: Long,
        includeOutdated: Boolean,
        groupMode: Int,
        sortMode: Int,
        ascending: Boolean
    ) {
        // The list is built on the IO dispatcher, and items is assigned after withContext returns,
        // back on the caller's dispatcher.
        this.items = withContext(Dispatchers.IO) {
            val holdings = context.getDatabase()
                .stocks
                .getHoldingsSummary(portfolioId, groupMode, sortMode, ascending)

            val list = mutableListOf<TypedValue>()
            // use closes the cursor when the block ends or throws, and the getHoldingsIrr query
            // below runs while the cursor is still open.
            holdings.use { ds ->
                val colId = ds.getColumnIndexOrThrow("st_id")
                val colSymbol = ds.getColumnIndexOrThrow("st_symbol")
                val colName = ds.getColumnIndexOrThrow("st_name")
                val colSector = ds.getColumnIndexOrThrow("st_sector")
                val colIndustry = ds.getColumnIndexOrThrow("st_industry_sub_group")
                val colPriceDate = ds.getColumnIndexOrThrow("st_price_update_time")
                val colPriceCurrent = ds.getColumnIndexOrThrow("st_price")
                val colPricePrev = ds.getColumnIndexOrThrow("st_price_prev")
                val colUnitsHeld = ds.getColumnIndexOrThrow("ts_v_units_in_hand")
                val colUnitsCost = ds.getColumnIndexOrThrow("ts_v_units_in_hand_cost")
                val colTotalBought = ds.getColumnIndexOrThrow("ts_amount")
                val colTotalSold = ds.getColumnIndexOrThrow("ts_v_units_sold_value")
                val colDividends = ds.getColumnIndexOrThrow("ts_v_dividend")
                val colIrr = ds.getColumnIndexOrThrow("ir_st_irr_h")
                val colIrrO = ds.getColumnIndexOrThrow("ir_st_irr_o")
                // The close is taken as 16:00 in istZone on the last working day.
                val lastBusinessDayCloseTime =
                    getLastWorkingDay()
                        .toDateTime(LocalTime(16, 0), istZone)
                val formatMoney = currencyFormat(fractionDigits = 0)
                val formatUnits = numberFormat(fractionDigits = 0)
                val formatPercent = percentFormat()
                var totalCost = BigDecimal.ZERO
                var totalValue = BigDecimal.ZERO
                var totalValuePrev = BigDecimal.ZERO
                var totalGain = BigDecimal.ZERO
                var previousSector = ""
                var previousIndustry = ""
                var previousIsArchived = false
                while (ds.moveToNext()) {
                    val id = ds.getLong(colId)
                    ds.getString(colSymbol)
                    val name = ds.getString(colName)
                    val title = name.stripLimited()
                    val vUnits = ds.getDouble(colUnitsHeld)
                    val vCost = ds.getBigDecimal(colUnitsCost, 4)
                    // A stock counts as fully sold when zero or fewer units are held, and the row
                    // then takes the archived branch below.
                    val isArchived = vUnits <= 0
                    // Blank values fall back to "Other", so a group title is never empty and the
                    // first row always differs from the initial previousSector and
                    // previousIndustry.
                    val sector = ds.getString(colSector).ifEmpty { "Other" }
                    val industry = ds.getString(colIndustry).ifEmpty { "Other" }
                    // When outdated stocks are hidden, the first archived row adds a ConfigItem
                    // and ends the loop, so no later rows are read. Held rows and totals are
                    // complete only if held rows come before archived ones in the cursor. When
                    // includeOutdated is true, no ConfigItem is added.
                    if (!includeOutdated && isArchived) {
                        list.add(ConfigItem())
                        break
                    }
                    // Group headers use negative keys derived from the stock id
                    val groupKey: Long = -100L - id
                    // Mode 2 groups by sector and mode 1 by industry, and any other mode only
                    // separates held from fully sold. A header is added whenever the group key or
                    // the archived state changes from the previous row.
                    when (groupMode) {
                        2 -> {
                            if (sector != previousSector || isArchived != previousIsArchived) {
                                list.add(
                                    GroupHeaderItem(
                                        groupKey,
                                        sector,
                                        if (isArchived) "[Fully sold]" else ""
                                    )
                                )
                            }
                        }
                        1 -> {
                            if (industry != previousIndustry || isArchived != previousIsArchived) {
                                list.add(
                                    GroupHeaderItem(
                                        groupKey,
                                        industry,
                                        if (isArchived) "[Fully sold]" else ""
                                    )
                                )
                            }
                        }
                        else -> {
                            // Held rows start with previousIsArchived false, so in this mode no
                            // header comes before them, and a "Fully sold" header appears once at
                            // the first archived row.
                            if (isArchived != previousIsArchived) {
                                list.add(
                                    GroupHeaderItem(
                                        groupKey,
                                        if (isArchived) "Fully sold" else "",
                                        ""
                                    )
                                )
                            }
                        }
                    }
                    // Fully sold rows show amount bought and realised gain, and they are left out
                    // of the portfolio totals.
                    if (isArchived) {
                        val totalBought = ds.getDouble(colTotalBought)
                        val totalSold = ds.getDouble(colTotalSold)
                        // Realised gain is dividends plus sale proceeds minus amount bought. For
                        // example, 50 + 1200 - 1000 = 250.
                        val rGain = ds.getDouble(colDividends) + totalSold - totalBought
                        // A NULL IRR becomes NaN, which is passed to formatCappedOrDash.
                        val rIrr = if (ds.isNull(colIrrO)) Double.NaN else ds.getDouble(colIrrO)
                        val gainDirection = rGain.compareTo(0.0)
                        list.add(
                            ArchivedFundItem(
                                id,
                                title,
                                totalBought.formatFiniteOrDash(formatMoney),
                                rGain.formatFiniteOrDash(formatMoney),
                                rIrr.formatCappedOrDash(formatPercent),
                                gainDirection
                            )
                        )
                    } else {
                        val lastCloseTime = ds.getDateTime(colPriceDate)
                        val vPrice = ds.getDouble(colPriceCurrent)
                        val vPricePrev = ds.getDouble(colPricePrev)
                        // Current and previous market values are price times units, rounded to 4
                        // places. For example, 10 units at 250.5 and at 245 give 2505 and 2450, a
                        // change of 55 and a ratio of about 0.0224.
                        val bd = (vPrice * vUnits).roundHalfUp(4)
                        val rBdPrev = (vPricePrev * vUnits).roundHalfUp(4)
                        val rCost = vCost
                        val rGain = bd - rCost
                        val vChange = (bd - rBdPrev).toDouble()
                        val gainDirection = rGain.compareTo(BigDecimal.ZERO)
                        val changeDirection = vChange.compareTo(0.0)
                        // One label marks a rise and another a fall; an unchanged value gets an
                        // empty label.
                        val arrowLabel =
                            if (changeDirection > 0) "\u25b2" else if (changeDirection < 0) "\u25bc" else ""
                        // This is Double division, so a previous value of zero gives Infinity or
                        // NaN, and that case is turned into an empty string when the row is built.
                        val vChangePercent =
                            vChange / rBdPrev.toDouble()

                        // Maintain running totals for the summary header row
                        totalCost += rCost
                        // Totals are BigDecimal, so adding many rows gives no floating-point
                        // drift. Only the per-row values were rounded to 4 places.
                        totalValue += bd
                        totalValuePrev += rBdPrev
                        totalGain += rGain
                        val rIrr = if (ds.isNull(colIrr)) Double.NaN else ds.getDouble(colIrr)
                        list.add(
                            GeneralItem(
                                id,
                                title,
                                rCost.formatBigDecimalOrDash(formatMoney),
                                bd.formatBigDecimalOrDash(formatMoney),
                                rGain.formatBigDecimalOrDash(formatMoney),
                                "$arrowLabel ${abs(vChange).formatFiniteOrDash(formatUnits)}",
                                if (vChangePercent.isInfinite() || vChangePercent.isNaN()) "" else
                                    "(${abs(vChangePercent).formatFiniteOrDash(formatPercent)})",
                                rIrr.formatCappedOrDash(formatPercent),
                                gainDirection,
                                changeDirection,
                                lastCloseTime == null || lastCloseTime.isBefore(lastBusinessDayCloseTime)
                            )
                        )
                    }
                    // These are updated after the row is added, so the next row's header check
                    // compares against this row.
                    previousIsArchived = isArchived
                    previousIndustry = industry
                    previousSector = sector
                }

                // Build the summary header row with portfolio aggregate totals
                val totalChange = totalValue - totalValuePrev
                // The zero check avoids the ArithmeticException that BigDecimal.divide throws for
                // a zero divisor. divide(divisor, RoundingMode) keeps totalChange's scale, so the
                // ratio is rounded to that many decimal places.
                val totalChangePercent =
                    if (totalValuePrev.compareTo(BigDecimal.ZERO) == 0) BigDecimal.ZERO
                    else totalChange
                        .divide(totalValuePrev, RoundingMode.HALF_UP)

                val indexIRR = context.getDatabase()
                    .stocks.getHoldingsIrr(portfolioId)
                // The summary row goes in at index 0 after the loop, because the totals are only
                // known once every row has been read.
                list.add(
                    0, HeaderItem(
                        totalCost.formatBigDecimalOrDash(formatUnits),
                        totalValue.formatBigDecimalOrDash(formatUnits),
                        totalGain.formatBigDecimalOrDash(formatUnits),
                        totalChange.abs().formatBigDecimalOrDash(formatUnits),
                        totalChangePercent.abs().formatBigDecimalOrDash(formatPercent),
                        indexIRR.formatCappedOrDash(formatPercent),
                        totalGain.compareTo(BigDecimal.ZERO),
                        totalChange.compareTo(BigDecimal.ZERO)
                    )
                )
            }
            list
        }
    }

    /**
     * Fixed id -99 and type 5. It is added at most once, and only when outdated stocks are hidden.
     */
    data class ConfigItem(override val id: Long = -99L) : TypedValue {
        override val type: Int = 5
    }

    /**
     * Portfolio summary row with the fixed id -100 and type 1. Every amount arrives already
     * formatted as text.
     */
    data class HeaderItem(
        val cost: String,
        val value: String,
        val gain: String,
        val valueChange: String,
        val valueChangePercent: String,
        val irr: String,
        val gainDirection: Int,
        val changeDirection: Int,
    ) : TypedValue {
        override val id: Long = -100L
        override val type: Int = 1
    }

    /**
     * Type 2 header for a sector, an industry or the fully sold section. Its id is the negative
     * key taken from the first stock in the group.
     */
    data class GroupHeaderItem(
        override val id: Long,
        val title: String,
        val subTitle: String,
    ) : TypedValue {
        override val type: Int = 2
    }

    /**
     * Type 3 row for a stock still held. Its id is the stock id, and outdated marks a price older
     * than the last working day's close.
     */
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
        val outdated: Boolean
    ) : TypedValue {
        override val type: Int = 3
    }

    /**
     * Type 4 row for a fully sold stock. Its cost field holds the amount bought and its gain holds
     * the realised gain.
     */
    data class ArchivedFundItem(
        override val id: Long,
        val title: String,
        val cost: String,
        val gain: String,
        val irr: String,
        val gainDirection: Int
    ) : TypedValue {
        override val type: Int = 4
    }

    companion object {
        /**
         * Only includeOutdated is saved. After a restore, items and sortOrder are back to empty
         * until refresh runs again.
         */
        val saver: Saver<StockInvestments, Any> = object : Saver<StockInvestments, Any> {
            override fun SaverScope.save(value: StockInvestments): Any = value.includeOutdated
            // The cast assumes the saved value is the Boolean written by save.
            override fun restore(value: Any) = StockInvestments(value as Boolean)
        }
    }
}
