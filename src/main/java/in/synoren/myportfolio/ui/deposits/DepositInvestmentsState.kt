/*
 * Holds the Compose state behind a deposits list: a flag that decides whether matured deposits are
 * listed, and the rows built from the database. reload reads the portfolio's deposits on the IO
 * dispatcher through a sorted cursor. It turns each row into group headers and active or matured
 * items, then puts a summary row with totals and the portfolio IRR in front. Headers are added
 * only when a row's group differs from the previous row's, and the hidden-matured mode stops at
 * the first matured row, so the loop is written for a cursor that yields rows already grouped this
 * way. The saver keeps only the flag; items are rebuilt by the next reload.
 */
package `in`.synoren.myportfolio.ui.deposits

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import app.finance.DoubleRateLookup as FrsbRates2020
import app.format.currencyFormat
import app.format.isOnOrBefore
import app.format.numberFormat
import app.format.percentFormat
import app.format.shortDateFormatter
import app.format.today
import app.format.formatFiniteOrDash
import app.format.getDate
import app.format.joinWithSeparator
import app.portfolio.DepositTable
import app.portfolio.getDatabase
import app.resources.Strings
import app.ui.common.TypedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

class DepositInvestmentsState(initialCumulative: Boolean = false) {

    /**
     * When true, matured deposits are listed; when false, loadList stops at the first matured row.
     */
    private val cumulative = mutableStateOf(initialCumulative)
    /**
     * Compose state, so anything reading items recomposes when loadList swaps in a new list.
     */
    private val itemsState = mutableStateOf<List<TypedValue>>(emptyList())

    var isCumulative: Boolean
        set(newValue) {
            cumulative.value = newValue
        }
        get() = cumulative.value

    var items: List<TypedValue>
        /**
         * Only loadList assigns this, replacing the whole list in one write.
         */
        private set(newItems) {
            itemsState.value = newItems
        }
        get() = itemsState.value

    /**
     * Reports the outcome by toast only and leaves items untouched, so a caller has to reload to
     * drop the deleted row.
     */
    suspend fun deleteDeposit(context: Context, id: Long) {
        val result = context.getDatabase().deposits.deleteDeposit(id)
        if (result.isSuccess) {
            Toast.makeText(context, Strings.depositDeleted, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, Strings.depositDeleteFailed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads isCumulative at call time, so a change to the flag shows up on the next reload.
     */
    suspend fun reload(
        context: Context, portfolioId: Long,
        sortKey: Int, sortOrder: Int,
        ascendingOrder: Boolean
    ) {
        loadList(
            context = context, portfolioId = portfolioId, cumulative = isCumulative,
            sortKey = sortKey, sortOrder = sortOrder, ascendingOrder = ascendingOrder
        )
    }

    private suspend fun loadList(
        context: Context,
        portfolioId: Long,
        cumulative: Boolean,
        sortKey: Int,
        sortOrder: Int,
        ascendingOrder: Boolean
    ) {
        // The cursor walk runs on Dispatchers.IO and items is assigned with its result; use closes
        // the cursor even if a column lookup or parse throws.
        items = withContext(Dispatchers.IO) {
            val deposits = context.getDatabase().deposits
            deposits.queryDepositsSorted(
                portfolioId,
                sortKey, sortOrder, ascendingOrder
            ).use { cursor ->
                val idIdx: Int = cursor.getColumnIndexOrThrow("deposit_id")
                // Each getColumnIndexOrThrow throws if the query lacks that column, which aborts
                // the whole load.
                val typeIdx: Int = cursor.getColumnIndexOrThrow("deposit_type")
                val bankIdx: Int = cursor.getColumnIndexOrThrow("deposit_bank")
                val amountIdx: Int = cursor.getColumnIndexOrThrow("deposit_amount")
                val costIdx: Int = cursor.getColumnIndexOrThrow("deposit_cost")
                val closeDateIdx: Int =
                    cursor.getColumnIndexOrThrow("deposit_date_close")
                val rateOfInterestIdx: Int =
                    cursor.getColumnIndexOrThrow("deposit_rate_of_interest")
                val isCumulativeIdx: Int =
                    cursor.getColumnIndexOrThrow("deposit_is_cumulative")
                val currentValueIdx = cursor.getColumnIndexOrThrow("deposit_current_value")
                val maturityAmountIdx = cursor.getColumnIndexOrThrow("deposit_maturity_amount")
                // Read once so every row is judged against the same day.
                val asOfDate: LocalDate = today()
                // cf formats the summary totals, nf the per-row amounts and pf the rates, all with
                // no fraction digits except the percent formatter's default.
                val cf = currencyFormat(fractionDigits = 0)
                val nf = numberFormat(fractionDigits = 0)
                val pf = percentFormat()
                val result = mutableListOf<TypedValue>()
                // type and matured hold the previous row's group. Because no nature is empty, the
                // first row under sortKey 1 always gets a header; under other sort keys, active
                // rows at the top get none.
                var type = ""
                var matured = false
                // Only active deposits add to these totals.
                var totalIn = 0.0
                var totalOut = 0.0
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idIdx)
                    // valueOf throws if the stored string is not an enum constant name.
                    val deposit = DepositTable.DepositType.valueOf(cursor.getString(typeIdx))
                    val nature = when (deposit) {
                        DepositTable.DepositType.RD -> "Deposits"
                        DepositTable.DepositType.FD -> "Deposits"
                        DepositTable.DepositType.NSC -> "Deposits"
                        DepositTable.DepositType.FRSB_2020_TAXABLE -> "Bonds"
                    }
                    val bank = cursor.getString(bankIdx)
                    val amount = cursor.getDouble(amountIdx)
                    val cost = cursor.getDouble(costIdx)
                    val maturityDate = cursor.getDate(closeDateIdx)
                    val depositMatured = maturityDate.isOnOrBefore(asOfDate)
                    // FRSB rows take their rate from the rate lookup instead of the stored column:
                    // today's date while the bond runs, its maturity date once today is past it.
                    val roi = if (deposit == DepositTable.DepositType.FRSB_2020_TAXABLE) {
                        // A matured bond keeps the rate it had on its maturity date
                        val rateDate = if (asOfDate.isAfter(maturityDate)) maturityDate else asOfDate
                        val rates = FrsbRates2020(rateDate)
                        rates.rate
                    } else {
                        cursor.getDouble(rateOfInterestIdx)
                    }
                    // The row's own flag, which shadows the class property inside the loop; any
                    // nonzero value counts as true.
                    val isCumulative = cursor.getInt(isCumulativeIdx) != 0
                    val currentValue = cursor.getDouble(currentValueIdx)
                    val maturityAmount = cursor.getDouble(maturityAmountIdx)
                    // With the flag false, the first matured row adds a ConfigItem and ends the
                    // loop; no matured rows and no later rows are listed, but the summary is still
                    // added below.
                    when {
                        (cumulative || !depositMatured) -> {}
                        else -> {
                            // Matured deposits are hidden: mark where they begin and stop
                            result.add(ConfigItem())
                            break
                        }
                    }
                    // sortKey 1 groups by nature and matured state. For example, active FD, active
                    // RD, matured NSC gives one "Deposits" header, then "Deposits" with
                    // "[Matured]" before the NSC row.
                    if (sortKey == 1) {
                        if (type != nature || depositMatured != matured) {
                            val info = if (depositMatured) "[Matured]" else ""
                            // The header's id is the negated deposit id, which keeps it apart from
                            // the positive ids of item rows.
                            result.add(
                                DepositsGroupItem(
                                    id = -id,
                                    title = nature, subTitle = info
                                )
                            )
                            type = nature
                            matured = depositMatured
                        }
                    } else {
                        // Other sort keys get a header only when the matured state flips, titled
                        // "Matured".
                        if (matured != depositMatured) {
                            val info = if (depositMatured) "Matured" else ""
                            result.add(DepositsGroupItem(id = -id, title = info))
                            matured = depositMatured
                        }
                    }
                    val typeName = when (deposit) {
                        DepositTable.DepositType.RD -> "RD"
                        DepositTable.DepositType.FD -> "FD"
                        DepositTable.DepositType.NSC -> "NSC"
                        DepositTable.DepositType.FRSB_2020_TAXABLE -> "FRSB 2020 (T)"
                    }
                    // Matured rows show the maturity amount for cumulative deposits and the cost
                    // otherwise. The gain is blank when it is exactly zero, and the rate is
                    // divided by 100 for the percent formatter.
                    if (depositMatured) {
                        result.add(
                            DepositsArchivedItem(
                                id = id,
                                title = joinWithSeparator('\u2022', typeName, bank),
                                maturityAmount = (if (isCumulative) maturityAmount else cost).formatFiniteOrDash(
                                    nf
                                ),
                                description = joinWithSeparator(
                                    '\u2022', cost.formatFiniteOrDash(nf), (if (maturityAmount - cost == 0.0) "" else (maturityAmount - cost).formatFiniteOrDash(
                                        nf
                                    )), (roi / 100).formatFiniteOrDash(pf), "Matured on " + shortDateFormatter.print(
                                        maturityDate
                                    )
                                )
                            )
                        )
                    } else {
                        // Active rows follow the same layout, with the current value in place of
                        // the maturity amount.
                        result.add(
                            DepositsItem(
                                id = id,
                                title = joinWithSeparator('\u2022', typeName, bank),
                                value = (if (isCumulative) currentValue else cost).formatFiniteOrDash(nf),
                                description = joinWithSeparator(
                                    '\u2022',
                                    cost.formatFiniteOrDash(nf),
                                    (if (currentValue - cost == 0.0) "" else (currentValue - cost).formatFiniteOrDash(
                                        nf
                                    )), (roi / 100).formatFiniteOrDash(pf), "Matures on ${
                                        shortDateFormatter.print(
                                            maturityDate
                                        )
                                    }"
                                )
                            )
                        )
                        totalIn += cost
                        // Cumulative deposits count at their current value and the others at their
                        // stored amount. For example, cost 10000 with current value 10800 adds
                        // 10000 in and 10800 out.
                        totalOut += if (isCumulative) currentValue else amount
                    }
                }
                // The IRR comes from a separate portfolio query, not from the rows walked above.
                val irr = deposits.getPortfolioIrr(portfolioId)
                // Inserted at index 0 so the summary is always the first row, including after an
                // early break.
                result.add(
                    0, DepositsSummaryItem(
                        cost = totalIn.formatFiniteOrDash(cf),
                        value = totalOut.formatFiniteOrDash(cf),
                        irr = irr.formatFiniteOrDash(pf)
                    )
                )
                result
            }
        }
    }

    /**
     * Row type 5 with a fixed id; it only appears where matured deposits are cut off.
     */
    data class ConfigItem(override val id: Long = -99L) : TypedValue {

        private val itemType = 5;

        override val type: Int
            get() = itemType

    }

    /**
     * Row type 4, used for matured deposits; maturityAmount and description are preformatted text.
     */
    data class DepositsArchivedItem(
        override val id: Long,
        val title: String,
        val maturityAmount: String,
        val description: String
    ) : TypedValue {

        private val itemType = 4;

        override val type: Int
            get() = itemType

    }

    /**
     * Row type 2; its id is the negated id of the first deposit in its group.
     */
    data class DepositsGroupItem(
        override val id: Long,
        val title: String, val subTitle: String = ""
    ) : TypedValue {

        private val itemType = 2;

        override val type: Int
            get() = itemType

    }

    /**
     * Row type 3, used for deposits not yet matured.
     */
    data class DepositsItem(
        override val id: Long,
        val title: String, val value: String, val description: String
    ) : TypedValue {

        private val itemType = 3;

        override val type: Int
            get() = itemType

    }

    /**
     * Row type 1 with the fixed id -100, so there is one summary key per list.
     */
    data class DepositsSummaryItem(
        val cost: String, val value: String,
        val irr: String
    ) : TypedValue {

        private val itemId = -100L
        private val itemType = 1;

        override val id: Long
            get() = itemId

        override val type: Int
            get() = itemType

    }

    companion object {
        /**
         * Saves just the Boolean flag; restore casts it back and builds a fresh state with empty
         * items.
         */
        val saver = object : Saver<DepositInvestmentsState, Any> {
            override fun SaverScope.save(value: DepositInvestmentsState): Any? =
                value.isCumulative

            override fun restore(value: Any): DepositInvestmentsState? {
                return DepositInvestmentsState(value as Boolean)
            }

        }
    }
}
