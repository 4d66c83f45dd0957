package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.format.insertWithConflict

/**
 * IRR of each SGB held in a portfolio: overall (o), on units already sold (r) and on units still
 * held (h). A null or NaN figure is stored as NULL.
 */
object IrrInSgbTable {
    fun createTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE irr_in_sgb ("
                + " ir_sgb_po_id INTEGER, ir_sgb_sgb_id INTEGER,"
                + " ir_sgb_irr_o REAL, ir_sgb_irr_r REAL, ir_sgb_irr_h REAL,"
                + " PRIMARY KEY (ir_sgb_po_id, ir_sgb_sgb_id)"
                + " )")
    }

    fun saveSgbIrr(db: SQLiteDatabase, portfolioId: Long, sgbId: Long,
                   irrO: Double?, irrR: Double?, irrH: Double?) {
        db.insertWithConflict("irr_in_sgb", ContentValues().apply {
            put("ir_sgb_po_id", portfolioId)
            put("ir_sgb_sgb_id", sgbId)
            put("ir_sgb_irr_o", irrO?.takeUnless { it.isNaN() })
            put("ir_sgb_irr_r", irrR?.takeUnless { it.isNaN() })
            put("ir_sgb_irr_h", irrH?.takeUnless { it.isNaN() })
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
