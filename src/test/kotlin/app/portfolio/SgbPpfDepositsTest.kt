/*
 * Covers three kinds of holding on one fresh database. Gold-bond purchases, sales and interest
 * credits go through db.sgb; PPF deposits, withdrawals and yearly interest go through db.ppf.
 * Fixed-deposit valuation, saving, early closure and deletion go through Deposits and db.deposits.
 * Every transaction is booked to the portfolio at the lowest position. Results are read back from
 * the tables the repositories write, so the tests pin column values as well as the returned
 * Results.
 */
package app.portfolio

import app.portfolio.PpfTransactionDao.PpfTransactionType
import app.portfolio.SgbTransactionDao.SgbTransactionType
import app.portfolio.TransactionRepository.TransactionRecord
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SgbPpfDepositsTest {
    private val db = freshDatabase()
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()

    @Test
    fun sgbSaleTakesOldestUnitsAndHalfYearlyInterestIsCredited() = runBlocking {
        val sgb = SgbTable.insert(db.database, "SGB2019-20S1", "NSE:SGBJUN27", "Gold Bond", "2019-06-03", "2019-06-07",
            "2019-06-11", 8, 3196, 3146, 2.5, 6, null)
        val repo = db.sgb
        // Builds a record with id −1, an amount of units × price and no charges. runBlocking is
        // nested inside the test's own runBlocking so that save can be called as a plain function.
        fun save(type: SgbTransactionType, date: LocalDate, units: Int, price: Double) =
            runBlocking { repo.saveTransaction(TransactionRecord(-1, sgb, po, type, date, units * price, 0.0, units, price)) }
        assertTrue(save(SgbTransactionType.Purchase, LocalDate(2019, 6, 11), 10, 3196.0).isSuccess)
        assertTrue(save(SgbTransactionType.Purchase, LocalDate(2020, 6, 1), 10, 4500.0).isSuccess)
        // Selling 12 units at 5000 (60000) takes all 10 of the 2019 lot and 2 of the 2020 lot. The
        // cost is 31960 + 9000, so the gain is 19040.
        assertTrue(save(SgbTransactionType.Sale, LocalDate(2021, 1, 4), 12, 5000.0).isSuccess)

        assertEquals(listOf(10L, 2L), db.longs("SELECT spb_units FROM sale_per_purchase_in_sgb, transactions_in_sgb " +
                "WHERE spb_pu_id = tgb_id ORDER BY tgb_date"))
        assertEquals(60000.0 - (10 * 3196.0 + 2 * 4500.0), db.doubles("SELECT tgb_net_gain FROM transactions_in_sgb WHERE tgb_type=1").single(), 0.01)
        // 3196 x 2.5 % for half a year = 39.95 a unit; 10 units held on the first payout date.
        assertEquals(399.5, db.doubles("SELECT tgb_amount FROM transactions_in_sgb WHERE tgb_type=2 ORDER BY tgb_date").first(), 0.001)
        // By the 2021-06-11 payout, 12 of the 20 units had been sold, so that credit row carries 8
        // units.
        assertEquals(listOf(8L), db.longs("SELECT tgb_units FROM transactions_in_sgb WHERE tgb_type=2 AND tgb_date='2021-06-11'"))
        // A sale larger than the holding is refused.
        assertFalse(save(SgbTransactionType.Sale, LocalDate(2021, 2, 1), 20, 5000.0).isSuccess)
    }

    @Test
    fun ppfInterestIsCreditedOnMarchThirtyFirstAndCountsTheLimit() = runBlocking {
        val ppf = db.ppf
        // The deposit falls on the 3rd, so April counts. Its interest row (tip_type 1) is dated 31
        // March, at the end of the financial year.
        assertTrue(ppf.insertTransaction(po, PpfTransactionType.Deposit, LocalDate(2022, 4, 3), 100000).isSuccess)
        // 7.1 % on 100000 for twelve months.
        assertEquals(listOf(7100L), db.longs("SELECT tip_amount FROM transactions_in_ppf WHERE tip_type=1 AND tip_date='2023-03-31'"))
        // The second year earns 7.1 % on 107100, which is 7604.1, stored as 7604. The balance at
        // 2024-03-31 is therefore 107100 + 7604.
        assertEquals(107100 + 7604, ppf.tipBalance(db.database, po, LocalDate(2024, 3, 31)))

        // Deposits above the yearly limit of 150000 earn nothing; a deposit after the 5th misses its month.
        assertTrue(ppf.insertTransaction(po, PpfTransactionType.Deposit, LocalDate(2022, 4, 10), 100000).isSuccess)
        // Only 50000 of this 100000 fits under the 150000 limit, and that is what
        // tip_adjusted_amount records. It misses April, so it earns 50000 × 7.1 % × 11 / 12 =
        // 3254.17, stored as 3254, on top of the 7100.
        assertEquals(listOf(50000L), db.longs("SELECT tip_adjusted_amount FROM transactions_in_ppf WHERE tip_date='2022-04-10'"))
        assertEquals(listOf(7100L + 3254L), db.longs("SELECT tip_amount FROM transactions_in_ppf WHERE tip_type=1 AND tip_date='2023-03-31'"))

        assertTrue(ppf.insertTransaction(po, PpfTransactionType.Withdrawal, LocalDate(2024, 5, 1), 20000).isSuccess)
        // The balance counts all 200000 deposited, even though only 150000 earned interest. The
        // 2024 credit changes after the second deposit, so it is read back and subtracted rather
        // than hard-coded.
        assertEquals(200000 - 20000 + 7100 + 3254, ppf.tipBalance(db.database, po, LocalDate(2024, 5, 1)) - interestFor2024())
    }

    private fun interestFor2024() = db.longs("SELECT tip_amount FROM transactions_in_ppf WHERE tip_type=1 AND tip_date='2024-03-31'").single().toInt()

    @Test
    fun fixedDepositValueAndEarlyClosure() = runBlocking {
        // 100000 at 7 % compounded quarterly for a year, each quarter's interest rounded to the paisa.
        val value = Deposits.interest(DepositTable.DepositType.FD, 100000, LocalDate(2023, 1, 1), LocalDate(2024, 1, 1), 7.0, 3, true, false)
        // At 1.75 % a quarter, each quarter's interest is rounded before it compounds: 1750, then
        // 1780.63, 1811.79 and 1843.49, giving 107185.91. Compounding without rounding would give
        // 107185.90.
        assertEquals(107185.91, value, 0.001)

        val record = Deposits.DepositRecord(0, po, DepositTable.DepositType.FD, 100000, 100000, 7.0, 3, true, 1,
            DepositTable.TenureUnit.Years, LocalDate(2023, 1, 1), LocalDate(2024, 1, 1), "", 0.0, 0.0, 0.0, 0.0,
            "Bank", "1", "Me", "", "")
        assertTrue(db.deposits.saveDeposit(record).isSuccess)
        val id = db.longs("SELECT deposit_id FROM deposits").single()
        // closeDeposit stores the interest, charges and maturity amount it is given (100000 + 3000
        // − 500 = 102500). They are read back below column by column.
        assertTrue(db.deposits.closeDeposit(id, LocalDate(2023, 7, 1), 3000.0, 500.0, 102500.0).isSuccess)
        assertEquals(listOf(3000.0, 500.0, 102500.0), db.database.rawQuery(
            "SELECT deposit_interest, deposit_premature_closure_charges, deposit_maturity_amount FROM deposits", null).use {
            it.moveToFirst(); listOf(it.getDouble(0), it.getDouble(1), it.getDouble(2))
        })
        db.deposits.deleteDeposit(id)
        assertEquals(0L, db.longs("SELECT COUNT(*) FROM deposits").single())
    }
}
