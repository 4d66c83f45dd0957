/*
 * Thin SQLiteDatabase wrappers that fill in the null arguments of the platform calls, so callers
 * pass only the table and values.
 */
package app.format

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

fun SQLiteDatabase.delete(table: String): Int {
    // A null where clause deletes every row; the return is the number deleted.
    return this.delete(table, null, null)
}

fun SQLiteDatabase.insert(table: String, values: ContentValues): Long {
    // With no null-column hack, empty ContentValues cannot be inserted; the platform returns -1 on
    // failure.
    return this.insert(table, null, values)
}

fun SQLiteDatabase.insertNoConflict(table: String, values: ContentValues): Long {
    return this.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_NONE)
}

fun SQLiteDatabase.insertWithConflict(table: String, values: ContentValues, conflictAlgorithm: Int): Long {
    return this.insertWithOnConflict(table, null, values, conflictAlgorithm)
}

fun SQLiteDatabase.queryDistinct(
    table: String,
    columns: Array<String>? = null,
    selection: String? = null,
    selectionArgs: Array<String>? = null,
    groupBy: String? = null,
    having: String? = null,
    orderBy: String? = null,
    limit: String? = null,
    distinct: Boolean = false
): Cursor {
    // distinct moves last and defaults to false, so callers name only the arguments they need.
    return this.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)
}

fun SQLiteDatabase.rawQuery2(sql: String): Cursor {
    // No bind arguments are passed, so sql must not contain ? placeholders.
    return this.rawQuery(sql, null)
}
