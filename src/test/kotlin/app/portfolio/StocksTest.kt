/*
 * Checks the basic stock bookings on a fresh database. A sale is matched oldest lot first, bonus
 * units, splits and consolidations change the units held, and a stock's transactions are copied to
 * another profile. Units held are read through getUnitsHeld at a date after every trade.
 */
package app.portfolio

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StocksTest {
    private val db = freshDatabase()
    private val stocks = db.stocks
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
    private val st = StockDao.getIdBySymbol(db.database, "RELIANCE", add = true)

    /**
     * The 2030 date lies after every booked trade, so all of them count.
     */
    private fun units(portfolio: Long = po) = stocks.getUnitsHeld(portfolio, st, org.joda.time.LocalDate(2030, 1, 1))

    @Test
    fun saleMatchesOldestLotsAndKeepsPriceAndUnitsApart() = runBlocking {
        assertTrue(stocks.addPurchase(po, st, "2024-01-02", 1000.0, 0.0, 100.0, 10.0).isSuccess)
        assertTrue(stocks.addPurchase(po, st, "2024-03-01", 1200.0, 0.0, 120.0, 10.0).isSuccess)
        assertTrue(stocks.addSale(po, st, "2024-09-02", 15.0, 150.0, 0.0, 2250.0).isSuccess)

        // Price and units are kept in separate columns rather than derived from the amount.
        assertEquals(listOf(100.0, 120.0), db.doubles("SELECT ts_price FROM transactions_in_stocks WHERE ts_type=0 ORDER BY ts_date"))
        assertEquals(listOf(10.0, 5.0), db.doubles(
            "SELECT ss_units FROM sale_per_purchase_in_stocks, transactions_in_stocks WHERE ss_pu_id = ts_id ORDER BY ts_date"))
        // Selling 15 at 150 costs 10 × 100 + 5 × 120 = 1600, so the gain is 2250 − 1600 = 650.
        assertEquals(650.0, db.doubles("SELECT ts_net_gain FROM transactions_in_stocks WHERE ts_type=1").single(), 1.0)
        assertEquals(5.0, units(), 1e-9)
    }

    @Test
    fun bonusAndSplitChangeTheUnitsHeld() = runBlocking {
        stocks.addPurchase(po, st, "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
        assertTrue(stocks.addBonus(po, st, "2024-02-01", 5.0).isSuccess)
        assertEquals(15.0, units(), 1e-9)
        // The 2-for-1 ratio doubles the 15 units (10 bought plus 5 bonus) to 30.
        assertTrue(stocks.adjustForStockSplit(po, st, org.joda.time.LocalDate(2024, 4, 1), 2, 1).isSuccess)
        assertEquals(30.0, units(), 1e-9)
    }

    @Test
    fun consolidationOfOneForThreeKeepsWholeUnits() = runBlocking {
        stocks.addPurchase(po, st, "2024-01-02", 3000.0, 0.0, 10.0, 300.0)
        // The ratio 1, 3 divides the 300 units by 3, giving 100 with no fraction.
        assertTrue(stocks.adjustForStockSplit(po, st, org.joda.time.LocalDate(2024, 4, 1), 1, 3).isSuccess)
        assertEquals(100.0, units(), 1e-9)
    }

    @Test
    fun transactionsMoveToAnotherProfile() = runBlocking {
        db.portfolios.addPortfolio("Other")
        val other = db.longs("SELECT po_id FROM portfolios WHERE po_name='Other'").single()
        stocks.addPurchase(po, st, "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
        // copyAllTransactions reports success as a Boolean, after which the other profile holds
        // the same 10 units.
        assertTrue(stocks.copyAllTransactions(po, st, other))
        assertEquals(10.0, units(other), 1e-9)
    }
}
