package app.portfolio

import android.database.sqlite.SQLiteDatabase

/**
 * Cached daily NAVs of a scheme. NavCacheWriter inserts rows without a column list, so the
 * columns must stay in this order: scheme id, date, NAV, interpolated flag.
 */
object NavCacheTable {
    fun createTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE nav_cache ("
                + " nc_sc_id INTEGER, nc_date TEXT, nc_nav REAL, nc_interpolated INTEGER,"
                + " PRIMARY KEY (nc_sc_id, nc_date)"
                + " )")
    }

    fun clearNavCache(db: SQLiteDatabase, schemeId: Long): Int {
        return db.delete("nav_cache", "nc_sc_id=?", arrayOf(schemeId.toString()))
    }
}
