package app.portfolio

import app.format.getDate
import app.format.getDouble
import app.format.getInt
import app.format.getLong
import app.format.rawQuery2

internal class SgbTransactionQuery(private val id: Long, private val sgb: Sgb) {
    /**
     * Throws IllegalStateException when no row has this id, instead of returning a partial record.
     */
    operator fun invoke(): Sgb.TransactionRecord {
        return rawQuery2(sgb.dbHelper.database,
        "SELECT * FROM transactions_in_sgb WHERE tgb_id=$id").use {
            if (!it.moveToFirst()) {
                error("No transaction record found with requested ID.")
            }
            // SELECT * is safe here only because every column is read by name.
            Sgb.TransactionRecord(it.getLong("tgb_id"), it.getLong("tgb_sgb_id"), it.getLong("tgb_po_id"),
                    SgbTransactionType.codeOf(it.getInt("tgb_type")), it.getDate("tgb_date"),
                    it.getDouble("tgb_amount"), it.getDouble("tgb_charges"), it.getInt("tgb_units"),
                    it.getDouble("tgb_price"))
        }
    }
}
