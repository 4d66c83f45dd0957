/*
 * Tests the recent-search list and the returns of cash flows put into a scheme. The NAVs come from
 * a local backend server that reads stubs/backend. Its URL is written to a system property while
 * the test instance is built, before any test body runs.
 */
package ui.mutualfunds

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.format.BACKEND_URL_PROPERTY
import app.format.currencyFormat
import app.license.LoadState
import app.mutualfunds.navsOf
import app.portfolio.SchemesTable
import app.portfolio.freshDatabase
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class ExploreAndCompareRulesTest {
    /**
     * The property is set as this field is created, so any code that reads BACKEND_URL_PROPERTY
     * during a test reaches this server.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend")).also { System.setProperty(BACKEND_URL_PROPERTY, it.url()) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = freshDatabase()

    /**
     * JUnit builds a new instance for each test, so each test starts its own server and this
     * closes it.
     */
    @After
    fun stop() = server.close()

    @Test
    fun recentSearchesKeepTheTenNewestAndARepeatOnceInItsNewestSpelling() {
        // Eleven searches, newest first: "term 1", the oldest, falls off the ten kept.
        var searches = (1..11).fold(RecentSearches()) { s, i -> s.withSearchTerm("term $i") }
        assertEquals((11 downTo 2).map { "term $it" }, searches.list)
        // A repeat that differs only in case moves to the front in its new spelling. The old "term
        // 5" goes, so the size stays 10.
        searches = searches.withSearchTerm("TERM 5")
        assertEquals(listOf("TERM 5", "term 11", "term 10"), searches.list.take(3))
        assertEquals(10, searches.list.size)
        searches.save(context)
        // The list saved to the context reads back as an equal object.
        assertEquals(searches, RecentSearches.load(context))
    }

    /** A purchase after June 2020 pays 0.005% stamp duty out of the amount; the cost is the whole amount. */
    @Test
    fun returnsOfCashFlowsPutIntoAScheme() = runBlocking {
        val sc = SchemesTable.insert(db.database, 1, "Sample Bluechip Fund", "119551")
        val navs = navsOf("119551")
        val buy = navs.ceilingEntry(LocalDate(2021, 1, 1))
        val end = navs.lastEntry()
        // The purchase is a negative flow. The last NAV date with 0 marks where valuation ends.
        val details = MfReturnsDetails.load(context, sc, listOf(buy.key to -10000.0, end.key to 0.0))
        // 0.005 % of 10,000 is 0.50, so 9,999.50 buys units at the purchase NAV, rounded half up
        // to 3 places.
        val units = BigDecimal("9999.50").divide(BigDecimal(buy.value), 3, RoundingMode.HALF_UP)
        val gain = BigDecimal(end.value.toDouble().toString()).multiply(units) - BigDecimal("10000.00")
        assertEquals(LoadState.Loaded, details.state)
        // The cost shown is the full 10,000, not the 9,999.50 that bought units.
        assertEquals(currencyFormat(fractionDigits = 0).format(10000), details.cost)
        assertEquals(currencyFormat(fractionDigits = 0).format(gain.toDouble()), details.pl)

        // Fewer than a flow and an end date: nothing to compute
        assertEquals("–", MfReturnsDetails.load(context, sc, listOf(end.key to 0.0)).irr)
    }
}
