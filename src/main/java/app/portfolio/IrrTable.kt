package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.format.insertWithConflict

/**
 * A table of the IRR of each holding of one kind in a portfolio: overall (o), on units already
 * redeemed or sold (r) and on units still held (h). A null or NaN figure is stored as NULL.
 */
abstract class IrrPerHoldingTable(private val table: String, private val prefix: String, private val holdingColumn: String) {
    fun createTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $table ("
                + " ${prefix}_po_id INTEGER, ${prefix}_$holdingColumn INTEGER,"
                + " ${prefix}_irr_o REAL, ${prefix}_irr_r REAL, ${prefix}_irr_h REAL,"
                + " PRIMARY KEY (${prefix}_po_id, ${prefix}_$holdingColumn)"
                + " )")
    }

    protected fun save(db: SQLiteDatabase, portfolioId: Long, holdingId: Long,
                       irrO: Double?, irrR: Double?, irrH: Double?) {
        db.insertWithConflict(table, ContentValues().apply {
            put("${prefix}_po_id", portfolioId)
            put("${prefix}_$holdingColumn", holdingId)
            put("${prefix}_irr_o", irrO?.takeUnless { it.isNaN() })
            put("${prefix}_irr_r", irrR?.takeUnless { it.isNaN() })
            put("${prefix}_irr_h", irrH?.takeUnless { it.isNaN() })
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }
}

/** IRR of each scheme held in a portfolio. */
object IrrTable : IrrPerHoldingTable("irr", "ir", "sc_id") {
    fun saveSchemeIrr(db: SQLiteDatabase, portfolioId: Long, schemeId: Long,
                      irrO: Double?, irrR: Double?, irrH: Double?) = save(db, portfolioId, schemeId, irrO, irrR, irrH)
}
