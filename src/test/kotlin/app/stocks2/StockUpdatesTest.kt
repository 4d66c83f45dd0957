/*
 * Checks, under Robolectric, that the latest-price, SGB-price, index and history updates write
 * into a fresh database the values BackendServer serves from the CSV files under stubs/backend.
 * Each test reads those same files to build its expectations, so the assertions follow whatever
 * the files hold rather than fixed numbers. The fields start the server and point the backend URL
 * property at it before any update runs. They then build a fresh database, take its first
 * portfolio and create a RELIANCE stock id on demand. Each test holds something in that portfolio
 * before calling the updates.
 */
package app.stocks2

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.format.BACKEND_URL_PROPERTY
import app.portfolio.SgbTable
import app.portfolio.SgbTransactionDao.SgbTransactionType
import app.portfolio.StockDao
import app.portfolio.StockIndexDao
import app.portfolio.TransactionRepository.TransactionRecord
import app.portfolio.freshDatabase
import app.portfolio.longs
import app.portfolio.strings
import `in`.synoren.myportfolio.client.stocks.StockIndexLatestValues
import java.io.File
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.joda.time.Days
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class StockUpdatesTest {
    /**
     * Port 0 lets the server pick a free port. The property is set as the server is built, so
     * every update below reaches this server.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend")).also { System.setProperty(BACKEND_URL_PROPERTY, it.url()) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = freshDatabase()
    /**
     * The portfolio listed first by po_position. first() throws if freshDatabase made none.
     */
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
    /**
     * add = true creates the RELIANCE row when it is missing, so the id exists before any purchase
     * refers to it.
     */
    private val st = StockDao.getIdBySymbol(db.database, "RELIANCE", add = true)

    /**
     * JUnit builds a new instance for each test, so each test gets its own server on a new port,
     * and this closes it.
     */
    @After
    fun stop() = server.close()

    /** Rows (date, open, high, low, close) the stand-in serves for a symbol. */
    private fun prices(symbol: String) = File("stubs/backend/prices/$symbol.csv").readLines().drop(1).map { it.split(",") }

    @Test
    fun latestStockAndSgbPricesThenTheStockHistoryWithItsGapDaysFilled() = runBlocking {
        // The assertions below read every row of stocks and sgb, which here are RELIANCE and the
        // bond inserted next.
        db.stocks.addPurchase(po, st, "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
        val sgb = SgbTable.insert(db.database, "SGB2019-20S1", "NSE:SGBJUN27", "Gold Bond", "2019-06-03", "2019-06-07",
            "2019-06-11", 8, 3196, 3146, 2.5, 6, null)
        db.sgb.saveTransaction(TransactionRecord(-1, sgb, po, SgbTransactionType.Purchase, LocalDate(2019, 6, 11), 31960.0, 0.0, 10, 3196.0))

        // Both updates must report true; what they wrote is then read back with SQL.
        assertTrue(StocksLatestPrices.update(context, ignoreCache = false, useNetwork = true))
        assertTrue(StocksLatestPrices.updateSgb(context, ignoreCache = false, useNetwork = true))
        // Rows are in file order after the header is dropped; column 0 is the date and 4 the
        // close, so last() is the latest day.
        val stock = prices("RELIANCE")
        // The previous close, which the day's change is measured from, is the day before's.
        assertEquals(listOf("${stock.last()[4]} ${stock[stock.size - 2][4]} ${stock.last()[0]}"),
            db.strings("SELECT st_price || ' ' || st_price_prev || ' ' || st_price_date FROM stocks"))
        // Only the bond's latest close and date are checked; no previous value is read for it.
        val bond = prices("SGBJUN27").last()
        assertEquals(listOf("${bond[4]} ${bond[0]}"), db.strings("SELECT sgb_price || ' ' || sgb_price_date FROM sgb"))

        assertEquals(StockHistoricalData.UpdateResult.Updated, StockHistoricalData.update(context, "RELIANCE"))
        val first = LocalDate.parse(stock.first()[0])
        val days = Days.daysBetween(first, LocalDate.parse(stock.last()[0])).days + 1L
        // UNION ALL keeps both counts as two rows in query order even when they are equal, where
        // UNION would merge them. For example, rows from 2024-01-01 to 2024-01-10 give 9 + 1 = 10
        // cached days, of which only the served rows are not interpolated.
        assertEquals(listOf(days, stock.size.toLong()), db.longs(
            "SELECT COUNT(*) FROM stock_price_cache UNION ALL SELECT COUNT(*) FROM stock_price_cache WHERE spc_interpolated=0"))
        // A day without prices takes the close of the day before it.
        val gap = generateSequence(first) { it.plusDays(1) }.first { d -> stock.none { it[0] == d.toString() } }
        // gap is the first calendar day from the first row on that has no row. before is the close
        // of the latest row dated earlier.
        val before = stock.last { LocalDate.parse(it[0]) < gap }[4]
        assertEquals(listOf(before.toDouble().toString()), db.strings("SELECT spc_close FROM stock_price_cache WHERE spc_date=?", gap))
    }

    @Test
    fun indexValuesFromBothExchanges() = runBlocking {
        // The NSE index is keyed by its name and the BSE ones by numeric codes, matching column 1
        // of index_values.csv.
        StockIndexDao.upsertIndex(db.database, "NSE:NIFTY 50", "NIFTY 50", "Nifty 50", 1)
        StockIndexDao.upsertIndex(db.database, "BSE:SENSEX", "16", "Sensex", 2)
        StockIndexDao.upsertIndex(db.database, "BSE:BANKEX", "98", "Bankex", 3)
        assertTrue(StockIndexLatestValues.update(context))

        // Columns: 0 exchange, 1 native symbol, 2 date, 3 close.
        val values = File("stubs/backend/index_values.csv").readLines().drop(1).map { it.split(",") }
        // Expected text is the last close, the second-to-last close as the previous value, then
        // the last date. Each index needs at least two rows, or it[it.size - 2] throws.
        fun expected(exchange: String, native: String) = values.filter { it[0] == exchange && it[1] == native }
            .let { "${it.last()[3]} ${it[it.size - 2][3]} ${it.last()[2]}" }
        // ORDER BY sti_symbol sorts BSE:BANKEX, BSE:SENSEX, NSE:NIFTY 50, hence the order 98, 16,
        // NIFTY 50.
        assertEquals(listOf(expected("BSE", "98"), expected("BSE", "16"), expected("NSE", "NIFTY 50")),
            db.strings("SELECT sti_value || ' ' || sti_value_prev || ' ' || sti_value_date FROM stock_indices ORDER BY sti_symbol"))
    }
}
