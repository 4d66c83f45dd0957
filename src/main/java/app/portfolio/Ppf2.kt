package app.portfolio

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.finance.PensionRules
import app.format.formatIsoDate
import app.format.getDate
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
            dba.store.updateIrr()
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
