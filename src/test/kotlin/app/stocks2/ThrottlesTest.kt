package app.stocks2

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.format.BACKEND_URL_PROPERTY
import app.license.AssetType
import app.license.BackgroundTasks
import app.portfolio.StockDao
import app.portfolio.StockIndexDao
import app.portfolio.doubles
import app.portfolio.freshDatabase
import app.portfolio.longs
import `in`.synoren.myportfolio.client.stocks.StockIndexLatestValues
import `in`.synoren.myportfolio.ui.runOffMain
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

/** Throttles of the quote and index updates, against the stand-in serving data that each test writes. */
@RunWith(RobolectricTestRunner::class)
class ThrottlesTest {
    private val data = Files.createTempDirectory("backend").also { Files.createDirectory(it.resolve("prices")) }
    private val server = BackendServer(0, data).also { System.setProperty(BACKEND_URL_PROPERTY, it.url()) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = freshDatabase()

    @After
    fun stop() {
        server.close()
        DateTimeUtils.setCurrentMillisSystem()
        data.toFile().deleteRecursively()
    }

    /** Sets the clock the app reads (Joda's) to a time in India; 2026-12-11 is a Friday. */
    private fun at(time: String) = DateTimeUtils.setCurrentMillisFixed(DateTime.parse("$time+05:30").millis)

    /** The stand-in's RELIANCE quote: the close of a day, taken at an IST time (15:30 unless given). */
    private fun quote(date: String, close: Int, time: String = "15:30") =
        Files.writeString(data.resolve("prices/RELIANCE.csv"), "date,open,high,low,close,time\n$date,1,1,1,$close,$time\n")

    private fun holdStock() = runBlocking { db.stocks.addPurchase(db.longs("SELECT po_id FROM portfolios").first(),
        StockDao.getIdBySymbol(db.database, "RELIANCE", add = true), "2024-01-02", 1000.0, 0.0, 100.0, 10.0) }

    private fun price() = db.doubles("SELECT st_price FROM stocks").single()

    private fun update(ignoreCache: Boolean = false) = runBlocking { StocksLatestPrices.update(context, ignoreCache, false) }

    @Test
    fun aQuoteTakenBeforeTheLastCloseIsFetchedAgainEvenOnANonWorkingDayUnderIgnoreCache() {
        holdStock()
        // Saturday: Friday's quote of 15:30 is older than Friday's 18:30 close.
        at("2026-12-12T12:00"); quote("2026-12-11", 100); update(ignoreCache = true)
        quote("2026-12-11", 101); update(ignoreCache = true)
        assertEquals(101.0, price(), 0.0)
    }

    @Test
    fun aQuoteTakenAfterTheLastCloseIsKeptForFiveMinutes() {
        holdStock()
        at("2026-12-15T15:33"); quote("2026-12-15", 100); update()
        quote("2026-12-15", 101); update()
        assertEquals(100.0, price(), 0.0)
        at("2026-12-15T15:36"); update()
        assertEquals(101.0, price(), 0.0)
    }

    @Test
    fun aQuoteTakenAfterTheLastCloseIsKeptOnANonWorkingDayOrUnderIgnoreCache() {
        holdStock()
        // Saturday: Friday's quote, taken after Friday's close, stays.
        at("2026-12-12T12:00"); quote("2026-12-11", 100, "18:45"); update()
        quote("2026-12-11", 101, "18:45"); update()
        assertEquals(100.0, price(), 0.0)
        // Tuesday 17:00: Tuesday's 15:30 quote is over five minutes old, yet ignoreCache keeps it.
        at("2026-12-15T17:00"); quote("2026-12-15", 102); update(ignoreCache = true)
        quote("2026-12-15", 103); update(ignoreCache = true)
        assertEquals(102.0, price(), 0.0)
    }

    private fun updatePrices(force: Boolean): String? =
        runOffMain { BackgroundTasks.updatePrices(context, AssetType.Stocks, force) }.getOrNull()

    @Test
    fun pricesAreUpdatedAgainWhenForcedOrFiveMinutesAfterTheLastRun() {
        holdStock()
        // A quote older than the last close, so the quote rule itself never skips it.
        at("2026-12-15T10:00"); quote("2026-12-14", 100); updatePrices(force = true)
        quote("2026-12-14", 101); at("2026-12-15T10:02")
        assertEquals("Skipped", updatePrices(force = false))
        assertEquals(100.0, price(), 0.0)
        assertEquals("Prices updated", updatePrices(force = true))
        assertEquals(101.0, price(), 0.0)
        quote("2026-12-14", 102); at("2026-12-15T10:08")
        assertEquals("Prices updated", updatePrices(force = false))
        assertEquals(102.0, price(), 0.0)
    }

    /** Monday's and Tuesday's closes of the Sensex (BSE 16), BSE 500 (98) and Nifty 50; until written, every fetch fails. */
    private fun indexCloses(tuesday: Int) = Files.writeString(data.resolve("index_values.csv"), "exchange,native_symbol,date,close\n" +
            listOf("BSE,16", "BSE,98", "NSE,NIFTY 50").joinToString("") { "$it,2026-12-14,100\n$it,2026-12-15,$tuesday\n" })

    private fun indexValues(): List<Double> {
        runBlocking { StockIndexLatestValues.update(context) }
        return db.doubles("SELECT IFNULL(sti_value, 0) FROM stock_indices ORDER BY sti_symbol")
    }

    private fun addIndices() {
        StockIndexDao.upsertIndex(db.database, "NSE:NIFTY 50", "NIFTY 50", "Nifty 50", 1)
        StockIndexDao.upsertIndex(db.database, "BSE:SENSEX", "16", "Sensex", 2)
        StockIndexDao.upsertIndex(db.database, "BSE:BSE500", "98", "BSE 500", 3)
    }

    @Test
    fun indexValuesAreFetchedAgainOnlyFiveMinutesAfterTheServersTime() {
        addIndices()
        // Both exchanges stamp Tuesday's values at 15:30.
        at("2026-12-15T15:33"); indexCloses(200); indexValues()
        indexCloses(300)
        assertEquals(listOf(200.0, 200.0, 200.0), indexValues())
        at("2026-12-15T15:36")
        assertEquals(listOf(300.0, 300.0, 300.0), indexValues())
    }

    @Test
    fun aFailedIndexFetchStartsNoWait() {
        addIndices()
        // With no data every fetch fails and stores no time, so the next call fetches at once.
        at("2026-12-15T15:33")
        assertEquals(listOf(0.0, 0.0, 0.0), indexValues())
        indexCloses(200)
        assertEquals(listOf(200.0, 200.0, 200.0), indexValues())
    }
}
