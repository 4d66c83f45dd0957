/*
 * Uses a bare in-memory SQLite database holding only the gold-bond transaction table. It checks
 * that tgb_e_price stays equal to amount divided by units, both after an insert and after an
 * update.
 */
package app.portfolio

import android.database.sqlite.SQLiteDatabase
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SgbTransactionDaoTest {
    @Test
    fun effectivePriceFollowsAmountOverUnitsOnInsertAndUpdate() {
        val db = SQLiteDatabase.create(null)
        SgbTransactionDao.createTable(db)
        val id = SgbTransactionDao.insertSgbTransaction(
            db, type = SgbTransactionDao.SgbTransactionType.Purchase, date = LocalDate(2023, 3, 1),
            schemeId = 1, policyId = 1, amount = 50100.0, charges = 0.0, units = 10, price = 5000.0
        )
        fun ePrice() = db.rawQuery("SELECT tgb_e_price FROM transactions_in_sgb WHERE tgb_id=?", arrayOf("$id"))
            .use { it.moveToFirst(); it.getDouble(0) }
        // 50100 / 10 = 5010 after the insert, then 30000 / 6 = 5000 once the update changes both
        // amount and units.
        assertEquals(5010.0, ePrice(), 1e-9)
        SgbTransactionDao.updateSgbTransaction(db, id, LocalDate(2023, 3, 2), 30000.0, 0.0, 6, 5000.0)
        assertEquals(5000.0, ePrice(), 1e-9)
    }
}
