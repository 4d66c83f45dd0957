/*
 * Checks the stock repository's summary cursors against one set of trades across two symbols, one
 * of them fully sold. The trades and a direct price update produce the figures. Each query's
 * columns are then read by name from its first row.
 */
package app.portfolio

import android.database.Cursor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StockHoldingsTest {
    private val db = freshDatabase()
    private val stocks = db.stocks
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()

    /**
     * Reads the named columns of the first row as doubles and closes the cursor. It throws if a
     * column is missing.
     */
    private fun Cursor.first(vararg cols: String) = use { it.moveToFirst(); cols.map { c -> it.getDouble(it.getColumnIndexOrThrow(c)) } }

    @Test
    fun holdingsAndSummariesShowUnitsCostValueAndRealisedGain() = runBlocking {
        val st = StockDao.getIdBySymbol(db.database, "RELIANCE", add = true)
        val acc = StockDao.getIdBySymbol(db.database, "ACC", add = true)
        stocks.addPurchase(po, st, "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
        stocks.addPurchase(po, st, "2024-03-01", 1200.0, 0.0, 120.0, 10.0)
        stocks.addDividend(po, st, "2024-08-01", 80.0)
        stocks.addSale(po, st, "2024-09-02", 15.0, 150.0, 0.0, 2250.0)
        stocks.addBonus(po, st, "2024-10-01", 5.0)
        stocks.addPurchase(po, acc, "2024-01-02", 500.0, 0.0, 50.0, 10.0)
        stocks.addSale(po, acc, "2024-02-01", 10.0, 60.0, 0.0, 600.0)
        // Sets the latest price to 160 and the previous price to 150 directly. The 10 units held
        // are then worth 10 × 160 = 1600 now and 10 × 150 = 1500 before.
        db.database.execSQL("UPDATE stocks SET st_price = 160, st_price_prev = 150 WHERE st_id = ?", arrayOf(st))

        // Held: 5 units of the 120 lot (cost 600) and 5 bonus units at no cost; the sold-out ACC sorts last.
        val list = stocks.getHoldingsSummary(po, 0, 0, true).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow("st_symbol")) else null }.toList() }
        assertEquals(listOf("RELIANCE", "ACC"), list)
        assertEquals(listOf(10.0, 600.0, 80.0, 2250.0), stocks.getHoldingsSummary(po, 0, 0, true)
            .first("ts_v_units_in_hand", "ts_v_units_in_hand_cost", "ts_v_dividend", "ts_v_units_sold_value"))
        // Across the portfolio, 2700 is every purchase amount over both symbols (1000 + 1200 +
        // 500).
        assertEquals(listOf(2700.0, 600.0, 1600.0, 1500.0), stocks.getPortfolioSummary(po)
            .first("ts_amount", "ts_v_units_in_hand_cost", "ts_v_latest_value", "ts_v_prev_value"))
        // The stock's own cards: overall, units in hand, dividend and bonus, units sold (cost 1000 + 600 for 2250).
        assertEquals(listOf(2200.0, 1600.0, 1000.0), stocks.getStockSummary(po, st)
            .first("ts_amount", "ts_v_latest_value", "ts_v_net_gain"))
        // Of the 10 units still held, the 5 bonus units cost nothing, so the amount invested is
        // the 600 of the remaining lot at 120.
        assertEquals(listOf(10.0, 10.0, 600.0), stocks.getStockHoldings1y(po, st)
            .first("st_v_units_in_hand", "st_v_units_in_hand_ot1y", "st_v_amount_invested"))
        assertEquals(listOf(80.0, 5.0), stocks.getDividendAndBonusTotals(po, st).use { it.moveToFirst(); listOf(it.getDouble(0), it.getDouble(1)) })
        // The sale inputs are the 15 units sold, the 1600 they cost (1000 + 600) and the 2250
        // received.
        assertEquals(listOf(15.0, 1600.0, 2250.0), stocks.getSaleIrrInputs(po, st).use { c -> c.moveToFirst(); (0..2).map { c.getDouble(it) } })
    }
}
