/*
 * Extension getters read a Cursor column by index or by name and convert it to BigDecimal,
 * LocalDate, DateTime or a nullable value. The name-based variants resolve the index with
 * getColumnIndexOrThrow, so an unknown column name throws instead of yielding a default. The
 * nullable variants check isNull before reading, so an SQL NULL becomes Kotlin null.
 */
package app.format

import android.database.Cursor
import java.math.BigDecimal
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * The column is read as a double before roundHalfUp applies the scale, so any digits beyond double
 * precision are already lost before rounding.
 */
fun Cursor.getBigDecimal(i: Int, scale: Int): BigDecimal =
    getDouble(i).roundHalfUp(scale)

fun Cursor.getBigDecimal(columnName: String, scale: Int): BigDecimal =
    getBigDecimal(getColumnIndexOrThrow(columnName), scale)

fun Cursor.getNullableBigDecimal(i: Int, scale: Int): BigDecimal? =
    if (isNull(i)) null else getBigDecimal(i, scale)

fun Cursor.getDate(i: Int): LocalDate = getString(i).parseLocalDateStrict()

fun Cursor.getDate(columnName: String): LocalDate =
    getDate(getColumnIndexOrThrow(columnName))

fun Cursor.getNullableDate(i: Int): LocalDate? =
    if (isNull(i)) null else getString(i).parseLocalDateStrict()

fun Cursor.getNullableDate(columnName: String): LocalDate? {
    val i = getColumnIndexOrThrow(columnName)
    return if (isNull(i)) null else getString(i).parseLocalDateStrict()
}

/**
 * Unlike getDate, this returns null for an SQL NULL column, and it parses with parseDateTime
 * rather than the strict date parser.
 */
fun Cursor.getDateTime(i: Int): DateTime? =
    if (isNull(i)) null else getString(i).parseDateTime()

fun Cursor.getDateTime(columnName: String): DateTime? {
    val i = getColumnIndexOrThrow(columnName)
    return if (isNull(i)) null else getString(i).parseDateTime()
}

fun Cursor.getDouble(columnName: String): Double =
    getDouble(getColumnIndexOrThrow(columnName))

fun Cursor.getNullableDouble(columnName: String): Double? {
    val i = getColumnIndexOrThrow(columnName)
    return if (isNull(i)) null else getDouble(i)
}

fun Cursor.getInt(columnName: String): Int =
    getInt(getColumnIndexOrThrow(columnName))

fun Cursor.getLong(columnName: String): Long =
    getLong(getColumnIndexOrThrow(columnName))

fun Cursor.getString(columnName: String): String =
    getString(getColumnIndexOrThrow(columnName))

fun Cursor.getNullableString(i: Int): String? =
    if (isNull(i)) null else getString(i)

fun Cursor.getNullableString(columnName: String): String? {
    val i = getColumnIndexOrThrow(columnName)
    return if (isNull(i)) null else getString(i)
}
