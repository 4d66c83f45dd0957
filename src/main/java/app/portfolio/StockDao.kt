/*
 * Keeps the stocks table, where st_id is the key and st_symbol is unique; its NOCASE collation
 * makes every symbol comparison here ignore case. Rows enter as bare placeholders through
 * insertStock, which getIdBySymbol calls when asked to add a missing symbol, or as full records
 * through upsertStock, which updates by symbol before inserting. Neither path writes the price
 * columns, and updatePriceCacheUpdateTime is the only writer of a price-related field here.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.format.getNullableString
import app.format.insertNoConflict
import app.format.queryDistinct

object StockDao {
	fun createTable(db: SQLiteDatabase) {
		db.execSQL("CREATE TABLE stocks ("
				+ " st_id INTEGER PRIMARY KEY, st_isin TEXT COLLATE NOCASE,"
				+ " st_symbol TEXT NOT NULL UNIQUE COLLATE NOCASE,"
				+ " st_symbol_bse TEXT COLLATE NOCASE, st_symbol_nse TEXT COLLATE NOCASE,"
				+ " st_name TEXT COLLATE NOCASE, st_face_value TEXT, st_issued_size TEXT,"
				+ " st_market_cap_category TEXT, st_sector TEXT COLLATE NOCASE,"
				+ " st_industry TEXT COLLATE NOCASE, st_industry_group TEXT COLLATE NOCASE,"
				+ " st_industry_sub_group TEXT COLLATE NOCASE,"
				+ " st_obsolete_identifiers TEXT, st_listed INTEGER, st_price REAL,"
				+ " st_price_date TEXT, st_price_prev REAL,"
				+ " st_bse_open_price TEXT, st_bse_high_price TEXT, st_bse_low_price TEXT,"
				+ " st_bse_close_price TEXT, st_bse_last_price TEXT, st_bse_update_time TEXT,"
				+ " st_nse_open_price TEXT, st_nse_high_price TEXT, st_nse_low_price TEXT,"
				+ " st_nse_close_price TEXT, st_nse_last_price TEXT, st_nse_update_time TEXT,"
				+ " st_price_update_time TEXT, st_price_cache_update_time TEXT"
				+ " )")
		db.execSQL("CREATE INDEX stocks_st_isin ON stocks (st_isin) ")
		db.execSQL("CREATE INDEX stocks_st_symbol ON stocks (st_symbol) ")
		db.execSQL("CREATE INDEX stocks_st_name ON stocks (st_name) ")
	}

	fun deleteStock(db: SQLiteDatabase, id: Long): Int {
		return db.delete("stocks", "st_id=?", arrayOf(id.toString()))
	}

	fun getAllExchangeSymbols(db: SQLiteDatabase): List<String> {
		// Keeps symbols with a BSE: or NSE: prefix; SQLite LIKE ignores ASCII case, so bse:ABC
		// also qualifies.
		db.queryDistinct("stocks", arrayOf("st_symbol"),
				"st_symbol LIKE 'BSE:%' OR st_symbol LIKE 'NSE:%'").use { c ->
			val symbols: MutableList<String> = ArrayList()
			while (c.moveToNext()) {
				// ?.also adds only non-null strings, so a null from getNullableString is skipped.
				c.getNullableString(0)?.also(symbols::add)
			}
			return symbols
		}
	}

	fun getIdBySymbol(db: SQLiteDatabase, symbol: String, add: Boolean = false): Long {
		// Finds st_id by symbol, ignoring case through the column collation. On a miss it returns
		// the new id from insertStock when add is true, and -1 otherwise.
		db.queryDistinct("stocks", arrayOf("st_id"), "st_symbol=?", arrayOf(symbol)).use { c ->
			return if (c.moveToFirst()) c.getLong(0) else
			if (add) insertStock(db, symbol) else -1
		}
	}

	/**
	 * Creates a placeholder row: text fields are empty strings, the name repeats the symbol and
	 * st_listed is 1, while the price columns stay null.
	 */
	fun insertStock(db: SQLiteDatabase, symbol: String): Long {
		return db.insertNoConflict("stocks", ContentValues().apply {
			put("st_isin", "")
			put("st_symbol", symbol)
			put("st_symbol_bse", "")
			put("st_symbol_nse", "")
			put("st_name", symbol)
			put("st_face_value", "")
			put("st_issued_size", "")
			put("st_market_cap_category", "")
			put("st_sector", "")
			put("st_industry", "")
			put("st_industry_group", "")
			put("st_industry_sub_group", "")
			put("st_listed", 1)
		})
	}

	fun upsertStock(
			db: SQLiteDatabase, isin: String, symbol: String,
			symbolBse: String, symbolNse: String,
			name: String, faceValue: String, issuedSize: String,
			marketCapCategory: String, sector: String,
			industry: String, industryGroup: String, industrySubGroup: String,
			listed: Int) {
		val values = ContentValues().apply {
			put("st_isin", isin)
			put("st_symbol", symbol)
			put("st_symbol_bse", symbolBse)
			put("st_symbol_nse", symbolNse)
			put("st_name", name)
			put("st_face_value", faceValue)
			put("st_issued_size", issuedSize)
			put("st_market_cap_category", marketCapCategory)
			put("st_sector", sector)
			put("st_industry", industry)
			put("st_industry_group", industryGroup)
			put("st_industry_sub_group", industrySubGroup)
			put("st_listed", listed)
		}
		// Updates first, keyed on the unique symbol, and inserts only when no row matched. A
		// NOCASE match also rewrites the stored symbol to the caller's casing, so passing abc
		// changes the row saved as ABC to abc.
		if (db.update("stocks", values, "st_symbol=?", arrayOf(symbol)) == 0)
			db.insertNoConflict("stocks", values)
	}

	/**
	 * A null updateTime stores NULL, and the count of updated rows is discarded.
	 */
	fun updatePriceCacheUpdateTime(db: SQLiteDatabase, id: Long, updateTime: String?) {
		db.update("stocks", ContentValues().apply {
			put("st_price_cache_update_time", updateTime)
		}, "st_id=?", arrayOf(id.toString()))
	}
}
