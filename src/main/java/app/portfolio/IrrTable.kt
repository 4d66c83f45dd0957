package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.format.insertWithConflict

/**
 * IRR of each scheme held in a portfolio: overall (o), on units already redeemed (r) and on units
 * still held (h). A null or NaN figure is stored as NULL.
 */
object IrrTable {
    fun createTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE irr ("
                + " ir_po_id INTEGER, ir_sc_id INTEGER,"
                + " ir_irr_o REAL, ir_irr_r REAL, ir_irr_h REAL,"
                + " PRIMARY KEY (ir_po_id, ir_sc_id)"
                + " )")
    }

    fun saveSchemeIrr(db: SQLiteDatabase, portfolioId: Long, schemeId: Long,
                      irrO: Double?, irrR: Double?, irrH: Double?) {
        db.insertWithConflict("irr", ContentValues().apply {
            put("ir_po_id", portfolioId)
            put("ir_sc_id", schemeId)
            put("ir_irr_o", irrO?.takeUnless { it.isNaN() })
            put("ir_irr_r", irrR?.takeUnless { it.isNaN() })
            put("ir_irr_h", irrH?.takeUnless { it.isNaN() })
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
