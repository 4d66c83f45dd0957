/*
 * Tests the mutual fund update paths against a local BackendServer serving stubs/backend. These
 * cover latest NAVs and the pending SIP, SWP and dividend rows they fill in, and the per-scheme
 * content version that decides whether a scheme is fetched again. They also cover the day-by-day
 * NAV cache and the performance file import. Expected values are read through navsOf from the same
 * NAV CSV the server serves, so the tests follow that file's dates and prices. A scheme whose
 * stored version already equals the server's content version is left alone until that stored
 * version is reset.
 */
package app.mutualfunds

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.format.BACKEND_URL_PROPERTY
import app.format.downloadFile
import app.format.getClient
import app.portfolio.SchemesTable
import app.portfolio.SipDao
import app.portfolio.SwapDao
import app.portfolio.doubles
import app.portfolio.freshDatabase
import app.portfolio.longs
import app.portfolio.strings
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.file.Paths
import java.util.TreeMap
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.joda.time.Days
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

/** The NAV history the stand-in serves for a scheme. */
fun navsOf(code: String) = TreeMap(File("stubs/backend/navs/$code.csv").readLines().drop(1)
    .associate { it.split(",").let { (d, nav) -> LocalDate.parse(d) to nav } })

@RunWith(RobolectricTestRunner::class)
class FundUpdatesTest {
    private val server = BackendServer(0, Paths.get("stubs/backend")).also { System.setProperty(BACKEND_URL_PROPERTY, it.url()) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = freshDatabase()
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
    private val sc = SchemesTable.insert(db.database, 1, "Sample Bluechip Fund", "119551")
    private val navs = navsOf("119551")
    // The last NAV date as a yyyyMMdd number: 2024-03-15 would give 20240315.
    private val version = navs.lastKey().toString("yyyyMMdd").toLong()

    @After
    fun stop() = server.close()

    private fun schemeNav(columns: String = "sc_nav") = db.strings("SELECT $columns FROM schemes WHERE sc_id=?", sc).single()
    // Only rows dated after the first NAV date are read, which leaves out the opening investment;
    // single() then requires exactly one row of the given type.
    private fun row(type: Int) = db.strings("SELECT tr_date || ' ' || tr_nav || ' ' || tr_units FROM transactions WHERE tr_type=? AND tr_date > ?", type, navs.firstKey()).single()

    @Test
    fun latestNavsAndTheNavsOfPendingSipSwpAndDividendRows() = runBlocking {
        val first = navs.firstEntry().value.toDouble()
        db.mutualFunds.addInvestment(po, sc, navs.firstKey(), 10000.0, 0.0, first, 10000 / first)
        // A day without a NAV: the pending rows take the next NAV and its date.
        val gap = generateSequence(navs.lastKey()) { it.minusDays(1) }.first { it !in navs }
        // Walking back from the last NAV date always ends, because every day before the first NAV
        // date is missing from the map. The day found is always before the last NAV date, so
        // ceilingEntry returns the next NAV day and never null.
        val (date, nav) = navs.ceilingEntry(gap).let { it.key to it.value.toBigDecimal() }
        SipDao.insertSip(db.database, UUID.randomUUID().toString(), po, sc, gap, 5000.0, 1, "Monthly", "")
        SwapDao.insertSwap(db.database, UUID.randomUUID().toString(), po, sc, gap, 2000.0, 1, "Monthly", "")
        db.mutualFunds.addDividendReinvestment(po, sc, gap, 3.0, 0.0)

        // The SIP and SWP rows should take the date and NAV of the next available day, while the
        // reinvestment keeps its own date and its 3 units.
        assertTrue(LatestNav.updateAll(context))

        val prev = navs.lowerEntry(navs.lastKey()).value
        assertEquals("${navs.lastEntry().value} ${navs.lastKey()} $prev", schemeNav("sc_nav || ' ' || sc_nav_date || ' ' || sc_nav_prev"))
        assertEquals(listOf(version), db.longs("SELECT sc_nav_update_version FROM schemes WHERE sc_id=?", sc))
        // Units are the amount over the NAV, rounded half up to three places.
        fun units(amount: String) = BigDecimal(amount).divide(nav, 3, RoundingMode.HALF_UP).toDouble()
        // SIP units are the amount net of the 0.005 % charge, divided by the NAV.
        assertEquals("$date ${nav.toDouble()} ${units("4999.75")}", row(0))
        // The SWP redemption takes the full 2000, with no charge deducted.
        assertEquals("$date ${nav.toDouble()} ${units("2000")}", row(1))
        assertEquals("$gap ${nav.toDouble()} 3.0", row(2))
    }

    @Test
    fun aSchemeIsFetchedOnlyForANewerContentVersion() = runBlocking {
        assertEquals(version, DatabaseVersionFetcher.fetchDatabaseContentVersion(context))
        // The stored version already equals the server's, so the update that follows must leave
        // the '1' in place.
        db.database.execSQL("UPDATE schemes SET sc_nav='1', sc_nav_update_version=?", arrayOf(version))
        assertTrue(LatestNav.update(context, sc))
        assertEquals("1", schemeNav())

        db.database.execSQL("UPDATE schemes SET sc_nav_update_version=0")
        assertTrue(LatestNav.update(context, sc))
        assertEquals(navs.lastEntry().value, schemeNav())

        server.close()
        // With the server closed, a forced fetch reports -1 and the forced update of all schemes
        // fails.
        assertEquals(-1L, DatabaseVersionFetcher.fetchDatabaseContentVersion(context, forceNetwork = true))
        assertFalse(LatestNav.updateAll(context, force = true))
    }

    @Test
    fun historicalNavsFillTheGapDaysAndAreRefetchedForANewerContentVersion() = runBlocking {
        assertEquals(HistoricalData.UpdateStatus.Updated, HistoricalData.updateFund(context, "119551"))
        // daysBetween leaves out one end, hence the +1: the 1st to the 10th of a month gives 9 + 1
        // = 10 cached days.
        val days = Days.daysBetween(navs.firstKey(), navs.lastKey()).days + 1
        assertEquals(listOf(days.toLong(), navs.size.toLong()),
            db.longs("SELECT COUNT(*) FROM nav_cache WHERE nc_sc_id=? UNION ALL SELECT COUNT(*) FROM nav_cache WHERE nc_interpolated=0", sc))
        val gap = generateSequence(navs.lastKey()) { it.minusDays(1) }.first { it !in navs }
        // A missing day carries the previous NAV and is flagged as interpolated.
        assertEquals(listOf(navs.lowerEntry(gap).value.toDouble(), 1.0),
            db.doubles("SELECT nc_nav FROM nav_cache WHERE nc_date=? UNION ALL SELECT nc_interpolated FROM nav_cache WHERE nc_date=?", gap, gap))

        db.database.execSQL("DELETE FROM nav_cache WHERE nc_date > ?", arrayOf(navs.firstKey().plusDays(10).toString()))
        // The scheme's cache version is unchanged, so the deleted rows are not filled back.
        assertEquals(HistoricalData.UpdateStatus.Skipped, HistoricalData.updateFund(context, "119551"))
        db.database.execSQL("UPDATE schemes SET sc_nav_cache_update_version=0")
        assertEquals(HistoricalData.UpdateStatus.Updated, HistoricalData.updateFund(context, "119551"))
        // Counting the whole table works because this scheme is the only one cached.
        assertEquals(listOf(days.toLong()), db.longs("SELECT COUNT(*) FROM nav_cache"))
    }

    @Test
    fun performanceFileIsImportedAndAMismatchedMd5Refused() {
        assertTrue(MutualFund.refreshNavData(context))
        // Trailing one-year return is the last NAV over the NAV on or before the same date a year
        // earlier, less one, so 110 over 100 gives 0.10. floorEntry needs the file to reach back
        // at least a year.
        val oneYear = navs.lastEntry().value.toDouble() / navs.floorEntry(navs.lastKey().minusYears(1)).value.toDouble() - 1
        assertEquals(oneYear, db.doubles("SELECT pd_trailing_1y FROM performance_data WHERE pd_sc_id=?", sc).single(), 1e-6)

        val url = "https://portfolio.example/api/mutual_funds/performance_data_v1.csv"
        assertTrue(downloadFile(getClient(context), url, "0".repeat(32)).isFailure)
    }
}
