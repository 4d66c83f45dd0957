/*
 * Creates a two-column funds table and inserts rows that carry only a name. fu_id is the INTEGER
 * PRIMARY KEY, so SQLite assigns it when the insert leaves it out.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.format.insert

object FundTable {
    internal fun createTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE funds (" +
                      "fu_id INTEGER PRIMARY KEY," +
                      "fu_name TEXT" +
                      ")")
    }

    internal fun insertFund(db: SQLiteDatabase, name: String): Long {
        val values = ContentValues()
        values.put("fu_name", name)
        return db.insert("funds", values)
    }
}
