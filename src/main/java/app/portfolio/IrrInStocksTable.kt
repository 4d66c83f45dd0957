package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.format.insertWithConflict

/**
 * IRR of each stock held in a portfolio: overall (o), on units already sold (r) and on units
 * still held (h). A null or NaN figure is stored as NULL.
 */
object IrrInStocksTable {
    fun createTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE irr_in_stocks ("
                + " ir_st_po_id INTEGER, ir_st_st_id INTEGER,"
                + " ir_st_irr_o REAL, ir_st_irr_r REAL, ir_st_irr_h REAL,"
                + " PRIMARY KEY (ir_st_po_id, ir_st_st_id)"
                + " )")
    }

    fun saveStockIrr(db: SQLiteDatabase, portfolioId: Long, stockId: Long,
                     irrO: Double?, irrR: Double?, irrH: Double?) {
        db.insertWithConflict("irr_in_stocks", ContentValues().apply {
            put("ir_st_po_id", portfolioId)
            put("ir_st_st_id", stockId)
            put("ir_st_irr_o", irrO?.takeUnless { it.isNaN() })
            put("ir_st_irr_r", irrR?.takeUnless { it.isNaN() })
            put("ir_st_irr_h", irrH?.takeUnless { it.isNaN() })
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
