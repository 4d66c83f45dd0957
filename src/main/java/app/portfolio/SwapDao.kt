/*
 * Stores rows of the swps table, which has the same column layout as sips. Inserts take a uuid
 * plus sw_po_id and sw_sc_id values, updates address rows by sw_id, and updateSchemeId chooses
 * rows by their scheme column instead.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.format.formatIsoDate
import app.format.insert
import org.joda.time.LocalDate

object SwapDao {
	fun createTable(db: SQLiteDatabase) {
		db.execSQL("CREATE TABLE swps ( sw_id INTEGER PRIMARY KEY, sw_uuid TEXT,"
				+ " sw_po_id INTEGER, sw_sc_id INTEGER,"
				+ " sw_start_date TEXT, sw_amount REAL, sw_installments INTEGER,"
				+ " sw_frequency TEXT, sw_custom_frequency TEXT DEFAULT '' NOT NULL)")
		db.execSQL("CREATE INDEX swps_sw_po_id ON swps (sw_po_id)")
		db.execSQL("CREATE INDEX swps_sw_sc_id ON swps (sw_sc_id)")
	}

	fun insertSwap(
			db: SQLiteDatabase, uuid: String, poId: Long, scId: Long,
			startDate: LocalDate, amount: Double, installments: Int,
			frequency: String, frequencyCustom: String): Long {
		return db.insert("swps", ContentValues().apply {
			put("sw_uuid", uuid)
			put("sw_po_id", poId)
			put("sw_sc_id", scId)
			put("sw_start_date", startDate.formatIsoDate())
			put("sw_amount", amount)
			put("sw_installments", installments)
			put("sw_frequency", frequency)
			put("sw_custom_frequency", frequencyCustom)
		})
	}

	/**
	 * Returns the number of rows whose installments changed, which is 0 when no row has this
	 * sw_id.
	 */
	fun updateInstallments(db: SQLiteDatabase, id: Long, installments: Int): Int {
		return db.update("swps", ContentValues().apply {
			put("sw_installments", installments)
		}, "sw_id=?", arrayOf(id.toString()))
	}

	fun updateSwap(
			db: SQLiteDatabase, id: Long, startDate: LocalDate,
			amount: Double, installments: Int, frequency: String,
			frequencyCustom: String): Int {
		// Rewrites every editable field but leaves sw_uuid, sw_po_id and sw_sc_id as stored.
		return db.update("swps", ContentValues().apply {
			put("sw_start_date", startDate.formatIsoDate())
			put("sw_amount",      amount)
			put("sw_installments",   installments)
			put("sw_frequency",      frequency)
			put("sw_custom_frequency", frequencyCustom)
		}, "sw_id=?", arrayOf(id.toString()))
	}

	fun updateSchemeId(db: SQLiteDatabase, id: Long, scId: Long): Int {
		// id is compared with sw_sc_id, so all rows of scheme id move to scId. For example, id 3
		// with scId 7 turns every sw_sc_id of 3 into 7.
		return db.update("swps", ContentValues().apply {
			put("sw_sc_id", scId)
		}, "sw_sc_id=?", arrayOf(id.toString()))
	}
}
