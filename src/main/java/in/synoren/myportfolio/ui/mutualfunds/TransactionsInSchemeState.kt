/*
 * Builds the display list for a portfolio's transactions in one mutual fund scheme, grouped under
 * financial-year headers. loadList first reads the scheme's latest NAV and NAV date. It then walks
 * the transaction rows on the IO dispatcher in the order the cursor returns them, keeping a
 * running unit balance and turning each row into a typed item of formatted strings. Rows are
 * buffered per financial year behind a GroupItem header, and each buffer is flushed to the front
 * or back of the result depending on newestFirst. The finished list is published through Compose
 * state in transactions, which only loadList can replace.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.ui.common.TypedValue
import app.format.currencyFormat
import app.format.formatShortDate
import app.format.getFinancialYear
import app.format.numberFormat
import app.format.percentFormat
import app.format.formatBigDecimalOrDash
import app.format.formatCappedOrDash
import app.format.formatFiniteOrDash
import app.format.getDate
import app.format.getNullableDate
import app.format.roundHalfUp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.Days
import org.joda.time.LocalDate
import app.portfolio.TransactionDao
import app.portfolio.getDatabase
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

class TransactionsInSchemeState {
    /**
     * The type filter only decides which items are emitted; every row still updates balanceUnits,
     * so a Redemption-only view shows balances that include investments and reinvestments. The
     * default for type is read from typeFilter when the call is made.
     */
    suspend fun loadList(
        context: Context, portfolioId: Long, schemeId: Long,
        type: TransactionType = typeFilter, newestFirst: Boolean = true
    ) {
        // The assignment runs after withContext returns, so Compose state changes on the caller's
        // context rather than on the IO thread.
        transactions = withContext(Dispatchers.IO) {
            var schemeNavDate: LocalDate? = null
            var schemeNav = 0.0
            // The NAV date may be null; in that case every return percentage below becomes NaN.
            context.getDatabase().mutualFunds.getSchemeNavCursor(schemeId).use {
                it.moveToFirst()
                schemeNavDate = it.getNullableDate(it.getColumnIndexOrThrow("sc_nav_date"))
                schemeNav = it.getDouble(it.getColumnIndexOrThrow("sc_nav"))
            }
            // The formatters are created once per load and shared by every row.
            val amountFormat: NumberFormat = currencyFormat(fractionDigits = 0)
            val unitsFormat: NumberFormat = numberFormat(minFractionDigits = 3, maxFractionDigits = 4)
            val navFormat: NumberFormat = numberFormat(fractionDigits = 4)
            val percentFormat: NumberFormat = percentFormat()
            context.getDatabase().mutualFunds.getTransactions(portfolioId, schemeId, false).use { cursor ->
                if (cursor.count == 0)
                    // An empty cursor gives an empty list with no year header.
                    return@use ArrayList<TypedValue>()
                val trxLists = ArrayList<TypedValue>()
                val fyLists = ArrayList<TypedValue>()
                // The balance is kept in BigDecimal, and each row's units are rounded to 4 places
                // before adding, so long runs of additions and subtractions do not pick up binary
                // floating-point drift.
                var balanceUnits = BigDecimal.ZERO
                // -1 is a starting sentinel; cursor.isFirst also forces a header on the first row
                // regardless of its year.
                var lastFy = -1
                val columnIds = cursor.getColumnIndexOrThrow("tr_id")
                val columnTypes = cursor.getColumnIndexOrThrow("tr_type")
                val columnDates = cursor.getColumnIndexOrThrow("tr_date")
                val columnAmounts = cursor.getColumnIndexOrThrow("tr_amount")
                val columnUnits = cursor.getColumnIndexOrThrow("tr_units")
                val columnNavs = cursor.getColumnIndexOrThrow("tr_nav")
                val columnNetGains = cursor.getColumnIndexOrThrow("tr_net_gain")
                val columnNetGainRatios = cursor.getColumnIndexOrThrow("tr_net_gain_ratio")
                val columnUnitsRedeemed = cursor.getColumnIndexOrThrow("tr_v_units_redeemed")
                val columnSipIds = cursor.getColumnIndexOrThrow("tr_sip_id")
                val columnSwpIds = cursor.getColumnIndexOrThrow("tr_swp_id")
                val columnStatuses = cursor.getColumnIndexOrThrow("tr_status")
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(columnIds)
                    val transactionType =
                        TransactionDao.TransactionType.fromCode(cursor.getInt(columnTypes))
                    val date = cursor.getDate(columnDates)
                    var fy = date.getFinancialYear()
                    val amount = cursor.getDouble(columnAmounts)
                    val nav = cursor.getDouble(columnNavs)
                    val units = cursor.getDouble(columnUnits)
                    val sipId =
                        if (cursor.isNull(columnSipIds)) -1L else cursor.getLong(columnSipIds)
                    val swpId =
                        if (cursor.isNull(columnSwpIds)) -1L else cursor.getLong(columnSwpIds)
                    val status = cursor.getInt(columnStatuses)
                    val netGain = cursor.getDouble(columnNetGains)
                    val netGainRatio = cursor.getDouble(columnNetGainRatios)
                    // A change of year starts a new buffer. The old buffer is flushed only if it
                    // holds more than its header, so a year whose rows were all filtered out gets
                    // no header. With newestFirst, each flushed year goes to index 0, so later
                    // years end up above earlier ones.
                    if (cursor.isFirst || fy != lastFy) {
                        if (fyLists.size > 1) {
                            if (newestFirst) {
                                trxLists.addAll(0, fyLists)
                            } else {
                                trxLists.addAll(fyLists)
                            }
                        }
                        fyLists.clear()
                        // The header id is the negated id of the year's first row, which keeps it
                        // distinct from that row's own id. For example, fy 2023 gives "FY
                        // 2023-24", and fy 2099 gives "FY 2099-00" because of the modulo.
                        fyLists.add(GroupItem(-id, String.format(Locale.US, "FY %d-%02d", fy, (fy+1)%100)))
                    } else {
                        fy = lastFy
                    }
                    val item = when (transactionType) {
                        TransactionDao.TransactionType.Investment -> {
                            balanceUnits = balanceUnits.add(units.roundHalfUp(4))
                            // Annualised return when held for a year or more, simple return otherwise
                            val deltaPercent = if (schemeNavDate != null && nav != 0.0) {
                                // Example over 730 days from NAV 10 to a current NAV of 12.1 gives
                                // 1.21^(365/730) - 1 = 0.10. Over 200 days from NAV 10 to 11, the
                                // simple return is also 0.10. If the transaction date is after the
                                // NAV date, days is negative and the simple branch is used.
                                val days = Days.daysBetween(date, schemeNavDate).days
                                if (days >= 365)
                                    (Math.pow(schemeNav / nav, 365.0 / days) - 1)
                                else
                                    (schemeNav - nav) / nav
                            }
                            else
                                Double.NaN
                            // Bit 0 of the status column marks the SIP flag, and the other bits
                            // are ignored here.
                            val hasSip = (status and 1) == 1
                            // The current value is computed from the units still held in this lot,
                            // after subtracting redeemed units, at the latest NAV. A value of 1 or
                            // less, for example a fully redeemed lot at 0, is shown as an en dash.
                            val value = (units - cursor.getDouble(columnUnitsRedeemed)) * schemeNav
                            if (type == TransactionType.All || type == TransactionType.Investment)
                                InvestmentItem(
                                    id, date.formatShortDate(),
                                    formatFiniteOrDash(amount, amountFormat),
                                    formatFiniteOrDash(nav, navFormat),
                                    formatFiniteOrDash(units, unitsFormat),
                                    formatBigDecimalOrDash(balanceUnits, unitsFormat),
                                    sipId, hasSip,
                                    formatFiniteOrDash(deltaPercent, percentFormat),
                                    if (value > 1) formatFiniteOrDash(value, amountFormat) else ("\u2013")
                                ) else null
                        }
                        TransactionDao.TransactionType.Redemption -> {
                            // A redemption lowers the running balance by its rounded units,
                            // mirroring the additions.
                            balanceUnits = balanceUnits.subtract(units.roundHalfUp(4))
                            if (type == TransactionType.All || type == TransactionType.Redemption)
                                RedemptionItem(
                                    id, date.formatShortDate(),
                                    formatFiniteOrDash(amount, amountFormat),
                                    formatFiniteOrDash(nav, navFormat),
                                    formatFiniteOrDash(units, unitsFormat),
                                    formatBigDecimalOrDash(balanceUnits, unitsFormat),
                                    swpId,
                                    formatFiniteOrDash(netGain, amountFormat),
                                    formatCappedOrDash(netGainRatio, percentFormat)
                                ) else null
                        }
                        TransactionDao.TransactionType.DividendReinvestment -> {
                            balanceUnits = balanceUnits.add(units.roundHalfUp(4))
                            // Uses the same annualised-or-simple return rule as investments,
                            // measured from the reinvestment NAV.
                            val deltaPercent =
                                if (schemeNavDate != null) {
                                    val days = Days.daysBetween(date, schemeNavDate).days
                                    if (days >= 365) (Math.pow(
                                        schemeNav / nav,
                                        365.0 / days
                                    ) - 1)
                                    else (schemeNav - nav) / nav
                                }
                                else
                                    Double.NaN
                            // Both dividend kinds appear under the single IDCW filter.
                            if (type == TransactionType.All || type == TransactionType.IDCW)
                                DividendReinvestmentItem(
                                    id, date.formatShortDate(),
                                    formatFiniteOrDash(units, unitsFormat),
                                    formatBigDecimalOrDash(balanceUnits, unitsFormat),
                                    formatFiniteOrDash(nav, navFormat),
                                    formatFiniteOrDash(deltaPercent, percentFormat)
                                ) else null
                        }
                        // A payout adds no units, so the running balance is left unchanged.
                        TransactionDao.TransactionType.DividendPayout -> {
                            if (type == TransactionType.All || type == TransactionType.IDCW)
                                DividendPayoutItem(
                                    id, date.formatShortDate(),
                                    formatFiniteOrDash(amount, amountFormat)
                                ) else null
                        }
                    }
                    // With newestFirst, items are inserted at index 1, right after the header,
                    // which reverses their order within the year. Otherwise they are appended.
                    if (item != null)
                        if (newestFirst)
                            fyLists.add(1, item)
                        else
                            fyLists.add(item)
                    lastFy = fy
                }
                // The loop only flushes when a new year begins, so the last year's buffer is
                // flushed here under the same more-than-a-header rule.
                if (fyLists.size > 1) {
                    if (newestFirst) {
                        trxLists.addAll(0, fyLists)
                    } else {
                        trxLists.addAll(fyLists)
                    }
                }
                trxLists
            }
        }
    }

    /**
     * Observable filter that supplies loadList's default type.
     */
    var typeFilter:TransactionType by mutableStateOf(TransactionType.All)
    /**
     * Replaced only by loadList, so observers see one whole new list per load.
     */
    var transactions: List<TypedValue> by mutableStateOf(emptyList())
        private set

    /**
     * Investment row, formatted entirely as display strings. sipId is -1 when the row has no SIP.
     */
    data class InvestmentItem(
        override val id: Long,
        val date: String,
        val amount: String,
        val nav: String,
        val units: String,
        val balanceUnits: String,
        val sipId: Long,
        val sipStatus: Boolean,
        val deltaPercent: String,
        val value: String,
    ) : TypedValue {
        /**
         * The type codes 0 to 4 tell the list which row layout to use, with 0 for the year header.
         */
        override val type = 1
    }

    /**
     * Redemption row. swpId is -1 when the row has no SWP, and the net gain ratio is formatted
     * with formatCappedOrDash.
     */
    data class RedemptionItem(
        override val id: Long,
        val date: String,
        val amount: String,
        val nav: String,
        val units: String,
        val balanceUnits: String,
        val swpId: Long,
        val netGain: String,
        val netGainPercent: String,
    ) : TypedValue {
        override val type = 2
    }

    /**
     * Reinvestment row, with no amount, showing units, balance, NAV and return.
     */
    data class DividendReinvestmentItem(
        override val id: Long,
        val date: String,
        val units: String,
        val balanceUnits: String,
        val nav: String,
        val deltaPercent: String,
    ) : TypedValue {
        override val type = 3
    }

    /**
     * Payout row, which carries only the date and cash amount.
     */
    data class DividendPayoutItem(
        override val id: Long,
        val date: String,
        val amount: String,
    ) : TypedValue {
        override val type = 4
    }

    /**
     * Financial-year header inserted at the start of each year's buffer.
     */
    data class GroupItem (
        override val id: Long,
        val title: String,
    ) : TypedValue {
        override val type = 0
    }

    /**
     * IDCW matches both DividendReinvestment and DividendPayout rows, and All matches every row
     * type.
     */
    enum class TransactionType { All, Investment, Redemption, IDCW }
}
