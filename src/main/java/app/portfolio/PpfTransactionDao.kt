/*
 * Creates and writes the transactions_in_ppf table. Each row is one dated amount, tied to a policy
 * id through tip_po_id and typed by a PpfTransactionType code. insertPpfTransaction adds rows.
 * Other methods edit a single row by id, either its date and amount or its adjusted amount, or
 * they clear or delete every row of a policy. Nothing here reads rows back.
 */
package app.portfolio

import android.database.sqlite.SQLiteDatabase
import app.format.formatIsoDate
import app.format.insertNoConflict
import java.util.UUID
import org.joda.time.LocalDate

object PpfTransactionDao {

    /**
     * Uses a plain CREATE TABLE with no IF NOT EXISTS, so running it again on the same database
     * throws. The two indexes serve lookups by type and by date.
     */
    fun createTable(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE transactions_in_ppf ( " +
                    "tip_id INTEGER PRIMARY KEY, " +
                    "tip_uuid TEXT, " +
                    "tip_po_id INTEGER, " +
                    "tip_date TEXT, " +
                    "tip_type INTEGER, " +             // PpfTransactionType
                    "tip_amount INTEGER, " +
                    "tip_adjusted_amount INTEGER DEFAULT 0)"
        )
        db.execSQL("CREATE INDEX transactions_in_ppf_tip_type ON transactions_in_ppf (tip_type)")
        db.execSQL("CREATE INDEX transactions_in_ppf_tip_date ON transactions_in_ppf (tip_date)")
    }

    /**
     * Returns the number of rows removed, which is zero when the policy has none.
     */
    fun deleteByPolicyId(db: SQLiteDatabase, policyId: Long): Int =
        db.delete("transactions_in_ppf", "tip_po_id = ?", arrayOf(policyId.toString()))

    /**
     * tip_adjusted_amount is not written, so a new row takes the column default of 0. The returned
     * id is whatever insertNoConflict yields.
     */
    fun insertPpfTransaction(
        db: SQLiteDatabase,
        policyId: Long,
        date: LocalDate,
        type: PpfTransactionType,
        amount: Int,
        uuid: String = UUID.randomUUID().toString()
    ): Long {
        val values = android.content.ContentValues()
        values.put("tip_uuid", uuid)
        values.put("tip_po_id", policyId)
        values.put("tip_date", date.formatIsoDate())
        values.put("tip_type", type.code)
        values.put("tip_amount", amount)
        return db.insertNoConflict("transactions_in_ppf", values)
    }

    /**
     * Sets every row of the policy back to 0, the same value a fresh insert gets, and returns how
     * many rows matched.
     */
    fun resetAdjustedAmounts(db: SQLiteDatabase, policyId: Long): Int {
        val values = android.content.ContentValues()
        values.put("tip_adjusted_amount", 0)
        return db.update("transactions_in_ppf", values, "tip_po_id=?", arrayOf(policyId.toString()))
    }

    /**
     * Only date and amount change; type, policy, uuid and adjusted amount keep their stored
     * values. Returns 0 if no row has this id.
     */
    fun updatePpfTransaction(
        db: SQLiteDatabase,
        id: Long,
        date: LocalDate,
        amount: Int
    ): Int {
        val values = android.content.ContentValues()
        values.put("tip_date", date.formatIsoDate())
        values.put("tip_amount", amount)
        return db.update(
            "transactions_in_ppf",
            values,
            "tip_id=?",
            arrayOf(id.toString())
        )
    }

    fun updateAdjustedAmount(db: SQLiteDatabase, id: Long, adjustedAmount: Int): Int {
        val values = android.content.ContentValues()
        values.put("tip_adjusted_amount", adjustedAmount)
        return db.update(
            "transactions_in_ppf",
            values,
            "tip_id=?",
            arrayOf(id.toString())
        )
    }

    /**
     * tip_type stores the code, not the name or the declaration order, so existing codes must keep
     * their numbers. fromCode throws IllegalArgumentException for a code with no entry.
     */
    enum class PpfTransactionType(val code: Int) {
        Deposit(0),
        InterestEarned(1),
        Withdrawal(2),
        Loan(3),
        LoanRepaid(4),
        InterestPaid(5);

        companion object {
            fun fromCode(code: Int): PpfTransactionType = entries.firstOrNull { it.code == code }
                ?: throw IllegalArgumentException("Unexpected value $code")
        }
    }
}
