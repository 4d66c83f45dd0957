package app.portfolio

import android.database.Cursor
import app.format.getInt

/**
 * Reads the stored integer code at a column position and maps it through codeOf.
 */
internal fun Cursor.readEnumAt(index: Int): PpfTransactionType {
    return PpfTransactionType.codeOf(getInt(index))
}

/**
 * Same mapping, but looks the column up by name.
 */
internal fun Cursor.readEnumColumn(name: String): PpfTransactionType {
    return PpfTransactionType.codeOf(getInt(name))
}
