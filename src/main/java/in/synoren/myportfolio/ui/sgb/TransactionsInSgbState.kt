/*
 * Keeps the state for a filterable list of one holding's purchase, sale and interest transactions,
 * grouped by financial year. loadList reads the latest price and the transaction rows on the IO
 * dispatcher and walks the rows in cursor order. As it goes it keeps a running unit balance and
 * puts each row into the group for its financial year, with a GroupItem header first. It then
 * publishes the finished list through setItems. setFilter only stores the choice, which loadList
 * uses as its default filter, so the caller must call loadList again to apply it.
 */
package `in`.synoren.myportfolio.ui.sgb

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import app.format.getFinancialYear
import app.format.getDate
import app.format.getDouble
import app.format.getNullableDate
import app.format.roundHalfUp
import app.portfolio.SgbTransactionDao.SgbTransactionType
import app.portfolio.getDatabase
import app.ui.common.TypedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.Days
import org.joda.time.LocalDate
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.pow

class TransactionsInSgbState {
    enum class ItemFilter {
        All, Purchase, Sale, Interest
    }


    /**
     * Header row for one financial year. Its id is the negated id of the first transaction in that
     * year.
     */
    data class GroupItem(
        override val id: Long,
        val title: String
    ): TypedValue {
        /**
         * The type codes tell the four item kinds apart: header 0, purchase 1, sale 2, interest 3.
         */
        override val type = 0
    }


    /**
     * deltaPercent is a fraction, so 0.2 means 20 percent, or NaN when no price date exists. value
     * is the worth, at the latest price, of the units still held from this purchase.
     */
    data class PurchaseItem(
        override val id: Long,
        val date: LocalDate,
        val amount: Double,
        val price: Double,
        val units: Double,
        val balanceUnits: Double,
        val deltaPercent: Double,
        val value: Double
    ): TypedValue {
        override val type = 1
    }


    /**
     * netGain and netGainPercent are copied as stored in the row, not computed here.
     */
    data class SaleItem(
        override val id: Long,
        val date: LocalDate,
        val amount: Double,
        val price: Double,
        val units: Double,
        val balanceUnits: Double,
        val netGain: Double,
        val netGainPercent: Double
    ): TypedValue {
        override val type = 2
    }


    data class InterestItem(
        override val id: Long,
        val date: LocalDate,
        val amount: Double
    ): TypedValue {
        override val type = 3
    }

    
    private val filterState = mutableStateOf(ItemFilter.All)
    val filter: ItemFilter get() = filterState.value

    private val itemsState = mutableStateOf(emptyList<TypedValue>())
    val items: List<TypedValue> get() = itemsState.value

    
    private fun setItems(list: List<TypedValue>) {
        itemsState.value = list
    }

    
    /**
     * Only changes state; the list is rebuilt only when loadList runs again.
     */
    fun setFilter(filter: ItemFilter) {
        this.filterState.value = filter
    }

    
    suspend fun loadList(
        context: Context,
        portfolioId: Long,
        sgbId: Long,
        filter: ItemFilter = this.filter,
        newestFirst: Boolean = true
    ) {
        val list = withContext(Dispatchers.IO) {
            var sgbPriceDate: LocalDate? = null
            var sgbPrice = 0.0
            // A null price date makes every purchase delta NaN further down.
            context.getDatabase().sgb.sgbPriceCursor(sgbId).use {
                it.moveToFirst()
                sgbPriceDate = it.getNullableDate("sgb_price_date")
                sgbPrice = it.getDouble("sgb_price")
            }

            val list = ArrayList<TypedValue>()

            context.getDatabase().sgb.sgbTransactionCursor(portfolioId, sgbId, false).use { cursor ->
                if (cursor.count == 0)
                    // With no rows, the published list is empty.
                    return@use

                val idIndex = cursor.getColumnIndexOrThrow("tgb_id")
                val typeIndex = cursor.getColumnIndexOrThrow("tgb_type")
                val dateIndex = cursor.getColumnIndexOrThrow("tgb_date")
                val amountIndex = cursor.getColumnIndexOrThrow("tgb_amount")
                val unitsIndex = cursor.getColumnIndexOrThrow("tgb_units")
                val priceIndex = cursor.getColumnIndexOrThrow("tgb_price")
                val netGainIndex = cursor.getColumnIndexOrThrow("tgb_net_gain")
                val netGainRatioIndex = cursor.getColumnIndexOrThrow("tgb_net_gain_ratio")
                val unitsSoldIndex = cursor.getColumnIndexOrThrow("tgb_v_units_sold")

                val itemsForGroup = ArrayList<TypedValue>()
                // BigDecimal, fed with units rounded to 4 places, keeps the running balance free
                // of floating-point drift across many rows.
                var balanceUnits = BigDecimal.ZERO
                var currentFy = -1
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idIndex)
                    val type = SgbTransactionType.fromCode(cursor.getInt(typeIndex))
                    val date = cursor.getDate(dateIndex)
                    val financialYear = date.getFinancialYear()
                    val amount = cursor.getDouble(amountIndex)
                    val price = cursor.getDouble(priceIndex)
                    val units = cursor.getDouble(unitsIndex)
                    val netGain = cursor.getDouble(netGainIndex)
                    val netGainRatio = cursor.getDouble(netGainRatioIndex)

                    // The isFirst check starts the first group even though currentFy begins at -1.
                    if (cursor.isFirst || financialYear != currentFy) {
                        // A group holding only its header is dropped
                        if (itemsForGroup.size > 1) {
                            if (newestFirst) {
                                list.addAll(0, itemsForGroup)
                            }
                            else {
                                list.addAll(itemsForGroup)
                            }
                        }
                        itemsForGroup.clear()
                        // For financialYear 2023 the title is "FY 2023-24"; for 1999 it is "FY
                        // 1999-00".
                        itemsForGroup.add(GroupItem(-id, String.format(Locale.US, "FY %d-%02d", financialYear, (financialYear + 1) % 100)))
                        currentFy = financialYear
                    }

                    val item = when (type) {
                        SgbTransactionType.Purchase -> {
                            // The balance counts every purchase and sale, even those the filter
                            // hides, so balances shown under any filter match the full history.
                            balanceUnits = balanceUnits.add(units.roundHalfUp(4))

                            val delta = sgbPriceDate?.let {
                                val days = Days.daysBetween(date, it).days
                                // Holdings of a year or more get an annualised return, shorter
                                // ones a simple return. With price 5000 and latest price 6000 held
                                // 730 days: 1.2^0.5 - 1 ≈ 0.095. Held 100 days: (6000 - 5000) /
                                // 5000 = 0.2. A negative day count also takes the simple branch.
                                if (days >= 365) {
                                    (sgbPrice / price).pow(365.0 / days) - 1
                                }
                                else {
                                    (sgbPrice - price) / price
                                }
                            } ?: Double.NaN
                            // Subtracting the units already sold from this purchase leaves only
                            // the part still held.
                            val value = (units - cursor.getDouble(unitsSoldIndex)) * sgbPrice

                            if (filter == ItemFilter.All || filter == ItemFilter.Purchase)
                                PurchaseItem(id, date, amount, price, units, balanceUnits.toDouble(), delta, value)
                            else
                                null
                        }
                        SgbTransactionType.Sale -> {
                            balanceUnits = balanceUnits.subtract(units.roundHalfUp(4))

                            if (filter == ItemFilter.All || filter == ItemFilter.Sale)
                                SaleItem(id, date, amount, price, units, balanceUnits.toDouble(), netGain, netGainRatio)
                            else
                                null
                        }
                        SgbTransactionType.Interest -> {
                            if (filter == ItemFilter.All || filter == ItemFilter.Interest)
                                InterestItem(id, date, amount)
                            else
                                null
                        }
                    }

                    // A null item means the filter excluded this row, but it has still moved the
                    // balance.
                    if (item != null) {
                        // Index 0 holds the group header
                        if (newestFirst)
                            // Inserting right after the header reverses the rows within the group;
                            // prepending whole groups reverses the years.
                            itemsForGroup.add(1, item)
                        else
                            itemsForGroup.add(item)
                    }
                }

                // The last group never meets a year change, so it is added here after the loop.
                if (itemsForGroup.size > 1)
                    if (newestFirst)
                        list.addAll(0, itemsForGroup)
                    else
                        list.addAll(itemsForGroup)
            }
            list
        }
        // Runs back on the caller's context, after the IO work, to update the observed state.
        setItems(list)
    }
}
