/*
 * Builds the rows of one stock's transaction list for a portfolio, grouped under financial-year
 * headers, and publishes them as observable Compose state. loadList reads the stock's latest price
 * once, then walks the transactions in cursor order while keeping a running unit balance and
 * pricing each purchase and bonus against that latest price. Rows pass through the filter and are
 * collected per year. Each year group is moved into the result once the next year starts, and any
 * group with no rows is dropped. The result replaces transactions in one assignment, and each row
 * class carries its own type code.
 */
package `in`.synoren.myportfolio.ui.stocks

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.format.getFinancialYear
import app.portfolio.getDatabase
import app.format.getDate
import app.format.getNullableDate
import app.format.roundHalfUp
import app.portfolio.StockTransactionDao.TransactionType
import app.ui.common.TypedValue
import java.math.BigDecimal
import java.util.Locale
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.Days
import org.joda.time.LocalDate

class TransactionsInStockState {

    /**
     * Only read by loadList as its default argument, so setting it alone does not rebuild the
     * list.
     */
    var filter by mutableStateOf(TransactionFilter.All)

    /**
     * Only loadList sets this, and it always assigns a new list, so observers see each reload as
     * one change.
     */
    var transactions by mutableStateOf<List<TypedValue>>(listOf())
        private set

    /**
     * The database work runs on the IO dispatcher, and the assignment to transactions happens
     * after withContext returns. The default filter is read when the call is made.
     */
    suspend fun loadList(
        context: Context,
        poId: Long,
        stockId: Long,
        filter: TransactionFilter = this.filter,
        newestFirst: Boolean = true
    ) {
        transactions = withContext(Dispatchers.IO) {

            var stockPriceDate: LocalDate? = null
            var stockPrice = 0.0
            // This one price row serves every purchase and bonus below. A null price date makes
            // their gain NaN.
            context.getDatabase().stocks.getStockPriceRow(stockId).use {
                it.moveToFirst()
                stockPriceDate = it.getNullableDate(it.getColumnIndexOrThrow("st_price_date"))
                stockPrice = it.getDouble(it.getColumnIndexOrThrow("st_price"))
            }

            val list = mutableListOf<TypedValue>()

            // The running balance follows the cursor's order, so each row's balance covers the
            // rows read before it.
            context.getDatabase().stocks.getTransactionsSorted(poId, stockId, false).use {
                // A stock with no transactions leaves list empty.
                if(it.count == 0)
                    return@use

                val idIndex = it.getColumnIndexOrThrow("ts_id")
                val typeIndex = it.getColumnIndexOrThrow("ts_type")
                val dateIndex = it.getColumnIndexOrThrow("ts_date")
                val amountIndex = it.getColumnIndexOrThrow("ts_amount")
                val unitsIndex = it.getColumnIndexOrThrow("ts_units")
                val priceIndex = it.getColumnIndexOrThrow("ts_price")
                val netGainIndex = it.getColumnIndexOrThrow("ts_net_gain")
                val netGainRatioIndex = it.getColumnIndexOrThrow("ts_net_gain_ratio")
                val unitsSoldIndex = it.getColumnIndexOrThrow("ts_v_units_sold")

                val transactions = mutableListOf<TypedValue>()
                // Units are rounded to 4 places and summed as BigDecimal so repeated additions do
                // not pick up double rounding error. The sum is converted to double only when an
                // item is built.
                var balance = BigDecimal.ZERO
                var currentYear = -1

                while(it.moveToNext()) {
                    val id = it.getLong(idIndex)
                    val type = TransactionType.fromCode(it.getInt(typeIndex))
                    val date = it.getDate(dateIndex)
                    val year = date.getFinancialYear()
                    val amount = it.getDouble(amountIndex)
                    val price = it.getDouble(priceIndex)
                    val units = it.getDouble(unitsIndex)
                    val netGain = it.getDouble(netGainIndex)
                    val netGainRatio = it.getDouble(netGainRatioIndex)

                    // A new year flushes the previous group first. For example, with FY 2020 rows
                    // followed by FY 2021 rows and newestFirst set, the 2020 group is placed at
                    // the front, and 2021 later goes in front of it.
                    if(it.isFirst || year != currentYear) {
                        // A year's group is only kept when it holds items besides its header
                        if(transactions.size > 1) {
                            if(newestFirst)
                                list.addAll(0, transactions)
                            else
                                list.addAll(transactions)
                        }
                        transactions.clear()

                        // FY 2020-21
                        val title = String.format(Locale.US, "FY %d-%02d", year, (year + 1) % 100)
                        // The header takes the negated id of its group's first row, which keeps it
                        // apart from the ids of the positive rows.
                        transactions.add(GroupItem(-id, title))
                        currentYear = year
                    }

                    // The balance changes whatever the filter is, so hidden rows still count
                    // toward the balance shown on visible rows.
                    val t: TypedValue? = when (type) {
                        TransactionType.Purchase -> {
                            balance = balance.add(units.roundHalfUp(4))
                            // Annualized return when held for at least a year, else the simple return
                            val annualGain =
                                stockPriceDate?.let { pd ->
                                    Days.daysBetween(date, pd).days.let { daysHeld ->
                                        if (daysHeld >= 365)
                                            (stockPrice / price).pow(365.0 / daysHeld) - 1
                                        else
                                            (stockPrice - price) / price
                                    }
                                } ?: Double.NaN
                            // Values only the units from this purchase that have not been sold,
                            // using the latest price.
                            val value = (units - it.getDouble(unitsSoldIndex)) * stockPrice
                            if (filter == TransactionFilter.All || filter == TransactionFilter.Purchase)
                                PurchaseItem(
                                    id, date, amount, price, units, balance.toDouble(), annualGain, value
                                )
                            else
                                null
                        }
                        TransactionType.Sale -> {
                            balance = balance.subtract(units.roundHalfUp(4))
                            if (filter == TransactionFilter.All || filter == TransactionFilter.Sale)
                                SaleItem(
                                    id, date, amount, price, units, balance.toDouble(), netGain, netGainRatio
                                )
                            else
                                null
                        }
                        TransactionType.Bonus -> {
                            balance = balance.add(units.roundHalfUp(4))
                            val annualGain =
                                stockPriceDate?.let { pd ->
                                    Days.daysBetween(date, pd).days.let { daysHeld ->
                                        if (daysHeld >= 365)
                                            (stockPrice / price).pow(365.0 / daysHeld) - 1
                                        else
                                            (stockPrice - price) / price
                                    }
                                } ?: Double.NaN
                            // Bonus rows appear under the Dividend filter as well as under All.
                            if (filter == TransactionFilter.All || filter == TransactionFilter.Dividend)
                                BonusItem(
                                    id, date, units, balance.toDouble(), price, annualGain
                                )
                            else
                                null
                        }
                        // Dividends leave the unit balance unchanged.
                        TransactionType.Dividend -> {
                            if (filter == TransactionFilter.All || filter == TransactionFilter.Dividend)
                                DividendItem(id, date, amount)
                            else
                                null
                        }
                    }

                    // With newestFirst set, each row goes in at index 1, just below the header, so
                    // later rows sit above earlier ones within a year.
                    if(t != null) {
                        if(newestFirst)
                            transactions.add(1, t)
                        else
                            transactions.add(t)
                    }
                }

                // The last year group is never closed inside the loop, so it is flushed here under
                // the same empty-group rule.
                if(transactions.size > 1) {
                    if(newestFirst)
                        list.addAll(0, transactions)
                    else
                        list.addAll(transactions)
                }
            }

            list
        }
    }

    /**
     * The type values 0 to 4 tell the row kinds apart. GroupItem is the year header whose title
     * was built above.
     */
    data class GroupItem(override val id: Long, val title: String): TypedValue {
                override val type = 0
    }

    /**
     * deltaPercent holds the gain as a ratio, where 0.10 means 10%, and it is NaN when there is no
     * price date. value is the market value of the unsold units.
     */
    data class PurchaseItem(override val id: Long, val date: LocalDate,
                       val amount: Double, val price: Double, val units: Double,
                       val balanceUnits: Double, val deltaPercent: Double,
                       val value: Double): TypedValue {
                override val type = 1
    }

    /**
     * netGain and netGainPercent are taken directly from the stored ts_net_gain and
     * ts_net_gain_ratio columns, with no calculation here.
     */
    data class SaleItem(override val id: Long, val date: LocalDate,
                   val amount: Double, val price: Double, val units: Double,
                   val balanceUnits: Double, val netGain: Double, val netGainPercent: Double): TypedValue {
                override val type = 2
    }

    /**
     * deltaPercent is computed the same way as for a purchase, using the bonus row's own price.
     */
    data class BonusItem(override val id: Long, val date: LocalDate,
                    val units: Double, val balanceUnits: Double, val price: Double,
                    val deltaPercent: Double): TypedValue {
                override val type = 3
    }

    data class DividendItem(override val id: Long, val date: LocalDate,
                       val amount: Double): TypedValue {
                override val type = 4
    }

    @Suppress("EnumEntryName")
    enum class TransactionFilter {
        All, Purchase, Sale, Dividend
    }

}
