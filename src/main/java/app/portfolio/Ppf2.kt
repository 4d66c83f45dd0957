package app.portfolio

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.finance.PensionRules
import app.format.formatIsoDate
import app.format.getDate
import app.format.getFinancialYearStartDate
import app.format.getInt
import app.format.getNullableDate
import android.content.Context
import app.license.Xirr
import kotlin.math.roundToInt
import app.format.getFinancialYear
import app.format.getFinancialYearEnd
import app.format.today
import app.portfolio.PpfTransactionDao.PpfTransactionType
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

/**
 * The PPF account of each portfolio: its transactions, the yearly interest (rates and deposit
 * limits of PensionRules) credited on 31 March, balance and cash flows.
 */
class Ppf2(private val dba: PortfolioDatabase) {

    suspend fun insertTransaction(portfolioId: Long, type: PpfTransactionType, date: LocalDate, amount: Int): Result =
        write(portfolioId) { PpfTransactionDao.insertPpfTransaction(dba.database, portfolioId, date, type, amount) != -1L }

    suspend fun deleteTransaction(portfolioId: Long, transactionId: Long): Result =
        write(portfolioId) { dba.database.delete("transactions_in_ppf", "tip_id=?", arrayOf(transactionId.toString())) == 1 }

    /** Writes and re-credits the interest of the portfolio in one transaction, then tells observers. */
    private suspend fun write(portfolioId: Long, block: () -> Boolean): Result = withContext(PortfolioDatabase.scope.coroutineContext) {
        val db = dba.database
        db.beginTransaction()
        val success = try {
            (block() && recalculate(db, portfolioId)).also { if (it) db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
        if (success) {
            dba.portfolios.updateIrr()
            dba.dispatchChange(notifyBackup = true)
            Result.success()
        } else Result.failure()
    }

    fun getTransactions(portfolioId: Long): Cursor = dba.database.rawQuery(
        "SELECT tip_id, tip_type, tip_date, tip_amount FROM transactions_in_ppf WHERE tip_po_id = ? ORDER BY tip_date, tip_type",
        arrayOf(portfolioId.toString()))

    fun getAllTransactionsReport(): Cursor = dba.database.rawQuery(
        "SELECT po_name, tip_type, tip_date, tip_amount FROM transactions_in_ppf, portfolios WHERE tip_po_id = po_id " +
                "ORDER BY po_name COLLATE NOCASE, tip_date", null)

    /** Re-credits the interest of every portfolio up to the last 31 March. */
    fun recalculateAll() {
        val db = dba.database
        db.beginTransaction()
        try {
            db.rawQuery("SELECT DISTINCT tip_po_id FROM transactions_in_ppf", null).use {
                while (it.moveToNext()) recalculate(db, it.getLong(0))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Deposits less withdrawals up to date. */
    fun tipAmount(db: SQLiteDatabase, portfolioId: Long, date: LocalDate): Int =
        sum(db, portfolioId, date, "CASE tip_type WHEN ${PpfTransactionType.Deposit.code} THEN tip_amount " +
                "WHEN ${PpfTransactionType.Withdrawal.code} THEN -tip_amount ELSE 0 END")

    /** The account balance up to date, credited interest included. */
    fun tipBalance(db: SQLiteDatabase, portfolioId: Long, date: LocalDate): Int =
        sum(db, portfolioId, date, "${sign("tip_type")} * tip_amount")

    fun investedUpTo(portfolioId: Long, date: LocalDate): Int = tipAmount(dba.database, portfolioId, date)

    fun valueUpTo(portfolioId: Long, date: LocalDate): Int = tipBalance(dba.database, portfolioId, date)

    private fun sum(db: SQLiteDatabase, portfolioId: Long, date: LocalDate, value: String): Int =
        db.rawQuery("SELECT IFNULL(SUM($value), 0) FROM transactions_in_ppf WHERE tip_po_id = ? AND tip_date <= ?",
            arrayOf(portfolioId.toString(), date.formatIsoDate())).use { it.moveToFirst(); it.getInt(0) }

    /** Deposits negative and withdrawals positive on their dates, and the balance today. */
    fun ppfCashFlows(db: SQLiteDatabase, portfolioId: Long): List<Pair<LocalDate, Double>> {
        val today = today()
        val cashFlows = ArrayList<Pair<LocalDate, Double>>()
        db.rawQuery("SELECT tip_date, tip_type, tip_amount FROM transactions_in_ppf WHERE tip_po_id = ? AND tip_date <= ? " +
                "AND tip_type IN (${PpfTransactionType.Deposit.code}, ${PpfTransactionType.Withdrawal.code}) ORDER BY tip_date",
            arrayOf(portfolioId.toString(), today.formatIsoDate())).use {
            while (it.moveToNext()) {
                val amount = it.getInt(2).toDouble()
                cashFlows.add(it.getDate(0) to if (it.getInt(1) == PpfTransactionType.Deposit.code) -amount else amount)
            }
        }
        val balance = tipBalance(db, portfolioId, today)
        if (cashFlows.isNotEmpty() && balance > 0) cashFlows.add(today to balance.toDouble())
        return cashFlows
    }

    /** The account's details row of the ppf table (bank, number, holder, open date, nominee, note, target). */
    fun getProperties(portfolioId: Long): Cursor = dba.database.rawQuery(
        "SELECT * FROM ppf WHERE ppf_po_id = ?", arrayOf(portfolioId.toString()))

    suspend fun saveProperties(portfolioId: Long, bank: String, accountNumber: String, holderName: String,
                               openDate: LocalDate?, nominee: String, note: String, target: Int): Result =
        withContext(PortfolioDatabase.scope.coroutineContext) {
            if (PpfTable.updateDetails(dba.database, portfolioId, bank, accountNumber, holderName, openDate, nominee, note, target)) {
                dba.dispatchChange(notifyBackup = true)
                Result.success()
            } else Result.failure()
        }

    /** The latest five transactions up to date, newest first. */
    fun getRecentTransactions(portfolioId: Long, date: LocalDate): Cursor = dba.database.rawQuery(
        "SELECT tip_id, tip_date, tip_type, tip_amount FROM transactions_in_ppf WHERE tip_po_id = ? AND tip_date <= ? " +
                "ORDER BY tip_date DESC, tip_id DESC LIMIT 5", arrayOf(portfolioId.toString(), date.formatIsoDate()))

    /** One row: deposits, interest credited and withdrawals up to date, and the account's IRR. */
    fun getPortfolioSummary(portfolioId: Long, date: LocalDate): Cursor = dba.database.rawQuery(
        "SELECT IFNULL(SUM(CASE tip_type WHEN ${PpfTransactionType.Deposit.code} THEN tip_amount ELSE 0 END), 0) AS tip_v_deposits, " +
                "IFNULL(SUM(CASE tip_type WHEN ${PpfTransactionType.InterestEarned.code} THEN tip_amount ELSE 0 END), 0) AS tip_v_interest_earned, " +
                "IFNULL(SUM(CASE tip_type WHEN ${PpfTransactionType.Withdrawal.code} THEN tip_amount ELSE 0 END), 0) AS tip_v_withdrawals, " +
                "(SELECT ppf_irr FROM ppf WHERE ppf_po_id = ?) AS ppf_irr " +
                "FROM transactions_in_ppf WHERE tip_po_id = ? AND tip_date <= ?",
        arrayOf(portfolioId.toString(), portfolioId.toString(), date.formatIsoDate()))

    /** The open date entered in the account's settings, if any. */
    fun getStartDate(tipId: Long): LocalDate? = getProperties(tipId).use {
        if (it.moveToFirst()) it.getNullableDate("ppf_account_open_date") else null
    }

    /** The date of the account's first transaction, the far end of its record; null without one. */
    fun getEndDate(tipId: Long): LocalDate? = dba.database.rawQuery(
        "SELECT MIN(tip_date) FROM transactions_in_ppf WHERE tip_po_id = ?", arrayOf(tipId.toString())).use {
        if (it.moveToFirst() && !it.isNull(0)) it.getDate(0) else null
    }

    /**
     * The day the account can be closed: it matures after 15 whole financial years following the
     * year it was opened in (opened in FY 2020-21, it matures on 1 April 2036).
     */
    fun getCloseDate(tipId: Long): LocalDate? =
        (getStartDate(tipId) ?: getEndDate(tipId))?.let { LocalDate(it.getFinancialYear() + 16, 4, 1) }

    /** The financial year of date counted from the year of opening (1), or 0 before opening. */
    private fun accountYear(tipId: Long, date: LocalDate): Int =
        (getStartDate(tipId) ?: getEndDate(tipId))?.let { (date.getFinancialYear() - it.getFinancialYear() + 1).coerceAtLeast(0) } ?: 0

    /** From the 3rd to the 6th year: a quarter of the balance at the end of the second year before. */
    fun getMaxLoan(tipId: Long, date: LocalDate): Int {
        val year = accountYear(tipId, date)
        if (year < 3 || year > 6) return 0
        return tipBalance(dba.database, tipId, getFinancialYearEnd(date.getFinancialYear() - 2)).coerceAtLeast(0) / 4
    }

    /**
     * From the 7th year: half the lower of the balances at the end of the fourth year before and of
     * the year before.
     */
    fun getMaxWithdrawal(tipId: Long, date: LocalDate): Int {
        if (accountYear(tipId, date) < 7) return 0
        val fy = date.getFinancialYear()
        val db = dba.database
        return minOf(tipBalance(db, tipId, getFinancialYearEnd(fy - 4)), tipBalance(db, tipId, getFinancialYearEnd(fy - 1)))
            .coerceAtLeast(0) / 2
    }

    /**
     * Progress of an account that is open and not matured on date: deposits of the financial year
     * against the annual target (the yearly limit without one), and interest so far against the
     * value at maturity if the target is deposited each remaining year at today's rate.
     */
    fun getSummary(tipId: Long, date: LocalDate): PpfProgress {
        val maturity = getCloseDate(tipId)
        if (maturity == null || !date.isBefore(maturity)) return PpfProgress(false, 0, 0, 0, 0)
        val db = dba.database
        val fy = date.getFinancialYear()
        val target = getProperties(tipId).use { if (it.moveToFirst()) it.getInt("ppf_target") else 0 }
            .takeIf { it > 0 } ?: PensionRules(date).limit
        val deposited = db.rawQuery("SELECT IFNULL(SUM(tip_amount), 0) FROM transactions_in_ppf WHERE tip_po_id = ? AND tip_type = " +
                "${PpfTransactionType.Deposit.code} AND tip_date >= ? AND tip_date <= ?",
            arrayOf(tipId.toString(), getFinancialYearStartDate(fy).formatIsoDate(), date.formatIsoDate())).use { it.moveToFirst(); it.getInt(0) }
        val interest = sum(db, tipId, date, "CASE tip_type WHEN ${PpfTransactionType.InterestEarned.code} THEN tip_amount ELSE 0 END")
        val rate = PensionRules(date).rate.toDouble() / 100
        var value = tipBalance(db, tipId, date).toDouble() + (target - deposited).coerceAtLeast(0)
        for (year in fy until maturity.getFinancialYear()) {
            value = value * (1 + rate) + if (year + 1 < maturity.getFinancialYear()) target else 0
        }
        return PpfProgress(true, deposited, target, interest, value.roundToInt())
    }

    class PpfProgress(val active: Boolean, val deposited: Int, val target: Int, val interest: Int, val maturityValue: Int)

    /**
     * The account's deposits and withdrawals as if made in each ELSS scheme that has NAVs at hand
     * (units at the NAV of the day or the last one before): the value at the latest NAV and the IRR.
     */
    fun getComparisonWithMfElss(context: Context, tipId: Long): List<ElssComparison> {
        val db = dba.database
        val flows = ppfCashFlows(db, tipId).filter { it.first.isBefore(today()) }
        if (flows.isEmpty()) return emptyList()
        val list = ArrayList<ElssComparison>()
        db.rawQuery("SELECT sc_id, sc_name FROM schemes WHERE sc_subcategory_s = 'ELSS' AND sc_id IN (SELECT nc_sc_id FROM nav_cache) " +
                "ORDER BY sc_name", null).use { c ->
            scheme@ while (c.moveToNext()) {
                val schemeId = c.getLong(0)
                var units = 0.0
                for ((day, amount) in flows) {
                    val nav = navOn(db, schemeId, day) ?: continue@scheme
                    units -= amount / nav
                }
                val latest = navOn(db, schemeId, today()) ?: continue
                val value = units * latest
                list.add(ElssComparison(schemeId, c.getString(1), value.roundToInt(),
                    Xirr.xirrWithDates(flows + (today() to value), true)))
            }
        }
        return list
    }

    private fun navOn(db: SQLiteDatabase, schemeId: Long, date: LocalDate): Double? = db.rawQuery(
        "SELECT nc_nav FROM nav_cache WHERE nc_sc_id = ? AND nc_date <= ? ORDER BY nc_date DESC LIMIT 1",
        arrayOf(schemeId.toString(), date.formatIsoDate())).use { if (it.moveToFirst()) it.getDouble(0) else null }

    class ElssComparison(val schemeId: Long, val schemeName: String, val amount: Int, val xirr: Double)

    companion object {
        /** +1 for money into the account, -1 for money out, 0 for interest paid on a loan. */
        private fun sign(type: String) = "(CASE $type WHEN ${PpfTransactionType.Withdrawal.code} THEN -1 " +
                "WHEN ${PpfTransactionType.Loan.code} THEN -1 WHEN ${PpfTransactionType.InterestPaid.code} THEN 0 ELSE 1 END)"

        /**
         * Drops the interest rows of the portfolio and credits them again for every financial year
         * that ended by today: interest is due each month on the lowest balance between the 5th and
         * the month's end, at that month's PensionRules rate, and the year's sum is credited on 31
         * March. A deposit counts (tip_adjusted_amount) only up to the year's limit and number of
         * deposits.
         */
        private fun recalculate(db: SQLiteDatabase, portfolioId: Long): Boolean {
            db.delete("transactions_in_ppf", "tip_po_id = ? AND tip_type = ${PpfTransactionType.InterestEarned.code}",
                arrayOf(portfolioId.toString()))
            PpfTransactionDao.resetAdjustedAmounts(db, portfolioId)
            // (date, signed adjusted amount)
            val entries = ArrayList<Pair<LocalDate, Int>>()
            var year = 0
            var deposited = 0
            var deposits = 0
            db.rawQuery("SELECT tip_id, tip_date, tip_type, tip_amount FROM transactions_in_ppf WHERE tip_po_id = ? ORDER BY tip_date, tip_id",
                arrayOf(portfolioId.toString())).use {
                while (it.moveToNext()) {
                    val date = it.getDate(1)
                    val type = PpfTransactionType.fromCode(it.getInt(2))
                    var amount = it.getInt(3)
                    if (type == PpfTransactionType.Deposit) {
                        val rules = PensionRules(date)
                        if (date.getFinancialYear() != year) { year = date.getFinancialYear(); deposited = 0; deposits = 0 }
                        deposits++
                        amount = if (rules.period != -1 && deposits > rules.period) 0 else amount.coerceAtMost(rules.limit - deposited)
                        deposited += amount
                    }
                    PpfTransactionDao.updateAdjustedAmount(db, it.getLong(0), amount)
                    val sign = when (type) {
                        PpfTransactionType.Withdrawal, PpfTransactionType.Loan -> -1
                        PpfTransactionType.InterestPaid -> 0
                        else -> 1
                    }
                    entries.add(date to sign * amount)
                }
            }
            if (entries.isEmpty()) return true
            val today = today()
            var yearEnd = entries.first().first.getFinancialYearEnd()
            var month = entries.first().first.withDayOfMonth(1)
            var balance = 0
            var index = 0
            var interest = BigDecimal.ZERO
            while (!yearEnd.isAfter(today)) {
                val monthEnd = month.plusMonths(1).minusDays(1)
                // Balance at the close of the 5th, then the lowest after each later entry of the month.
                while (index < entries.size && entries[index].first.dayOfMonth <= 5 && !entries[index].first.isAfter(monthEnd)) {
                    balance += entries[index++].second
                }
                var lowest = balance
                while (index < entries.size && !entries[index].first.isAfter(monthEnd)) {
                    balance += entries[index++].second
                    lowest = minOf(lowest, balance)
                }
                interest += BigDecimal(lowest.coerceAtLeast(0)).multiply(PensionRules(month).rate)
                    .divide(BigDecimal(1200), 10, RoundingMode.HALF_UP)
                if (monthEnd == yearEnd) {
                    val credit = interest.setScale(0, RoundingMode.HALF_UP).toInt()
                    if (credit > 0) {
                        PpfTransactionDao.insertPpfTransaction(db, portfolioId, yearEnd, PpfTransactionType.InterestEarned, credit)
                        balance += credit
                    }
                    interest = BigDecimal.ZERO
                    yearEnd = yearEnd.plusYears(1)
                }
                month = month.plusMonths(1)
            }
            return true
        }
    }
}
