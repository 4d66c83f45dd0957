/*
 * Maintains the stock_indices table, whose symbols are unique regardless of case. insertIndex and
 * upsertIndex write the identity fields and priority, while unpinAll and setPinned manage the
 * pinned flag.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.format.insertNoConflict

object StockIndexDao {
	fun createTable(db: SQLiteDatabase) {
		db.execSQL("CREATE TABLE stock_indices ("
				+ " sti_id INTEGER PRIMARY KEY, sti_symbol TEXT NOT NULL UNIQUE COLLATE NOCASE,"
				+ " sti_symbol_native TEXT, sti_name TEXT, sti_priority INTEGER,"
				+ " sti_value TEXT, sti_value_date TEXT, sti_value_prev TEXT,"
				+ " sti_value_update_time TEXT, sti_value_cache_update_time TEXT,"
				+ " sti_is_pinned INTEGER DEFAULT 0"
				+ " )")
		db.execSQL("CREATE INDEX stock_indices_sti_name ON stock_indices (sti_name)")
	}

	/**
	 * symbolNative has a default but name does not, so a caller that skips symbolNative must pass
	 * name by its argument name.
	 */
	fun insertIndex(db: SQLiteDatabase, symbol: String, symbolNative: String = "",
					name: String, priority: Int = 0): Long {
		return db.insertNoConflict("stock_indices", ContentValues().apply {
			put("sti_symbol", symbol)
			put("sti_symbol_native", symbolNative)
			put("sti_name", name)
			put("sti_priority", priority)
		})
	}

	fun upsertIndex(db: SQLiteDatabase, symbol: String, symbolNative: String, name: String, priority: Int) {
		val values = ContentValues().apply {
			put("sti_symbol", symbol)
			put("sti_symbol_native", symbolNative)
			put("sti_name", name)
			put("sti_priority", priority)
		}
		// Matches by symbol under NOCASE collation; if no row is updated, the same values are
		// inserted as a new row.
		if (db.update("stock_indices", values, "sti_symbol=?", arrayOf(symbol)) == 0)
			db.insertNoConflict("stock_indices", values)
	}

	fun unpinAll(db: SQLiteDatabase): Int {
		return db.update("stock_indices", ContentValues().apply {
			// With no where clause, every row gets sti_is_pinned set to false, which is bound as
			// 0; the return value is how many rows changed.
			put("sti_is_pinned", false)
		}, null, null)
	}

	fun setPinned(db: SQLiteDatabase, id: Long, pinned: Boolean): Int {
		return db.update("stock_indices", ContentValues().apply {
			put("sti_is_pinned", pinned)
		}, "sti_id=?", arrayOf(id.toString()))
	}
}
