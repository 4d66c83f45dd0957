/*
 * Creates and fills sale_per_purchase_in_stocks, where each row links a sale id to a purchase id
 * with a REAL unit count. Indexes on ss_sa_id and ss_pu_id serve lookups from either side.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import app.format.insert

object SalePerPurchaseInStocksTable {
    private const val TABLE_STOCKS = "sale_per_purchase_in_stocks"

    fun createTables(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_STOCKS ( ss_sa_id INTEGER, ss_pu_id INTEGER, ss_units REAL )")
        db.execSQL("CREATE INDEX ${TABLE_STOCKS}_ss_sa_id ON $TABLE_STOCKS (ss_sa_id)")
        db.execSQL("CREATE INDEX ${TABLE_STOCKS}_ss_pu_id ON $TABLE_STOCKS (ss_pu_id)")
    }

    /**
     * No uniqueness is enforced, so inserting the same sale and purchase pair twice stores two
     * rows.
     */
    fun insert(db: SQLiteDatabase, saId: Long, puId: Long, units: Double): Long {
        val values = ContentValues().apply {
            put("ss_sa_id", saId)
            put("ss_pu_id", puId)
            put("ss_units", units)
        }
        return db.insert(TABLE_STOCKS, values)
    }
}
