/*
 * Creates and fills sale_per_purchase_in_sgb, linking a sale id to a purchase id with a
 * whole-number unit count. Indexes on both ids serve lookups from either side.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import app.format.insert

object SalePerPurchaseInSgbTable {
    private const val TABLE_SGB = "sale_per_purchase_in_sgb"

    fun createTables(db: SQLiteDatabase) {
        // spb_units is INTEGER here, unlike the REAL unit columns of the other sale-per-purchase
        // tables.
        db.execSQL("CREATE TABLE $TABLE_SGB (spb_sa_id INTEGER, spb_pu_id INTEGER, spb_units INTEGER)")
        db.execSQL("CREATE INDEX ${TABLE_SGB}_spb_sa_id ON $TABLE_SGB (spb_sa_id)")
        db.execSQL("CREATE INDEX ${TABLE_SGB}_spb_pu_id ON $TABLE_SGB (spb_pu_id)")
    }

    fun insert(db: SQLiteDatabase, spbSaId: Long, spbPuId: Long, spbUnits: Int): Long {
        val values = ContentValues().apply {
            put("spb_sa_id", spbSaId)
            put("spb_pu_id", spbPuId)
            put("spb_units", spbUnits)
        }
        return db.insert(TABLE_SGB, values)
    }
}
