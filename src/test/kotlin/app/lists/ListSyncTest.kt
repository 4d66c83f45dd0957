/*
 * Checks that ListSync imports the scheme, stock, stock index and SGB lists from a local
 * BackendServer serving stubs/backend. It also checks that the import re-points existing holdings
 * from renamed codes and symbols to the new ones. needsSync() reports true before the first sync
 * and false after it. A later sync re-imports only a list whose stored version was cleared. The
 * test shows this by emptying the sgb table and checking that it stays empty until
 * clearVersions(true) is called.
 */
package app.lists

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.format.BACKEND_URL_PROPERTY
import app.portfolio.SchemesTable
import app.portfolio.StockDao
import app.portfolio.freshDatabase
import app.portfolio.longs
import app.portfolio.strings
import java.io.File
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

@RunWith(RobolectricTestRunner::class)
class ListSyncTest {
    private val server = BackendServer(0, Paths.get("stubs/backend")).also { System.setProperty(BACKEND_URL_PROPERTY, it.url()) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = freshDatabase()
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()

    @After
    fun stop() = server.close()

    /** First column of a list's rows, header left out. */
    private fun keys(list: String, column: Int = 0) =
        File("stubs/backend/lists/$list.csv").readLines().drop(1).map { it.split(",")[column] }.sorted()

    @Test
    fun theSixListsAreImportedOnceForEachVersion() = runBlocking {
        // Holdings under an old scheme code and an old stock symbol, which the updated lists rename.
        val oldScheme = SchemesTable.insert(db.database, 1, "Old Liquid Fund", "100099")
        // This holding sits under code 100099; after the sync it must point at 100033.
        db.mutualFunds.addInvestment(po, oldScheme, LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0)
        // add = true creates the NSE:RELIND row, which the stocks list then renames to RELIANCE.
        db.stocks.addPurchase(po, StockDao.getIdBySymbol(db.database, "NSE:RELIND", add = true), "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
        val lists = ListSync(context)
        assertTrue(lists.needsSync())

        assertTrue(lists.sync())
        assertFalse(lists.needsSync())
        // Equal lists also show that no scheme outside the downloaded file, such as the inserted
        // 100099 row, is left in the table.
        assertEquals(keys("schemes_v1"), db.strings("SELECT sc_code FROM schemes ORDER BY sc_code"))
        // Column 1 of stocks_v2 holds the symbol.
        assertEquals(keys("stocks_v2", 1), db.strings("SELECT st_symbol FROM stocks ORDER BY st_symbol"))
        assertEquals(keys("stock_indices_v1"), db.strings("SELECT sti_symbol FROM stock_indices ORDER BY sti_symbol"))
        assertEquals(keys("sgb_v1"), db.strings("SELECT sgb_code FROM sgb ORDER BY sgb_code"))
        assertEquals(listOf("100033"), db.strings("SELECT sc_code FROM transactions, schemes WHERE tr_sc_id = sc_id"))
        assertEquals(listOf("RELIANCE"), db.strings("SELECT st_symbol FROM transactions_in_stocks, stocks WHERE ts_st_id = st_id"))

        // Lists whose version did not change are not downloaded again; cleared versions are.
        db.database.execSQL("DELETE FROM sgb")
        assertTrue(lists.sync())
        // sync() still reports success although it re-imported nothing, so the emptied table stays
        // empty.
        assertEquals(emptyList<String>(), db.strings("SELECT sgb_code FROM sgb"))
        lists.clearVersions(true)
        assertTrue(lists.sync())
        assertEquals(keys("sgb_v1"), db.strings("SELECT sgb_code FROM sgb ORDER BY sgb_code"))
    }
}
