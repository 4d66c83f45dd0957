/*
 * Keeps one numeric setting in row 1 of db_info. readValue returns the caller's default when that
 * row is missing or its value is NULL. writeValue replaces row 1 in full. createTable must run
 * before either call.
 */
package app.portfolio

import android.database.sqlite.SQLiteDatabase
import app.format.insertWithConflict
import app.format.queryDistinct
import android.content.ContentValues

object DbInfoTable {
    internal fun createTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE db_info (" +
                " di_id INTEGER PRIMARY KEY," +
                " di_value TEXT" +
                " )")
    }

    internal fun readValue(db: SQLiteDatabase, defaultValue: Double): Double {
        db.queryDistinct("db_info", arrayOf("di_value"), "di_id = ?", arrayOf("1")).use {
            if (it.moveToFirst()) {
                val value = if (it.isNull(0)) null else it.getDouble(0)
                if (value != null) {
                    return value
                }
            }
        }
        return defaultValue
    }

    internal fun writeValue(db: SQLiteDatabase, value: Double) {
        val values = ContentValues()
        values.put("di_id", 1)
        values.put("di_value", value)
        // With CONFLICT_REPLACE, a second write to di_id 1 replaces the existing row instead of
        // failing on the primary key.
        db.insertWithConflict("db_info", values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
