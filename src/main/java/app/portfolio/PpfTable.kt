/*
 * Maintains the ppf table, which holds at most one row per portfolio because ppf_po_id is its
 * primary key. A portfolio gets its row either from insertDefault, with empty text fields and zero
 * targets, or from insertPpf with full details. updateDetails and updateIrr then change that row,
 * and deleteByPortfolioId removes it. Open dates are stored as text from formatIsoDate, and a
 * missing date or IRR is stored as NULL.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import app.format.formatIsoDate
import app.format.insert

import org.joda.time.LocalDate

object PpfTable {
    private const val TABLE = "ppf"

    fun createTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE (
                ppf_po_id INTEGER PRIMARY KEY,
                ppf_bank TEXT,
                ppf_account_number TEXT,
                ppf_account_holder_name TEXT,
                ppf_account_open_date TEXT,
                ppf_nominee TEXT,
                ppf_note TEXT,
                ppf_target INTEGER,
                ppf_target_type INTEGER,
                ppf_irr REAL
            )
            """.trimIndent(),
        )
    }

    fun deleteByPortfolioId(db: SQLiteDatabase, poId: Long): Boolean {
        // True only when the portfolio had a row; the primary key means at most one can match.
        return db.delete(TABLE, "ppf_po_id=?", arrayOf(poId.toString())) == 1
    }

    /**
     * ppf_account_open_date and ppf_irr are not set, and the table declares no defaults, so both
     * start as NULL.
     */
    fun insertDefault(db: SQLiteDatabase, poId: Long): Long {
        val values = ContentValues().apply {
            put("ppf_po_id", poId)
            put("ppf_bank", "")
            put("ppf_account_number", "")
            put("ppf_account_holder_name", "")
            put("ppf_nominee", "")
            put("ppf_note", "")
            put("ppf_target", 0)
            put("ppf_target_type", 0)
        }
        return db.insert(TABLE, values)
    }

    /**
     * Writes a portfolio's PPF row with its details in one insert, as a backup restore does. The
     * target type starts at 0 and ppf_irr is left NULL.
     */
    fun insertPpf(
        db: SQLiteDatabase,
        poId: Long,
        bank: String,
        accountNumber: String,
        accountHolderName: String,
        accountOpenDate: LocalDate?,
        nominee: String,
        note: String,
        target: Int,
    ): Long {
        val values = ContentValues().apply {
            put("ppf_po_id", poId)
            put("ppf_bank", bank)
            put("ppf_account_number", accountNumber)
            put("ppf_account_holder_name", accountHolderName)
            put("ppf_account_open_date", accountOpenDate?.formatIsoDate())
            put("ppf_nominee", nominee)
            put("ppf_note", note)
            put("ppf_target", target)
            put("ppf_target_type", 0)
        }
        return db.insert(TABLE, values)
    }

    fun updateDetails(
        db: SQLiteDatabase,
        poId: Long,
        bank: String,
        accountNumber: String,
        accountHolderName: String,
        accountOpenDate: LocalDate?,
        nominee: String,
        note: String,
        target: Int,
    ): Boolean {
        // ppf_target_type is not in these values, so an update keeps whatever the row already
        // held. ppf_po_id is written back with the same id that the row is matched on.
        val values = ContentValues().apply {
            put("ppf_po_id", poId)
            put("ppf_bank", bank)
            put("ppf_account_number", accountNumber)
            put("ppf_account_holder_name", accountHolderName)
            // A null date is stored as NULL. Otherwise it is stored as text from
            // formatIsoDate.
            put("ppf_account_open_date", accountOpenDate?.formatIsoDate())
            put("ppf_nominee", nominee)
            put("ppf_note", note)
            put("ppf_target", target)
        }
        // False when the portfolio has no PPF row, and no row is created in that case.
        return db.update(TABLE, values, "ppf_po_id=?", arrayOf(poId.toString())) == 1
    }

    fun updateIrr(db: SQLiteDatabase, poId: Long, irr: Double): Boolean {
        val values = ContentValues()
        // A NaN IRR is written as NULL instead of as a number; any other value is stored as given.
        if (irr.isNaN()) {
            values.putNull("ppf_irr")
        } else {
            values.put("ppf_irr", irr)
        }
        return db.update(TABLE, values, "ppf_po_id=?", arrayOf(poId.toString())) == 1
    }
}
