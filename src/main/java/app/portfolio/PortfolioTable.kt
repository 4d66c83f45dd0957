/*
 * Manages the portfolios table: its schema and name index, creating portfolios with a new or given
 * UUID, deleting them, renaming them and storing per-asset IRR figures. insertPortfolio places
 * each new portfolio after the highest po_position and adds its default PPF row through PpfTable
 * in the same transaction. deletePortfolio closes the gap left in the positions and, when no
 * portfolio remains, creates a Primary portfolio again.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import app.format.insert
import app.format.rawQuery2

import java.util.UUID

object PortfolioTable {
    private const val TABLE = "portfolios"

    fun createTables(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE (
                po_id INTEGER PRIMARY KEY,
                po_uuid TEXT,
                po_name TEXT,
                po_position INTEGER,
                po_irr_o REAL,
                po_irr_h REAL,
                po_irr_mf_o REAL,
                po_irr_mf_h REAL,
                po_irr_st_o REAL,
                po_irr_st_h REAL,
                po_irr_sgb_h REAL,
                po_irr_deposits_h REAL
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX ${TABLE}_po_name ON $TABLE (po_name)")
    }

    fun addDefaultPortfolios(db: SQLiteDatabase) {
        addDefaultPortfolios(db, false)
    }

    /**
     * Primary is inserted first and Virtual second, each through insertPortfolio, so they take
     * positions in that order and each gets its own PPF row.
     */
    fun addDefaultPortfolios(db: SQLiteDatabase, hasVMF: Boolean) {
        insertPortfolio(db, "Primary")
        if (hasVMF) {
            insertPortfolio(db, "Virtual")
        }
    }

    fun deletePortfolio(db: SQLiteDatabase, id: Long) {
        // Example: deleting the portfolio at position 1 out of 0, 1, 2, 3 shifts 2 and 3 down to 1
        // and 2, so the remaining positions stay gapless once the row is removed.
        db.rawQuery("SELECT po_position FROM $TABLE WHERE po_id=?", arrayOf(id.toString())).use { cursor ->
            cursor.moveToFirst()
            val position = cursor.getInt(0)
            db.execSQL("UPDATE $TABLE SET po_position = po_position - 1 WHERE po_position > $position")
        }
        db.delete(TABLE, "po_id=?", arrayOf(id.toString()))
        // The count runs after the delete, so removing the last portfolio is followed by a new
        // Primary one.
        db.rawQuery2("SELECT COUNT(*) FROM $TABLE").use { cursor ->
            cursor.moveToFirst()
            if (cursor.getInt(0) == 0) {
                addDefaultPortfolios(db, false)
            }
        }
    }

    fun insertPortfolio(db: SQLiteDatabase, name: String): Long {
        // A random UUID becomes the new portfolio's po_uuid.
        return insertPortfolio(db, name, UUID.randomUUID().toString())
    }

    fun insertPortfolio(db: SQLiteDatabase, name: String, uuid: String): Long {
        // The MAX read, the portfolio insert and the PPF insert share one transaction, so if any
        // step throws, none of them commits.
        db.beginTransaction()
        try {
            val id = db.rawQuery("SELECT MAX(po_position) FROM $TABLE", null).use { cursor ->
                // New portfolios go after the last position, or first when the table is empty
                val values = ContentValues().apply {
                    put("po_uuid", uuid)
                    put("po_name", name)
                    // Example: with positions 0, 1 and 2, MAX gives 2 and the new row gets
                    // position 3.
                    put("po_position", if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getInt(0) + 1 else 0)
                }
                val insertedId = db.insert(TABLE, values)
                // The PPF row is keyed by the new po_id and is added only when the insert returned
                // a real row id.
                if (insertedId != -1L) {
                    PpfTable.insertDefault(db, insertedId)
                }
                db.setTransactionSuccessful()
                insertedId
            }
            return id
        } finally {
            db.endTransaction()
        }
    }

    fun renamePortfolio(db: SQLiteDatabase, id: Long, name: String): Boolean {
        val values = ContentValues().apply {
            put("po_name", name)
        }
        // True only when exactly one row matched, so an unknown id gives false.
        return db.update(TABLE, values, "po_id=?", arrayOf(id.toString())) == 1
    }

    /**
     * Like the other IRR setters, a null value clears the column to NULL, and an unknown id
     * updates nothing without raising an error.
     */
    fun updateIrrH(db: SQLiteDatabase, id: Long, value: Double?) {
        val values = ContentValues().apply {
            put("po_irr_h", value)
        }
        db.update(TABLE, values, "po_id=?", arrayOf(id.toString()))
    }

    fun updateIrrDepositsH(db: SQLiteDatabase, id: Long, value: Double?) {
        val values = ContentValues().apply {
            put("po_irr_deposits_h", value)
        }
        db.update(TABLE, values, "po_id=?", arrayOf(id.toString()))
    }

    /**
     * Both mutual fund IRR columns change in one update, o into po_irr_mf_o and h into
     * po_irr_mf_h.
     */
    fun updateIrrMutualFunds(db: SQLiteDatabase, id: Long, o: Double?, h: Double?) {
        val values = ContentValues().apply {
            put("po_irr_mf_o", o)
            put("po_irr_mf_h", h)
        }
        db.update(TABLE, values, "po_id=?", arrayOf(id.toString()))
    }

    fun updateIrrSgbH(db: SQLiteDatabase, id: Long, value: Double?) {
        val values = ContentValues().apply {
            put("po_irr_sgb_h", value)
        }
        db.update(TABLE, values, "po_id=?", arrayOf(id.toString()))
    }

    fun updateIrrStocks(db: SQLiteDatabase, id: Long, o: Double?, h: Double?) {
        val values = ContentValues().apply {
            put("po_irr_st_o", o)
            put("po_irr_st_h", h)
        }
        db.update(TABLE, values, "po_id=?", arrayOf(id.toString()))
    }
}
