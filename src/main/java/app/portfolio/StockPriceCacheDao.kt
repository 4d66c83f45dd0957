/*
 * Caches daily open and close prices in stock_price_cache, with one row per stock and date.
 * insertPrice replaces any row already at that key, and both queries return cursors of (date,
 * close) pairs that the caller must close.
 */
package app.portfolio

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.format.formatIsoDate
import app.format.insertWithConflict
import app.format.rawQuery2
import org.joda.time.LocalDate

object StockPriceCacheDao {
	fun createTable(db: SQLiteDatabase) {
		db.execSQL("CREATE TABLE stock_price_cache ("
				+ " spc_st_id INTEGER, spc_date TEXT, spc_open REAL, spc_close REAL,"
				+ " spc_interpolated INTEGER, PRIMARY KEY (spc_st_id, spc_date)"
				+ " )")
	}

	fun deletePricesForStock(db: SQLiteDatabase, stockId: Long): Int {
		return db.delete("stock_price_cache", "spc_st_id=?", arrayOf(stockId.toString()))
	}

	fun queryPrices(
			db: SQLiteDatabase, stockId: Long,
			fromDate: LocalDate, toDate: LocalDate,
			excludeInterpolated: Boolean): Cursor {
		// Dates are compared as text, and BETWEEN includes both ends, so rows dated fromDate and
		// toDate are both returned, oldest first.
		return db.rawQuery2(("SELECT spc_date, spc_close"
				+ " FROM stock_price_cache"
				+ " WHERE spc_st_id = " + stockId + " "
				+ (if (excludeInterpolated) "AND spc_interpolated = 0" else "")
				+ " AND spc_date BETWEEN '" + fromDate.formatIsoDate() + "'"
				+ " AND '" + toDate.formatIsoDate() + "'"
				+ " ORDER BY spc_date"))
	}

	fun queryLatestPrice(db: SQLiteDatabase, stockId: Long): Cursor {
		// Takes the newest row that is not interpolated; the cursor is empty when the stock has
		// none.
		return db.rawQuery2("SELECT spc_date, spc_close FROM stock_price_cache"
				+ " WHERE spc_st_id = " + stockId + " AND spc_interpolated = 0"
				+ " ORDER BY spc_date DESC LIMIT 1")
	}

	fun insertPrice(
			db: SQLiteDatabase, stockId: Long, date: String,
			open: String, close: String, interpolated: Boolean) {
		// CONFLICT_REPLACE means a second price for the same stock and date overwrites the first
		// instead of failing.
		db.insertWithConflict("stock_price_cache", ContentValues().apply {
			put("spc_st_id", stockId)
			put("spc_date", date)
			put("spc_open", open)
			put("spc_close", close)
			put("spc_interpolated", interpolated)
		}, SQLiteDatabase.CONFLICT_REPLACE)
	}
}
