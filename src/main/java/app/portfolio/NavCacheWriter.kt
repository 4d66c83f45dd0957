/*
 * Inserts rows into nav_cache through one precompiled statement with four parameters. Each
 * insertRow call rebinds it and runs it, and close releases it, so no insert can follow close.
 */
package app.portfolio

import android.database.sqlite.SQLiteDatabase

import java.io.Closeable

class NavCacheWriter(db: SQLiteDatabase) : Closeable {
    /**
     * With no column list, the four values fill nav_cache's columns in their declared order.
     */
    private val statement = db.compileStatement("INSERT INTO nav_cache VALUES (?, ?, ?, ?)")

    fun insertRow(id: Long, date: String, value: Double, flag: Boolean) {
        statement.bindLong(1, id)
        statement.bindString(2, date)
        statement.bindDouble(3, value)
        // The Boolean is stored as 1 or 0, since the statement binds only numbers here.
        statement.bindLong(4, if (flag) 1L else 0L)
        statement.executeInsert()
    }

    override fun close() {
        statement.close()
    }
}
