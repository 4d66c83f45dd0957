/*
 * Runs the background update entry points of BackgroundTasks against a local BackendServer that
 * serves files from stubs/backend, with a fresh database for each test. List sync runs first
 * because the later steps look up the scheme, stock and SGB rows it imports. Holdings are then
 * added in each asset so the forced price update has something to price. The unforced call right
 * after it must come back as skipped. A fetch of historical NAVs for one scheme code ends the
 * sequence.
 */
package app.license

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.format.BACKEND_URL_PROPERTY
import app.portfolio.SgbTransactionDao.SgbTransactionType
import app.portfolio.StockDao
import app.portfolio.TransactionRepository.TransactionRecord
import app.portfolio.freshDatabase
import app.portfolio.longs
import app.portfolio.strings
import `in`.synoren.myportfolio.ui.runOffMain
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class BackgroundTasksTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server; the system
     * property is set here, before the database field below is built.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend")).also { System.setProperty(BACKEND_URL_PROPERTY, it.url()) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = freshDatabase()
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()

    @After
    fun stop() = server.close()

    private fun id(sql: String) = db.longs(sql).single()

    @Test
    fun eachUpdateDoesWhatItsNameSays() {
        assertTrue(runOffMain { BackgroundTasks.syncLists(context) })
        // The list file has one header line, so the schemes table must end up with exactly as many
        // rows as the file has data lines.
        assertEquals(java.nio.file.Files.readAllLines(Paths.get("stubs/backend/lists/schemes_v1.csv")).size - 1, db.strings("SELECT sc_code FROM schemes").size)

        runBlocking {
            db.mutualFunds.addInvestment(po, id("SELECT sc_id FROM schemes WHERE sc_code='119551'"), LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0)
            // getIdBySymbol is called here without add, so the symbol must already have been
            // imported by the sync above.
            db.stocks.addPurchase(po, StockDao.getIdBySymbol(db.database, "RELIANCE"), "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
            // 10 units at 3196 give the 31960 amount.
            db.sgb.saveTransaction(TransactionRecord(-1, id("SELECT sgb_id FROM sgb WHERE sgb_symbol='NSE:SGBJUN27'"), po,
                SgbTransactionType.Purchase, LocalDate(2019, 6, 11), 31960.0, 0.0, 10, 3196.0))
        }
        assertTrue(runOffMain { BackgroundTasks.updatePrices(context, force = true) }.isSuccess)
        assertEquals(1, db.strings("SELECT sc_nav FROM schemes WHERE sc_code='119551'").size)
        assertEquals(1, db.strings("SELECT st_price FROM stocks WHERE st_symbol='RELIANCE'").size)
        assertEquals(1, db.strings("SELECT sgb_price FROM sgb WHERE sgb_symbol='NSE:SGBJUN27'").size)
        // Within five minutes an unforced update is skipped.
        assertEquals("Skipped", runOffMain { BackgroundTasks.updatePrices(context) }.getOrNull())

        assertTrue(runOffMain { BackgroundTasks.updateMfHistoricalNavsByCode(context, "119551") })
        assertTrue(db.longs("SELECT COUNT(*) FROM nav_cache").single() > 0)
    }
}
