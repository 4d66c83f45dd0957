/*
 * Creates stock_indices_values, which holds at most one open and close pair per index id and date
 * through its composite key.
 */
package app.portfolio

import android.database.sqlite.SQLiteDatabase

object StockIndexValueTable {
	fun createTable(db: SQLiteDatabase) {
		db.execSQL("CREATE TABLE stock_indices_values ("
				+ " siv_sti_id INTEGER, siv_date TEXT, siv_open TEXT, siv_close TEXT,"
				+ " siv_interpolated INTEGER, PRIMARY KEY (siv_sti_id, siv_date)"
				+ " )")
	}
}
