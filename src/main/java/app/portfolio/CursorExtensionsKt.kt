package app.portfolio

import android.database.Cursor
import app.format.getInt
import app.portfolio.PpfTransactionDao.PpfTransactionType

/**
 * Reads the stored integer code at a column position and maps it through fromCode.
 */
internal fun Cursor.readEnumAt(index: Int): PpfTransactionType {
    return PpfTransactionType.fromCode(getInt(index))
}

/**
 * Same mapping, but looks the column up by name.
 */
internal fun Cursor.readEnumColumn(name: String): PpfTransactionType {
    return PpfTransactionType.fromCode(getInt(name))
}
