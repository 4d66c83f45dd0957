/*
 * Loads one row of transactions_in_sgb by tgb_id and maps its columns into a TransactionRecord,
 * decoding tgb_type through SgbTransactionType.fromCode.
 */
package app.portfolio

import app.format.getDate
import app.format.getDouble
import app.format.getInt
import app.format.getLong
import app.format.rawQuery2

internal class SgbTransactionQuery(private val id: Long, private val sgb: TransactionRepository) {
    operator fun invoke(): TransactionRepository.TransactionRecord {
        return sgb.dbHelper.database.rawQuery2(
        "SELECT * FROM transactions_in_sgb WHERE tgb_id=$id").use {
            // A missing id throws IllegalStateException through error() rather than returning
            // null, so callers must pass only ids that exist.
            if (!it.moveToFirst()) {
                error("No transaction record found with requested ID.")
            }
            TransactionRepository.TransactionRecord(it.getLong("tgb_id"), it.getLong("tgb_sgb_id"), it.getLong("tgb_po_id"),
                    SgbTransactionDao.SgbTransactionType.fromCode(it.getInt("tgb_type")), it.getDate("tgb_date"),
                    it.getDouble("tgb_amount"), it.getDouble("tgb_charges"), it.getInt("tgb_units"),
                    it.getDouble("tgb_price"))
        }
    }
}
