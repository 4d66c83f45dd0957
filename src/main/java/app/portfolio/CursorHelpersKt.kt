/*
 * Reads enum columns from a Cursor by matching the stored text to a constant name in
 * DepositTable's enums, looking the column up either by index or by name.
 */
package app.portfolio

import android.database.Cursor

internal fun Cursor.getTypeAt(index: Int): DepositTable.DepositType = readTypeAt(index)

internal fun Cursor.getTypeByName(columnName: String): DepositTable.DepositType = readTypeByName(columnName)

internal fun Cursor.getKindByName(columnName: String): DepositTable.TenureUnit = readKindByName(columnName)

private fun Cursor.readTypeAt(index: Int): DepositTable.DepositType {
    val name = getString(index)
    // valueOf throws IllegalArgumentException when the text matches no constant name exactly,
    // including case.
    return DepositTable.DepositType.valueOf(name)
}

private fun Cursor.readTypeByName(columnName: String): DepositTable.DepositType {
    // getColumnIndexOrThrow throws when the column is absent from the result set.
    val name = getString(getColumnIndexOrThrow(columnName))
    return DepositTable.DepositType.valueOf(name)
}

private fun Cursor.readKindByName(columnName: String): DepositTable.TenureUnit {
    val name = getString(getColumnIndexOrThrow(columnName))
    return DepositTable.TenureUnit.valueOf(name)
}
