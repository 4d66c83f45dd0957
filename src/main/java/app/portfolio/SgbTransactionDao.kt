/*
 * Creates and writes the transactions_in_sgb table. Each row is a dated purchase, sale or interest
 * entry with an amount, charges, a unit count and a price, linked to a scheme through tgb_sgb_id
 * and to a policy through tgb_po_id. Insert and update both derive tgb_e_price from amount and
 * units, so that column follows the latest amount written. tgb_net_gain and tgb_net_gain_ratio are
 * not written by this object.
 */
package app.portfolio

import android.database.sqlite.SQLiteDatabase
import app.format.formatIsoDate
import app.format.insert
import java.util.UUID
import org.joda.time.LocalDate

object SgbTransactionDao {

    /**
     * Throws if the table already exists. The indexes cover type, date, scheme id and policy id.
     */
    fun createTable(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE transactions_in_sgb (" +
                    "tgb_id INTEGER PRIMARY KEY, " +
                    "tgb_uuid TEXT, " +
                    "tgb_type INTEGER, " +            // SgbTransactionType
                    "tgb_date TEXT, " +
                    "tgb_sgb_id INTEGER, " +
                    "tgb_po_id INTEGER, " +
                    "tgb_amount REAL, " +
                    "tgb_charges REAL, " +
                    "tgb_units INTEGER, " +
                    "tgb_price REAL, " +
                    "tgb_e_price REAL, " +
                    "tgb_net_gain REAL, " +
                    "tgb_net_gain_ratio REAL)"
        )
        db.execSQL("CREATE INDEX transactions_in_sgb_tgb_type ON transactions_in_sgb (tgb_type)")
        db.execSQL("CREATE INDEX transactions_in_sgb_tgb_date ON transactions_in_sgb (tgb_date)")
        db.execSQL("CREATE INDEX transactions_in_sgb_tgb_sgb_id ON transactions_in_sgb (tgb_sgb_id)")
        db.execSQL("CREATE INDEX transactions_in_sgb_tgb_po_id ON transactions_in_sgb (tgb_po_id)")
    }

    /**
     * uuid comes before parameters without defaults, so callers that want the random default must
     * pass the remaining arguments by name.
     */
    fun insertSgbTransaction(
        db: SQLiteDatabase,
        uuid: String = UUID.randomUUID().toString(),
        type: SgbTransactionType,
        date: LocalDate,
        schemeId: Long,
        policyId: Long,
        amount: Double,
        charges: Double,
        units: Int,
        price: Double
    ): Long {
        val values = android.content.ContentValues()
        values.put("tgb_uuid", uuid)
        values.put("tgb_type", type.code)
        values.put("tgb_date", date.formatIsoDate())
        values.put("tgb_sgb_id", schemeId)
        values.put("tgb_po_id", policyId)
        values.put("tgb_amount", amount)
        values.put("tgb_charges", charges)
        values.put("tgb_units", units)
        values.put("tgb_price", price)
        // Dividing the Double amount by the Int units gives a per-unit price from the amount
        // alone, without taking charges out. For example, amount 50100.0 over 10 units stores
        // 5010.0.
        values.put("tgb_e_price", amount / units)
        return db.insert("transactions_in_sgb", values)
    }

    /**
     * Rewrites date, amount, charges, units and price, and recomputes tgb_e_price the same way
     * insert does. Type, uuid, scheme and policy stay as stored.
     */
    fun updateSgbTransaction(
        db: SQLiteDatabase,
        id: Long,
        date: LocalDate,
        amount: Double,
        charges: Double,
        units: Int,
        price: Double
    ): Boolean {
        val values = android.content.ContentValues()
        values.put("tgb_date", date.formatIsoDate())
        values.put("tgb_amount", amount)
        values.put("tgb_charges", charges)
        values.put("tgb_units", units)
        values.put("tgb_price", price)
        values.put("tgb_e_price", amount / units)
        val rows = db.update(
            "transactions_in_sgb",
            values,
            "tgb_id=?",
            arrayOf(id.toString())
        )
        // tgb_id is the primary key, so at most one row can match; false means no row had this id.
        return rows == 1
    }

    /**
     * tgb_type holds these codes, and fromCode throws IllegalArgumentException for any other
     * value.
     */
    enum class SgbTransactionType(val code: Int) {
        Purchase(0),
        Sale(1),
        Interest(2);

        companion object {
            fun fromCode(code: Int): SgbTransactionType = entries.firstOrNull { it.code == code }
                ?: throw IllegalArgumentException("Unexpected value $code")
        }
    }
}
