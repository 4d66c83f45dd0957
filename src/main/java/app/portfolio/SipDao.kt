/*
 * Stores rows of the sips table: createTable builds it with indexes on si_po_id and si_sc_id,
 * insertSip adds a row, and the update methods rewrite rows chosen by si_id. The exception is
 * updateSchemeId, which chooses rows by their scheme column instead.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.format.formatIsoDate
import app.format.insert
import org.joda.time.LocalDate

object SipDao {
	fun createTable(db: SQLiteDatabase) {
		db.execSQL("CREATE TABLE sips ( si_id INTEGER PRIMARY KEY, si_uuid TEXT,"
				+ " si_po_id INTEGER, si_sc_id INTEGER,"
				+ " si_start_date TEXT, si_amount REAL, si_installments INTEGER,"
				+ " si_frequency TEXT, si_custom_frequency TEXT DEFAULT '' NOT NULL"
				+ " )")
		db.execSQL("CREATE INDEX sips_si_po_id ON sips (si_po_id)")
		db.execSQL("CREATE INDEX sips_si_sc_id ON sips (si_sc_id)")
	}

	fun insertSip(
			db: SQLiteDatabase, uuid: String, poId: Long, scId: Long,
			startDate: LocalDate, amount: Double, installments: Int,
			frequency: String, frequencyCustom: String): Long {
		return db.insert("sips", ContentValues().apply {
			put("si_uuid", uuid)
			put("si_po_id", poId)
			put("si_sc_id", scId)
			put("si_start_date", startDate.formatIsoDate())
			put("si_amount", amount)
			put("si_installments", installments)
			put("si_frequency", frequency)
			put("si_custom_frequency", frequencyCustom)
		})
	}

	/**
	 * Returns the number of rows changed, which is 0 when no row has this si_id.
	 */
	fun updateInstallments(db: SQLiteDatabase, id: Long, installments: Int): Int {
		return db.update("sips", ContentValues().apply {
			put("si_installments", installments)
		}, "si_id=?", arrayOf(id.toString()))
	}

	fun updateSip(
			db: SQLiteDatabase, id: Long, startDate: LocalDate,
			amount: Double, installments: Int, frequency: String,
			frequencyCustom: String): Int {
		// Rewrites every editable field, but si_uuid, si_po_id and si_sc_id keep their stored
		// values.
		return db.update("sips", ContentValues().apply {
			put("si_start_date", startDate.formatIsoDate())
			put("si_amount",      amount)
			put("si_installments",   installments)
			put("si_frequency",      frequency)
			put("si_custom_frequency", frequencyCustom)
		}, "si_id=?", arrayOf(id.toString()))
	}

	fun updateSchemeId(db: SQLiteDatabase, id: Long, scId: Long): Int {
		return db.update("sips", ContentValues().apply {
			// id is matched against si_sc_id, not si_id, so every row of scheme id moves to scId.
			// For example, id 5 with scId 9 turns each si_sc_id of 5 into 9 and returns how many
			// rows moved.
			put("si_sc_id", scId)
		}, "si_sc_id=?", arrayOf(id.toString()))
	}
}
