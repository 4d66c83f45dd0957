/*
 * Checks that editing, moving or deleting stock transactions re-runs the first-in-first-out
 * matching of sales to purchase lots. Each test books into the lowest-positioned portfolio and one
 * stock added by symbol. Matches are read from sale_per_purchase_in_stocks and the gain from the
 * sale row. id finds a row by ts_type and ts_date, so each test keeps those pairs unique.
 */
package app.portfolio

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StockEditsTest {
    private val db = freshDatabase()
    private val stocks = db.stocks
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
    private val st = StockDao.getIdBySymbol(db.database, "RELIANCE", add = true)

    private fun id(type: Int, date: String) = db.longs("SELECT ts_id FROM transactions_in_stocks WHERE ts_type=? AND ts_date=?", type, date).single()
    /**
     * Each match reads as the purchase date and the matched units, with the units printed as a
     * real such as 10.0.
     */
    private fun matched() = db.strings("SELECT ts_date || ':' || ss_units FROM sale_per_purchase_in_stocks, transactions_in_stocks WHERE ss_pu_id = ts_id ORDER BY ts_date")
    private fun gain() = db.doubles("SELECT ts_net_gain FROM transactions_in_stocks WHERE ts_type=1").single()

    @Test
    fun editsAndDeletesReRunFifoAndDividendIsKept() = runBlocking {
        // Purchase arguments are amount, charges, price and units. Sale arguments are units,
        // price, charges and amount.
        stocks.addPurchase(po, st, "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
        stocks.addPurchase(po, st, "2024-03-01", 1200.0, 0.0, 120.0, 10.0)
        stocks.addSale(po, st, "2024-09-02", 5.0, 150.0, 0.0, 750.0)
        assertTrue(stocks.addDividend(po, st, "2024-08-01", 80.0).isSuccess)
        assertEquals(listOf(80.0), db.doubles("SELECT ts_amount FROM transactions_in_stocks WHERE ts_type=3"))

        // The first lot gets dearer: the sale's gain follows.
        assertTrue(stocks.updatePurchase(id(0, "2024-01-02"), "2024-01-02", 1100.0, 0.0, 110.0, 10.0).isSuccess)
        // At 110 the 5 sold units cost 550 against the 750 received, so the gain drops from 250 to
        // 200.
        assertEquals(750.0 - 550.0, gain(), 1e-6)
        // Selling more units takes the rest of the first lot and part of the second.
        assertTrue(stocks.updateSale(id(1, "2024-09-02"), "2024-09-02", 1800.0, 0.0, 150.0, 12.0).isSuccess)
        assertEquals(listOf("2024-01-02:10.0", "2024-03-01:2.0"), matched())
        // The 12 units cost 10 × 110 = 1100 plus 2 × 120 = 240, against the 1800 received.
        assertEquals(1800.0 - 1100.0 - 240.0, gain(), 1e-6)
        // Moving the first lot after the sale would leave the sale uncovered: refused.
        assertFalse(stocks.updatePurchase(id(0, "2024-01-02"), "2024-10-01", 1100.0, 0.0, 110.0, 10.0).isSuccess)
        // Deleting the sale removes its matches too. deleteTransaction returns a Boolean rather
        // than a Result.
        assertTrue(stocks.deleteTransaction(id(1, "2024-09-02")))
        assertEquals(emptyList<String>(), matched())
        assertTrue(stocks.deleteTransaction(id(0, "2024-01-02")))
        // Deleting the January lot leaves the March lot's 10 units. The far-off date makes every
        // transaction count.
        assertEquals(10.0, stocks.getUnitsHeld(po, st, org.joda.time.LocalDate(2030, 1, 1)), 1e-9)
    }

    @Test
    fun movingASaleLaterReMatchesTheSalesItPasses() = runBlocking {
        stocks.addPurchase(po, st, "2024-01-02", 500.0, 0.0, 100.0, 5.0)
        stocks.addPurchase(po, st, "2024-03-01", 600.0, 0.0, 120.0, 5.0)
        stocks.addSale(po, st, "2024-04-01", 5.0, 150.0, 0.0, 750.0)
        stocks.addSale(po, st, "2024-06-01", 5.0, 150.0, 0.0, 750.0)
        // Moving the April sale to July makes the June sale the first in date order, so both sales
        // are matched again. June takes the 5 units at 100 (750 − 500 = 250), leaving July the lot
        // at 120.
        assertTrue(stocks.updateSale(id(1, "2024-04-01"), "2024-07-01", 750.0, 0.0, 150.0, 5.0).isSuccess)
        // The June sale is now the first one and takes the oldest lot.
        assertEquals(listOf(250.0), db.doubles("SELECT ts_net_gain FROM transactions_in_stocks WHERE ts_type=1 AND ts_date='2024-06-01'"))
    }

    @Test
    fun movingABonusAfterASaleReMatchesThatSale() = runBlocking {
        stocks.addPurchase(po, st, "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
        stocks.addBonus(po, st, "2024-02-01", 5.0)
        stocks.addPurchase(po, st, "2024-02-15", 1100.0, 0.0, 110.0, 10.0)
        stocks.addSale(po, st, "2024-03-01", 12.0, 150.0, 0.0, 1800.0)
        // After the move, only the two bought lots precede the March sale, so its 12 units split
        // 10 and 2. The bonus no longer comes before the sale.
        assertTrue(stocks.updateBonus(id(2, "2024-02-01"), "2024-04-01", 5.0).isSuccess)
        assertEquals(listOf("2024-01-02:10.0", "2024-02-15:2.0"), matched())
    }
}
