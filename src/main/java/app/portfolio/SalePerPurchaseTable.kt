/*
 * Creates sale_per_purchase and adds rows that link a sale id to a purchase id with a fractional
 * unit count, indexed on both ids.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import app.format.insert

object SalePerPurchaseTable {
    private const val TABLE = "sale_per_purchase"

    fun createTables(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE ( sp_sa_id INTEGER, sp_pu_id INTEGER, sp_units REAL )")
        db.execSQL("CREATE INDEX ${TABLE}_sp_sa_id ON $TABLE (sp_sa_id)")
        db.execSQL("CREATE INDEX ${TABLE}_sp_pu_id ON $TABLE (sp_pu_id)")
    }

    /**
     * The table has no key, so duplicate sale and purchase pairs are kept as separate rows.
     */
    fun insert(db: SQLiteDatabase, saId: Long, puId: Long, units: Double): Long {
        val values = ContentValues().apply {
            put("sp_sa_id", saId)
            put("sp_pu_id", puId)
            put("sp_units", units)
        }
        return db.insert(TABLE, values)
    }
}
