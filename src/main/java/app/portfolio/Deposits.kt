/*
 * Keeps a portfolio's deposits up to date: it saves, closes, deletes and lists deposit rows, and
 * it recomputes their values and the cash flows used for their returns. Writes go through
 * DepositTable. When one succeeds, it calls dba.portfolios.updateIrr and then dispatches an empty
 * DbChange. recalculateAll rewrites the stored figures of deposits not closed early.
 * buildCashFlows stores an XIRR for each deposit and returns the combined flows of deposits that
 * are still open. The DepositCalculator companion does the arithmetic, branching on type:
 * FRSB_2020_TAXABLE half-yearly payouts, RD monthly instalments, and periodic compounding for
 * every other type.
 */
package app.portfolio

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.finance.DoubleRateLookup
import app.format.formatIsoDate
import app.format.getDate
import app.format.getDouble
import app.format.getInt
import app.format.getLong
import app.format.getNullableDate
import app.format.getNullableDouble
import app.format.getNullableString
import app.format.getString
import app.format.isOnOrAfter
import app.format.isOnOrBefore
import app.format.queryDistinct
import app.format.rawQuery2
import app.format.roundHalfUp
import app.format.today
import app.license.Xirr
import app.portfolio.DepositTable.DepositType
import app.portfolio.DepositTable.DepositType.FRSB_2020_TAXABLE
import app.portfolio.DepositTable.DepositType.RD
import app.portfolio.DepositTable.TenureUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.Months

/**
 * Wraps the PortfolioDatabase. Its database handle is the one the instance methods read and write,
 * except buildCashFlows, which works on the handle passed to it.
 */
class Deposits(private val dba: PortfolioDatabase) {

    /**
     * Runs on the PortfolioDatabase scope's context. A record whose portfolioId is not -1 is
     * inserted as a new row under a fresh random UUID string. A record whose portfolioId is -1
     * instead updates the existing row matched by its id. Both branches store dates as ISO
     * strings, and neither is given cost or prematureClosureCharges.
     */
    internal suspend fun saveDeposit(deposit: DepositRecord) = withContext(PortfolioDatabase.scope.coroutineContext) {
        val result = if (deposit.portfolioId != -1L) {
            val rowId = DepositTable.insertDeposit(
                    dba.database, UUID.randomUUID().toString(),
                    deposit.portfolioId, deposit.type, deposit.tenure,
                    deposit.tenureType, deposit.dateOpen.formatIsoDate(),
                    deposit.dateClose.formatIsoDate(), deposit.taxTreatment,
                    deposit.rateOfInterest, deposit.compoundingDuration,
                    deposit.isCumulative, deposit.amount, deposit.maturityInterest,
                    deposit.currentValue, deposit.profit, deposit.bank,
                    deposit.accountNumber, deposit.accountHolder, deposit.nominee,
                    deposit.note
                    )
            // A row id of -1 from the insert is treated as failure.
            if (rowId != -1L) Result.success() else Result.failure()
        } else {
            // The update call is not given portfolioId, so the row keeps the portfolio it already
            // has.
            val updated = DepositTable.updateDetails(
                    dba.database, deposit.id, deposit.type,
                    deposit.tenure, deposit.tenureType, deposit.dateOpen.formatIsoDate(),
                    deposit.dateClose.formatIsoDate(), deposit.taxTreatment,
                    deposit.rateOfInterest, deposit.compoundingDuration,
                    deposit.isCumulative, deposit.amount, deposit.maturityInterest,
                    deposit.currentValue, deposit.profit, deposit.bank,
                    deposit.accountNumber, deposit.accountHolder, deposit.nominee,
                    deposit.note
                    )
            if (updated) Result.success() else Result.failure()
        }
        // IRR is recomputed and a change is dispatched only after a successful write. A failed
        // write touches neither the stored returns nor the change stream.
        if (result.isSuccess) {
            dba.portfolios.updateIrr()
            dba.dispatchChange(DbChange.empty(), true)
        }
        result
    }

    /**
     * Runs on Dispatchers.IO, while saveDeposit and closeDeposit use the PortfolioDatabase scope's
     * context.
     */
    suspend fun deleteDeposit(depositId: Long) = withContext(Dispatchers.IO) {
        val result = if (DepositTable.deleteDeposit(dba.database, depositId)) {
            Result.success()
        } else {
            Result.failure()
        }
        // Same follow-up as saveDeposit: the portfolio IRR is refreshed once the row is gone, then
        // an empty change is dispatched.
        if (result.isSuccess) {
            dba.portfolios.updateIrr()
            dba.dispatchChange(DbChange.empty(), true)
        }
        result
    }

    /**
     * Returns an open cursor over one portfolio's deposits; the caller owns it and must close it.
     * The first sort key is the SQLite comparison deposit_date_close <= today, which yields 0 or 1
     * and has no direction, so it sorts ascending. Deposits still open (0) therefore come before
     * matured ones (1), whatever ascending says.
     */
    fun queryDepositsSorted(
        poId: Long,
        groupBy: Int,
        sortBy: Int,
        ascending: Boolean
    ): Cursor {
        val today = today()
        // ISO yyyy-mm-dd strings compare as text in date order, which the matured-last key depends
        // on.
        val isoToday = today.formatIsoDate()
        // groupBy 1 clusters rows by deposit_type, always ascending, right after the matured key.
        // Any other value adds nothing.
        val groupByClause = if (groupBy == 1)
            ", deposit_type" else ""
        // sortBy 0 sorts by bank, 1 by open date, 2 by close date and 3 by amount, each in the
        // requested direction. Any other value leaves only the deposit_id tie-break.
        val groupBySortCol = when (sortBy) {
            1 -> ", deposit_date_open" +
                    if (ascending) " ASC" else " DESC"
            2 -> ", deposit_date_close" +
                    if (ascending) " ASC" else " DESC"
            3 -> ", deposit_amount" +
                    if (ascending) " ASC" else " DESC"
            0 -> ", deposit_bank" +
                    if (ascending) " ASC" else " DESC"
            else -> ""
        }
        // Example: groupBy 1, sortBy 2, ascending false gives ORDER BY deposit_date_close <=
        // 'today', deposit_type, deposit_date_close DESC, deposit_id DESC. The portfolio id and
        // today's date are written into the SQL text itself.
        return dba.database.rawQuery2(
                "SELECT deposit_id, deposit_type, deposit_bank, deposit_amount, deposit_cost, deposit_date_close, " +
                        "deposit_rate_of_interest, deposit_is_cumulative, deposit_current_value, " +
                        "deposit_maturity_amount FROM deposits WHERE deposit_po_id = $poId" +
                        " ORDER BY deposit_date_close <= '$isoToday'" +
                        groupByClause + groupBySortCol + ", deposit_id  " + if (ascending) " ASC" else " DESC")
    }

    /**
     * Reads one row into a DepositRecord through the full constructor, so stored figures are taken
     * as they are. The one exception is the rate of a FRSB_2020_TAXABLE deposit, which is looked
     * up afresh. Throws IllegalStateException when no row has the id; use closes the cursor on
     * both paths.
     */
    internal suspend fun getSavedDepositDetails(depositId: Long) = withContext(Dispatchers.IO) {
        dba.database.rawQuery2(
                "SELECT * FROM deposits WHERE deposit_id=$depositId").use {
            if (it.moveToFirst()) {
                val today = today()
                val id = it.getLong("deposit_id")
                val poId = it.getLong("deposit_po_id")
                val type = it.getTypeByName("deposit_type")
                val amount = it.getInt("deposit_amount")
                val costPrice = it.getInt("deposit_cost")
                val compoundDuration = it.getInt("deposit_compounding_duration")
                val isCumulative = it.getInt("deposit_is_cumulative") == 1
                val tenure = it.getInt("deposit_tenure")
                val tenureType = it.getKindByName("deposit_tenure_type")
                val depositOpenDate = it.getDate("deposit_date_open")
                val depositCloseDate = it.getDate("deposit_date_close")
                // The lookup date is today, capped at the close date. A matured deposit therefore
                // shows the rate for its close date, not one in force later.
                val rateOfInterest = if (type == FRSB_2020_TAXABLE) {
                    DoubleRateLookup(if (today.isAfter(depositCloseDate))
                        depositCloseDate else today).rate
                } else {
                    it.getDouble("deposit_rate_of_interest")
                }
                // A null tax treatment column is read as an empty string, so the record never
                // holds null there.
                val taxTreatment = it.getNullableString("deposit_tax_treatment")
                        ?: ""
                val currentValue = it.getDouble("deposit_current_value")
                val maturityInterest = it.getDouble("deposit_maturity_amount")
                val profit = it.getDouble("deposit_interest")
                // NaN marks a deposit with no premature closure charges stored; the deriving
                // DepositRecord constructor sets the same marker.
                val prematureClosureCharges = it.getNullableDouble(
                    "deposit_premature_closure_charges")
                    ?: Double.NaN
                val bank = it.getString("deposit_bank")
                val accountNumber = it.getString("deposit_account_number")
                val accountHolder = it.getString("deposit_account_holder")
                val nominee = it.getString("deposit_nominee")
                val note = it.getString("deposit_note")
                DepositRecord(
                        id, poId, type, amount, costPrice, rateOfInterest,
                        compoundDuration, isCumulative, tenure, tenureType,
                        depositOpenDate, depositCloseDate, taxTreatment, currentValue,
                        maturityInterest, profit, prematureClosureCharges, bank,
                        accountNumber, accountHolder, nominee, note)
            } else {
                throw IllegalStateException("No deposit record found with requested ID.")
            }
        }
    }

    /**
     * Reads the deposit's type, amount and open date to work out the cost to store, then writes
     * the closing figures through DepositTable.updateClose. For an RD the cost is the instalments
     * paid up to closeDate, from calcRdTotal with includeLast false. For any other type the cost
     * is the amount.
     */
    suspend fun closeDeposit(
            depositId: Long, closeDate: LocalDate,
            interest: Double, prematureClosureCharges: Double, maturityAmount: Double
    ) = withContext(PortfolioDatabase.scope.coroutineContext) {
        val costVal = dba.database.queryDistinct("deposits",
                arrayOf("deposit_type", "deposit_amount",
                        "deposit_date_open"),
                "deposit_id=?",
                arrayOf(depositId.toString())).use {
            if (it.moveToFirst()) {
                val type = it.getTypeByName("deposit_type")
                val amount = it.getInt("deposit_amount")
                val depositDateOpen = it.getDate("deposit_date_open")
                // Example: 1000 monthly, opened 15 Jan, closed 20 Apr. monthsBetween gives 3, plus
                // 1 because includeLast is false, so the cost is 4000.
                if (type == RD) {
                    DepositCalculator.calcRdTotal(amount, depositDateOpen,
                            closeDate, false)
                } else {
                    amount
                }
            } else {
                // If no row matches, the whole withContext block returns failure at once; nothing
                // is written and no IRR refresh or change dispatch happens.
                return@withContext Result.failure()
            }
        }
        val result = if (DepositTable.updateClose(dba.database, depositId,
                costVal, closeDate, interest, prematureClosureCharges, maturityAmount)) {
            Result.success()
        } else {
            Result.failure()
        }
        if (result.isSuccess) {
            dba.portfolios.updateIrr()
            dba.dispatchChange(DbChange.empty(), true)
        }
        result
    }

    /**
     * Returns the stored po_irr_deposits_h value. NaN is returned both when the portfolio row is
     * absent and when the column is null, so callers must test with isNaN rather than for null.
     */
    fun getPortfolioIrr(poId: Long): Double {
        return dba.database.rawQuery2(
                "SELECT po_irr_deposits_h FROM portfolios WHERE po_id = " + poId).use {
            return if (it.moveToFirst() && !it.isNull(0)) {
                it.getDouble(0)
            } else {
                Double.NaN
            }
        }
    }

    /** Opening date of the profile's earliest deposit, or null when it has none. */
    fun firstDepositDate(poId: Long): LocalDate? =
        dba.database.rawQuery("SELECT MIN(deposit_date_open) FROM deposits WHERE deposit_po_id = ?", arrayOf(poId.toString())).use {
            // MIN over no rows still yields one row holding NULL. moveToFirst therefore succeeds,
            // and getNullableDate returns null for a portfolio with no deposits.
            it.moveToFirst()
            it.getNullableDate(0)
        }

    /**
     * Lists deposits of all portfolios with their portfolio name, sorted by name ignoring case,
     * then type, then open date. The inner join leaves out deposits whose deposit_po_id matches no
     * portfolio. The caller must close the cursor.
     */
    fun queryAllDeposits(): Cursor {
        return dba.database.rawQuery2(
                "SELECT po_name, deposit_type, deposit_amount, deposit_rate_of_interest, " +
                        "deposit_compounding_duration, deposit_is_cumulative, deposit_tenure, " +
                        "deposit_tenure_type, deposit_date_open, deposit_date_close, deposit_tax_treatment, " +
                        "deposit_maturity_amount, deposit_interest, deposit_premature_closure_charges, " +
                        "deposit_bank, deposit_account_number, deposit_account_holder, deposit_nominee, " +
                        "deposit_note FROM deposits, portfolios WHERE deposit_po_id = po_id " +
                        "ORDER BY po_name COLLATE NOCASE, deposit_type, deposit_date_open")
    }

    /**
     * Walks every deposit and rewrites its stored cost, current value and profit as of today,
     * capped at the close date. FRSB_2020_TAXABLE rows also get their full-term value. Runs on the
     * calling thread, and neither refreshes IRR nor dispatches a change, so callers handle both if
     * needed.
     */
    fun recalculateAll() {
        val projection = arrayOf("deposit_id", "deposit_type",
                "deposit_amount", "deposit_rate_of_interest",
                "deposit_compounding_duration", "deposit_is_cumulative",
                "deposit_date_open", "deposit_date_close",
                "deposit_premature_closure_charges")
        val today = today()
        dba.database.queryDistinct("deposits", projection).use {
            // Column indexes are resolved once, before the loop; getColumnIndexOrThrow fails at
            // once if the projection loses a column.
            val idCol = it.getColumnIndexOrThrow("deposit_id")
            val typeCol = it.getColumnIndexOrThrow("deposit_type")
            val amountCol = it.getColumnIndexOrThrow("deposit_amount")
            val rateCol = it.getColumnIndexOrThrow("deposit_rate_of_interest")
            val compDurCol = it.getColumnIndexOrThrow("deposit_compounding_duration")
            val cumulativeCol = it.getColumnIndexOrThrow("deposit_is_cumulative")
            val depDateOpenCol = it.getColumnIndexOrThrow("deposit_date_open")
            val depDateCloseCol = it.getColumnIndexOrThrow("deposit_date_close")
            val premClosCol = it.getColumnIndexOrThrow("deposit_premature_closure_charges")
            while (it.moveToNext()) {
                val id = it.getLong(idCol)
                val type = it.getTypeAt(typeCol)
                val amount = it.getInt(amountCol)
                val rateOfInterest = it.getDouble(rateCol)
                val compoundDuration = it.getInt(compDurCol)
                val isCumulative = it.getInt(cumulativeCol) == 1
                val depositDateOpen = it.getDate(depDateOpenCol)
                val depositDateClose = it.getDate(depDateCloseCol)
                // Prematurely closed deposits keep their stored values
                if (!it.isNull(premClosCol)) {
                    continue
                }
                // The valuation date is today, or the close date once that has passed. isWholeInt
                // is true only when that date is the close date. It turns on the trailing
                // part-period interest and, for an RD, counts one fewer instalment. Example:
                // opened 1 Jan, closing 1 Jul, today 10 Mar gives daysForInt 10 Mar and isWholeInt
                // false.
                val daysForInt = today.coerceAtMost(depositDateClose)
                val isWholeInt = daysForInt.isEqual(depositDateClose)
                val originalAmount = if (type == RD) {
                    DepositCalculator.calcRdTotal(amount, depositDateOpen, daysForInt, isWholeInt)
                } else {
                    amount
                }
                // interest() returns principal plus interest, so currentInterest is the current
                // total value, and currentInterest - originalAmount below is the profit.
                val currentInterest = DepositCalculator.interest(type, amount, depositDateOpen, daysForInt,
                        rateOfInterest, compoundDuration, isCumulative, isWholeInt)
                // Only this type also computes a value to the close date with includeLast true and
                // passes it as a fourth figure; its per-period rates come from DoubleRateLookup.
                // Other types use the three-figure updateValues.
                if (type == FRSB_2020_TAXABLE) {
                    val totalInterest = DepositCalculator.interest(type, amount, depositDateOpen, depositDateClose,
                            rateOfInterest, compoundDuration, isCumulative, true)
                    DepositTable.updateValues(dba.database, id, originalAmount,
                            currentInterest, currentInterest - originalAmount, totalInterest)
                } else {
                    DepositTable.updateValues(dba.database, id, originalAmount,
                            currentInterest, currentInterest - originalAmount)
                }
            }
        }
    }

    /**
     * For each deposit of the portfolio, builds dated flows up to today or its close date:
     * negative for money paid in, positive for money paid out. It stores that deposit's XIRR
     * through DepositTable.updateIrr on db and collects flows only from deposits whose close date
     * is after today. The returned list is unsorted and mixes flows from several deposits.
     */
    fun buildCashFlows(db: SQLiteDatabase, poId: Long): List<Pair<LocalDate, Double>> {
        val allCf = mutableListOf<Pair<LocalDate, Double>>()
        val today = today()
        db.rawQuery2(
                "SELECT deposit_id, deposit_type, deposit_amount, deposit_rate_of_interest, " +
                        "deposit_compounding_duration, deposit_is_cumulative, deposit_date_open, " +
                        "deposit_date_close,deposit_premature_closure_charges, deposit_maturity_amount " +
                        "FROM deposits WHERE deposit_po_id = " + poId).use {
            val idCol = it.getColumnIndexOrThrow("deposit_id")
            val typeCol = it.getColumnIndexOrThrow("deposit_type")
            val amountCol = it.getColumnIndexOrThrow("deposit_amount")
            val rateCol = it.getColumnIndexOrThrow("deposit_rate_of_interest")
            val compDurCol = it.getColumnIndexOrThrow("deposit_compounding_duration")
            val cumulativeCol = it.getColumnIndexOrThrow("deposit_is_cumulative")
            val depDateOpenCol = it.getColumnIndexOrThrow("deposit_date_open")
            val depDateCloseCol = it.getColumnIndexOrThrow("deposit_date_close")
            val premClosCol = it.getColumnIndexOrThrow("deposit_premature_closure_charges")
            val maturityAmtCol = it.getColumnIndexOrThrow("deposit_maturity_amount")
            while (it.moveToNext()) {
                val id = it.getLong(idCol)
                val type = it.getTypeAt(typeCol)
                val amount = it.getInt(amountCol)
                val interestRate = it.getDouble(rateCol)
                val compDuration = it.getInt(compDurCol)
                val isCumulative = it.getInt(cumulativeCol) == 1
                val depDateOpen = it.getDate(depDateOpenCol)
                val depDateClose = it.getDate(depDateCloseCol)
                val daysForInt = today.coerceAtMost(depDateClose)
                val isWholeInt = daysForInt.isEqual(depDateClose)
                // A prematurely closed deposit pays out its stored maturity amount
                val ptiCharges = if (it.isNull(premClosCol)) {
                    null
                } else {
                    it.getDouble(maturityAmtCol)
                }
                // For FRSB_2020_TAXABLE the rate, compounding duration, cumulative flag and
                // ptiCharges are not used; its payouts come from DoubleRateLookup.
                val cashFlows = DepositCalculator.cashFlows(type, amount, depDateOpen, daysForInt,
                        interestRate, compDuration, isCumulative, isWholeInt, ptiCharges)
                DepositTable.updateIrr(db, id, Xirr.xirrWithDates(cashFlows, true))
                // A matured deposit still has its XIRR stored above but adds nothing to the
                // portfolio-wide list.
                if (depDateClose.isAfter(today)) {
                    allCf.addAll(cashFlows)
                }
            }
        }
        return allCf
    }

    /**
     * Immutable snapshot of one deposit. The first constructor takes every figure as given, as
     * when reading a stored row. The second derives the close date, maturity value, current value
     * and profit from the terms and today's date.
     */
    internal class DepositRecord {
        val id: Long
        val portfolioId: Long
        val type: DepositType
        val amount: Int
        val cost: Int
        val rateOfInterest: Double
        val compoundingDuration: Int
        val isCumulative: Boolean
        val tenure: Int
        val tenureType: TenureUnit
        val dateOpen: LocalDate
        val dateClose: LocalDate
        val taxTreatment: String
        /**
         * currentValue and maturityInterest hold totals including principal, as
         * DepositCalculator.interest returns them.
         */
        val currentValue: Double
        val maturityInterest: Double
        val profit: Double
        /**
         * NaN when no premature closure has been recorded.
         */
        val prematureClosureCharges: Double
        val bank: String
        val accountNumber: String
        val accountHolder: String
        val nominee: String
        val note: String

        constructor(
                id: Long,
                portfolioId: Long,
                type: DepositType,
                amount: Int,
                cost: Int,
                rateOfInterest: Double,
                compoundingDuration: Int,
                isCumulative: Boolean,
                tenure: Int,
                tenureType: TenureUnit,
                dateOpen: LocalDate,
                dateClose: LocalDate,
                taxTreatment: String,
                currentValue: Double,
                maturityInterest: Double,
                profit: Double,
                prematureClosureCharges: Double,
                bank: String,
                accountNumber: String,
                accountHolder: String,
                nominee: String,
                note: String
        ) {
            this.id = id
            this.portfolioId = portfolioId
            this.type = type
            this.amount = amount
            this.cost = cost
            this.rateOfInterest = rateOfInterest
            this.compoundingDuration = compoundingDuration
            this.isCumulative = isCumulative
            this.tenure = tenure
            this.tenureType = tenureType
            this.dateOpen = dateOpen
            this.dateClose = dateClose
            this.taxTreatment = taxTreatment
            this.currentValue = currentValue
            this.maturityInterest = maturityInterest
            this.profit = profit
            this.prematureClosureCharges = prematureClosureCharges
            this.bank = bank
            this.accountNumber = accountNumber
            this.accountHolder = accountHolder
            this.nominee = nominee
            this.note = note
        }

        // Derives the close date from the tenure and computes the current and maturity values
        constructor(
                id: Long,
                portfolioId: Long,
                type: DepositType,
                amount: Int,
                cost: Int,
                rateOfInterest: Double,
                compoundingDuration: Int,
                isCumulative: Boolean,
                tenure: Int,
                tenureType: TenureUnit,
                dateOpen: LocalDate,
                taxTreatment: String,
                bank: String,
                accountNumber: String,
                accountHolder: String,
                nominee: String,
                note: String
        ) {
            this.id = id
            this.portfolioId = portfolioId
            this.type = type
            this.amount = amount
            this.cost = cost
            this.rateOfInterest = rateOfInterest
            this.compoundingDuration = compoundingDuration
            this.isCumulative = isCumulative
            this.tenure = tenure
            this.tenureType = tenureType
            this.dateOpen = dateOpen
            // Joda clamps to the end of the month: opened 31 Jan with a one-month tenure closes on
            // 28 Feb, or 29 Feb in a leap year.
            dateClose = when (tenureType) {
                TenureUnit.Days -> dateOpen.plusDays(tenure)
                TenureUnit.Months -> dateOpen.plusMonths(tenure)
                TenureUnit.Years -> dateOpen.plusYears(tenure)
            }
            this.taxTreatment = taxTreatment
            // The full-term total, with the trailing part-period counted.
            maturityInterest = DepositCalculator.interest(type, amount, dateOpen,
                    dateClose, rateOfInterest, compoundingDuration, isCumulative, true)
            // Before the close date, the value is computed to today without the trailing
            // part-period. From the close date on, it equals the maturity value.
            currentValue = if (today().isBefore(dateClose)) DepositCalculator.interest(type, amount,
                    dateOpen, today().coerceAtMost(dateClose), rateOfInterest, compoundingDuration,
                    isCumulative, false) else maturityInterest
            // Profit is measured against cost as passed in, not against amount.
            profit = currentValue - cost
            prematureClosureCharges = Double.NaN
            this.bank = bank
            this.accountNumber = accountNumber
            this.accountHolder = accountHolder
            this.nominee = nominee
            this.note = note
        }
    }

    /**
     * Stateless arithmetic used by the record constructor, closeDeposit, recalculateAll and
     * buildCashFlows. interest and cashFlows each dispatch on type to a private helper. Each
     * interest helper walks the same schedule, with the same rounding, as its cash-flow partner,
     * so stored values and XIRR flows agree.
     */
    internal companion object DepositCalculator {

        /**
         * Counts the principal paid in: whole months between the dates times the instalment, plus
         * one extra instalment unless includeLast is set. This matches the principal rdInterest
         * adds. Example: 500 monthly from 1 Jan to 1 Apr is 3 months, giving 2000 with includeLast
         * false and 1500 with it true.
         */
        fun calcRdTotal(monthlyRd: Int, startDate: LocalDate,
                                endDate: LocalDate, includeLast: Boolean): Int {
            return (Months.monthsBetween(startDate, endDate).months +
                    if (includeLast) 0 else 1) * monthlyRd
        }

        /**
         * Returns the total value (principal plus interest) at endDate. includeLast controls
         * whether the part-period after the last full period counts. For an RD it also withholds
         * the last month's instalment.
         */
        fun interest(
            depositType: DepositType,
            amount: Int,
            startDate: LocalDate,
            endDate: LocalDate,
            rateOfInterest: Double,
            compoundingDuration: Int,
            isCumulative: Boolean,
            includeLast: Boolean
        ): Double {
            return when (depositType) {
                FRSB_2020_TAXABLE -> frsbInterest(amount, startDate,
                        endDate, includeLast)
                RD -> rdInterest(amount, startDate, endDate,
                        rateOfInterest, compoundingDuration, isCumulative,
                        includeLast)
                else -> compoundInterest(amount, startDate, endDate,
                        rateOfInterest, compoundingDuration, isCumulative, includeLast)
            }
        }

        /**
         * Returns the dated flows for the same schedule as interest. ptiCharges, when not null,
         * replaces the computed final payout for the compounding and RD types.
         */
        fun cashFlows(
            depositType: DepositType,
            amount: Int,
            startDate: LocalDate,
            endDate: LocalDate,
            rateOfInterest: Double,
            compoundingDuration: Int,
            isCumulative: Boolean,
            includeLast: Boolean,
            ptiCharges: Double?
        ): List<Pair<LocalDate, Double>> {
            return when (depositType) {
                FRSB_2020_TAXABLE -> frsbCashFlows(amount, startDate, endDate, includeLast)
                RD -> rdCashFlows(amount, startDate, endDate, rateOfInterest, compoundingDuration,
                        isCumulative, includeLast, ptiCharges)
                else -> compoundCashFlows(amount, startDate, endDate, rateOfInterest,
                        compoundingDuration, isCumulative, includeLast, ptiCharges)
            }
        }

        /**
         * Steps through compounding dates every compoundingDuration months up to daysForInt. Each
         * period earns balance × rate × months/1200, rounded half-up to two places. Cumulative
         * deposits add that interest to the balance. Others keep the balance fixed, sum the
         * interest and add it at the end. Example: 10000 at 7.0 quarterly earns 175.00, then 10175
         * × 7.0 × 3/1200 = 178.06 if cumulative.
         */
        private fun compoundInterest(amount: Int, depositDateOpen: LocalDate,
                                     daysForInt: LocalDate, rateOfInterest: Double,
                                     compoundingDuration: Int, isCumulative: Boolean,
                                     includeLast: Boolean): Double {
            // compound interest
            val interestRateValue = BigDecimal(rateOfInterest.toString())
            // The rate comes from its decimal string, so 7.0 stays exact. The period fraction is a
            // double converted to BigDecimal, and only setScale rounds the product.
            val returnRateValue = BigDecimal(compoundingDuration / 1200.0)
            var currentAmount = BigDecimal.valueOf(amount.toLong())
            // Sum of all interest credited; it is read only in the non-cumulative result.
            var principal = BigDecimal.ZERO
            var lastDate = depositDateOpen
            var currentDate = depositDateOpen.plusMonths(compoundingDuration)
            // A compounding date equal to daysForInt counts as a full period.
            while (currentDate.isBefore(daysForInt) || currentDate == daysForInt) {
                val interest = currentAmount.multiply(interestRateValue)
                        .multiply(returnRateValue).setScale(2, RoundingMode.HALF_UP)
                principal = principal.add(interest)
                if (isCumulative) {
                    currentAmount = currentAmount.add(interest)
                }
                lastDate = currentDate
                currentDate = currentDate.plusMonths(compoundingDuration)
            }
            // The stub from the last compounding date to daysForInt earns simple interest over
            // actual days on a 365-day year, and only when includeLast is set. Example: 46 days on
            // 10350 at 7.0 gives 10350 × 7.0 × 46/36500 = 91.31.
            if (lastDate.isBefore(daysForInt) && includeLast) {
                val daysValue = BigDecimal(Days.daysBetween(lastDate, daysForInt).days / 36500.0)
                val interest = currentAmount.multiply(interestRateValue)
                        .multiply(daysValue).setScale(2, RoundingMode.HALF_UP)
                principal = principal.add(interest)
                if (isCumulative) {
                    currentAmount = currentAmount.add(interest)
                }
            }
            return (if (isCumulative) {
                currentAmount.setScale(2, RoundingMode.HALF_UP)
            } else {
                currentAmount.add(principal).setScale(2, RoundingMode.HALF_UP)
            }).toDouble()
        }

        /**
         * Interest dates fall on 1 January and 1 July. Each whole half-year up to daysForInt adds
         * its rounded simple interest. The principal is never compounded and is added back at the
         * end.
         */
        private fun frsbInterest(amount: Int, depositDateOpen: LocalDate,
                                 daysForInt: LocalDate, includeLast: Boolean): Double {
            var totalInterest = BigDecimal.ZERO
            // The first interest date is the next boundary strictly after opening. Opened 15 Mar
            // 2021, it is 1 Jul 2021; opened 1 Jul 2021, it is 1 Jan 2022.
            var nextInterestDate = if (depositDateOpen.isOnOrAfter(
                    LocalDate(depositDateOpen.year, 7, 1))) {
                LocalDate(depositDateOpen.year + 1, 1, 1)
            } else {
                LocalDate(depositDateOpen.year, 7, 1)
            }
            var prevDate = depositDateOpen
            while (nextInterestDate.isOnOrBefore(daysForInt)) {
                // Each half-year pays simple interest on the unchanged principal, at the rate in
                // force during it (its last day), over the days in the period less one on a
                // 360-day year: 100000 at 7.0 from 1 January to 1 July in a non-leap year is
                // 100000 × 7.0 × 180 / 36000 = 3500.00.
                totalInterest = totalInterest.add(
                        (amount * DoubleRateLookup(nextInterestDate.minusDays(1)).rate *
                        (Days.daysBetween(prevDate, nextInterestDate).days - 1) /
                                36000).roundHalfUp(2))
                // Moves to the other boundary: from 1 July to the next 1 January, or from 1
                // January to 1 July.
                prevDate = nextInterestDate
                nextInterestDate = if (nextInterestDate.isOnOrAfter(
                        LocalDate(nextInterestDate.year, 7, 1))) {
                    LocalDate(nextInterestDate.year + 1, 1, 1)
                } else {
                    LocalDate(nextInterestDate.year, 7, 1)
                }
            }
            // The trailing part-period, if any, uses the rate in force during it and counts only
            // when includeLast is set.
            if (prevDate.isBefore(daysForInt) && includeLast) {
                // nextInterestDate is now the boundary after daysForInt, so the rate used is the
                // one for the day before that boundary.
                totalInterest = totalInterest.add(
                        (amount * DoubleRateLookup(nextInterestDate.minusDays(1)).rate *
                        (Days.daysBetween(prevDate, daysForInt).days - 1) /
                                36000).roundHalfUp(2))
            }
            // Returns principal plus interest, matching the total-value convention of the other
            // helpers.
            return BigDecimal.valueOf(amount.toLong()).add(totalInterest).toDouble()
        }

        /**
         * Simulates the instalment account month by month over whole months from opening to
         * daysForInt. Each month adds balance × rate/1200, rounded to two places, to an accrual.
         * Cumulative deposits fold the accrual into the balance every compoundingDuration months.
         * Example: 1000 monthly at 6.0, one month, includeLast gives 5.00 interest, no new
         * instalment, total 1005.00.
         */
        private fun rdInterest(amount: Int, depositDateOpen: LocalDate,
                               daysForInt: LocalDate, rateOfInterest: Double,
                               compoundingDuration: Int, isCumulative: Boolean,
                               includeLast: Boolean): Double {
            // compound interest
            val monthlyAmount = amount
            // monthsBetween counts whole months only, so a part month earns nothing. A term of 0
            // skips the loop and leaves just the first instalment.
            val term = Months.monthsBetween(depositDateOpen, daysForInt).months
            var currentAmount = BigDecimal.valueOf(monthlyAmount.toLong())
            var accumulatedInterest = BigDecimal.ZERO
            (1..term).forEach {
                accumulatedInterest = accumulatedInterest.add(
                        (currentAmount.toDouble() *
                        rateOfInterest / 1200).roundHalfUp(2))
                if (isCumulative && it % compoundingDuration == 0) {
                    currentAmount = currentAmount.add(accumulatedInterest)
                    accumulatedInterest = BigDecimal.ZERO
                }
                // add principal
                if (!includeLast || it != term) {
                    currentAmount = currentAmount.add(BigDecimal.valueOf(monthlyAmount.toLong()))
                }
            }
            // Without includeLast the accrual since the last compounding is dropped. For a
            // non-cumulative deposit that is all of its interest, leaving principal only.
            if (includeLast) {
                currentAmount = currentAmount.add(accumulatedInterest)
            }
            return currentAmount.toDouble()
        }

        /**
         * Emits compoundInterest's schedule as flows: the amount out on the open date, each
         * non-cumulative payout on its compounding date, and the balance back at the end. If no
         * compounding date has passed and includeLast is false, the last flow is +amount on the
         * open date, offsetting the first.
         */
        private fun compoundCashFlows(
                amount: Int, depositDateOpen: LocalDate,
                daysForInt: LocalDate, rateOfInterest: Double,
                compoundingDuration: Int, isCumulative: Boolean,
                includeLast: Boolean, ptiCharges: Double?
        ): List<Pair<LocalDate, Double>> {
            // compound interest
            val interestRateValue = BigDecimal(rateOfInterest.toString())
            val returnRateValue = BigDecimal(compoundingDuration / 1200.0)
            var currentAmount = BigDecimal.valueOf(amount.toLong())
            var lastDate = depositDateOpen
            var currentDate = depositDateOpen.plusMonths(compoundingDuration)
            // first cash flow
            val cashFlows = mutableListOf(depositDateOpen to -amount.toDouble())
            while (currentDate.isBefore(daysForInt) || currentDate == daysForInt) {
                val interest = currentAmount.multiply(interestRateValue)
                        .multiply(returnRateValue).setScale(2, RoundingMode.HALF_UP)
                if (isCumulative) {
                    currentAmount = currentAmount.add(interest)
                } else {
                    cashFlows.add(currentDate to interest.toDouble())
                }
                lastDate = currentDate
                currentDate = currentDate.plusMonths(compoundingDuration)
            }
            // For a non-cumulative deposit, the stub interest and the principal become two
            // separate flows on daysForInt.
            if (lastDate.isBefore(daysForInt) && includeLast) {
                val daysValue = BigDecimal(Days.daysBetween(lastDate, daysForInt).days / 36500.0)
                val interest = currentAmount.multiply(interestRateValue)
                        .multiply(daysValue).setScale(2, RoundingMode.HALF_UP)
                if (isCumulative) {
                    currentAmount = currentAmount.add(interest)
                } else {
                    cashFlows.add(daysForInt to interest.toDouble())
                }
                // final cash flow
                cashFlows.add(daysForInt to (ptiCharges ?: currentAmount.toDouble()))
            } else {
                // With no stub counted, the balance is dated at the last compounding date and
                // ptiCharges is not used.
                cashFlows.add(lastDate to currentAmount.toDouble())
            }
            return cashFlows
        }

        /**
         * Mirrors frsbInterest, paying each half-year's interest as a positive flow on its 1
         * January or 1 July date. The principal comes back on daysForInt when a stub is counted.
         * Otherwise it comes back on the last interest date reached, or on the open date if none
         * was reached.
         */
        private fun frsbCashFlows(
            amount: Int,
            depositDateOpen: LocalDate,
            daysForInt: LocalDate,
            includeLast: Boolean
        ): List<Pair<LocalDate, Double>> {
            var nextInterestDate = if (depositDateOpen.isOnOrAfter(
                            LocalDate(depositDateOpen.year, 7, 1))) {
                LocalDate(depositDateOpen.year + 1, 1, 1)
            } else {
                LocalDate(depositDateOpen.year, 7, 1)
            }
            var prevDate = depositDateOpen
            val cashFlows = mutableListOf(depositDateOpen to -amount.toDouble())
            while (nextInterestDate.isOnOrBefore(daysForInt)) {
                cashFlows.add(
                        nextInterestDate to (amount *
                        DoubleRateLookup(nextInterestDate.minusDays(1)).rate *
                        (Days.daysBetween(prevDate, nextInterestDate).days - 1) /
                                36000).roundHalfUp(2).toDouble()
                )
                prevDate = nextInterestDate
                nextInterestDate = if (nextInterestDate.isOnOrAfter(
                                LocalDate(nextInterestDate.year, 7, 1))) {
                    LocalDate(nextInterestDate.year + 1, 1, 1)
                } else {
                    LocalDate(nextInterestDate.year, 7, 1)
                }
            }
            if (prevDate.isBefore(daysForInt) && includeLast) {
                cashFlows.add(
                        daysForInt to (amount *
                        DoubleRateLookup(nextInterestDate.minusDays(1)).rate *
                        (Days.daysBetween(prevDate, daysForInt).days - 1) /
                                36000).roundHalfUp(2).toDouble()
                )
                cashFlows.add(daysForInt to amount.toDouble())
            } else {
                cashFlows.add(prevDate to amount.toDouble())
            }
            return cashFlows
        }

        /**
         * Mirrors rdInterest, recording each instalment as a negative flow and ending with one
         * inflow. With includeLast, the inflow is on daysForInt and is ptiCharges when given.
         * Otherwise it is the balance without the pending accrual, dated term months after
         * opening.
         */
        private fun rdCashFlows(
            amount: Int,
            depositDateOpen: LocalDate,
            daysForInt: LocalDate,
            rateOfInterest: Double,
            compoundingDuration: Int,
            isCumulative: Boolean,
            includeLast: Boolean,
            ptiCharges: Double?
        ): List<Pair<LocalDate, Double>> {
            // compound interest
            val monthlyAmount = amount
            val term = Months.monthsBetween(depositDateOpen, daysForInt).months
            var currentAmount = BigDecimal.valueOf(monthlyAmount.toLong())
            var accumulatedInterest = BigDecimal.ZERO
            val cashFlows = mutableListOf(depositDateOpen to -amount.toDouble())
            (1..term).forEach {
                accumulatedInterest = accumulatedInterest.add(
                        (currentAmount.toDouble() *
                        rateOfInterest / 1200).roundHalfUp(2))
                if (isCumulative && it % compoundingDuration == 0) {
                    currentAmount = currentAmount.add(accumulatedInterest)
                    accumulatedInterest = BigDecimal.ZERO
                }
                // add principal
                if (!includeLast || it != term) {
                    currentAmount = currentAmount.add(BigDecimal.valueOf(monthlyAmount.toLong()))
                    // Instalment number it is dated it months after opening; opened 10 Jan,
                    // instalment 2 falls on 10 Mar.
                    cashFlows.add(depositDateOpen.plusMonths(it) to -amount.toDouble())
                }
            }
            if (includeLast) {
                currentAmount = currentAmount.add(accumulatedInterest)
                // ptiCharges replaces the computed balance only on this path; without includeLast
                // it is ignored.
                cashFlows.add(daysForInt to (ptiCharges ?: currentAmount.toDouble()))
            } else {
                cashFlows.add(depositDateOpen.plusMonths(term) to
                        currentAmount.toDouble())
            }
            return cashFlows
        }
    }
}
