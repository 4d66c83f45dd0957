/*
 * Checks CombinedTimeline's per-day invested amount and market value against hand-worked trades on
 * a fresh database, for mutual funds through ofTrades and for stocks through ofSnapshots. Trades
 * go into a newly added portfolio named Timeline. The first test also adds an investment to
 * another portfolio, and its 5000 never appears in the expected values.
 */
package app.finance

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.portfolio.SchemesTable
import app.portfolio.StockDao
import app.portfolio.freshDatabase
import app.portfolio.longs
import app.stocks2.StockHistoricalData
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimelineTest {
    private val db = freshDatabase()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * This is the portfolio with the lowest po_position among those the fresh database already
     * has, taken before Timeline is added.
     */
    private val first = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
    /**
     * The return value of addPortfolio is ignored and the id is looked up by name; single() fails
     * the test setup if the name is not unique.
     */
    private val po = runBlocking { db.portfolios.addPortfolio("Timeline") }
        .let { db.longs("SELECT po_id FROM portfolios WHERE po_name='Timeline'").single() }

    private fun scheme(code: String, navs: Map<String, Double>): Long =
        SchemesTable.insert(db.database, 1, "Fund $code", code).also {
            db.mutualFunds.updateNavCache(code, navs.mapValues { it.value.toString() }, 1, false)
        }

    private fun d(day: Int) = LocalDate(2024, 1, day)

    /** Date, invested (value) and market value (interest) per day, as the report chart reads them. */
    private fun CombinedTimeline.rows() = combinedTimeline.map { Triple(it.date.dayOfMonth, it.value, it.interest) }

    @Test
    fun fundTimelineAddsEachSchemesInvestedAndValuePerDay() = runBlocking {
        val a = scheme("119551", mapOf("2024-01-01" to 10.0, "2024-01-03" to 11.0, "2024-01-05" to 12.0))
        val b = scheme("119552", mapOf("2024-01-03" to 20.0, "2024-01-04" to 21.0))
        db.mutualFunds.addInvestment(po, a, d(2), 1000.0, 0.0, 10.0, 100.0)
        db.mutualFunds.addRedemption(po, a, d(4), 50.0, 11.0, 0.0, 550.0)
        // Day 4 works out as A 50 units × 11 (carried from the 3rd) + B 20 × 21 = 970 in value,
        // against 500 + 420 = 920 invested. Day 5 is 50 × 12 + 420 = 1020.
        db.mutualFunds.addInvestment(po, b, d(4), 420.0, 0.0, 21.0, 20.0)
        // This goes into the other portfolio; day 1 of the expected rows stays at 0, 0 despite it.
        db.mutualFunds.addInvestment(first, a, d(1), 5000.0, 0.0, 10.0, 500.0)
        // A: 100 units from the 2nd, 50 left from the 4th (cost 500); B: 20 units from the 4th.
        // NAVs carry over the days without one (2nd, 4th; A's 6th; B's 5th and 6th).
        assertEquals(listOf(Triple(1, 0.0, 0.0), Triple(2, 1000.0, 1000.0), Triple(3, 1000.0, 1100.0),
            Triple(4, 920.0, 970.0), Triple(5, 920.0, 1020.0), Triple(6, 920.0, 1020.0)),
            CombinedTimeline.ofTrades(context, po, d(1), d(6)).rows())
    }

    @Test
    fun fundTimelineCarriesHoldingsFromBeforeTheRangeAndCountsTradesAfterTheLastNav() = runBlocking {
        val a = scheme("119551", mapOf("2024-01-01" to 10.0, "2024-01-03" to 11.0))
        db.mutualFunds.addInvestment(po, a, d(1), 1000.0, 0.0, 10.0, 100.0)
        // A range starting on the 2nd still includes the holding bought on the 1st: 100 units × 10
        // = 1000.
        assertEquals(listOf(Triple(2, 1000.0, 1000.0), Triple(3, 1000.0, 1100.0)),
            CombinedTimeline.ofTrades(context, po, d(2), d(3)).rows())
        // This trade falls after the last NAV on the 3rd. On the 5th it counts at the carried NAV
        // 11: 200 units × 11 = 2200 in value, against 1000 + 1100 invested.
        db.mutualFunds.addInvestment(po, a, d(5), 1100.0, 0.0, 11.0, 100.0)
        assertEquals(listOf(Triple(3, 1000.0, 1100.0), Triple(4, 1000.0, 1100.0), Triple(5, 2100.0, 2200.0)),
            CombinedTimeline.ofTrades(context, po, d(3), d(5)).rows())
    }

    @Test
    fun stockTimelineFollowsTheRemainingCostOfTheLotsAndTheClose() = runBlocking {
        val st = StockDao.getIdBySymbol(db.database, "RELIANCE", add = true)
        // The expected values use the last field of each row as the day's price. Day 1 is 10 units
        // × 100 = 1000, not × 99, and day 3 is 20 × 110 = 2200.
        db.stocks.saveHistoricalPrices("RELIANCE", StockHistoricalData.OhlcHistorical("NSE", listOf(
            listOf("2024-01-01", "99", "0", "0", "100"), listOf("2024-01-03", "109", "0", "0", "110"),
            listOf("2024-01-04", "119", "0", "0", "120"))))
        // Day 2 has no price row, so it repeats day 1. Day 4 values the 5 remaining units at 120 =
        // 600.
        db.stocks.addPurchase(po, st, "2024-01-01", 1000.0, 0.0, 100.0, 10.0)
        db.stocks.addPurchase(po, st, "2024-01-03", 1100.0, 0.0, 110.0, 10.0)
        db.stocks.addSale(po, st, "2024-01-04", 15.0, 120.0, 0.0, 1800.0)
        // The sale takes all of the first lot and 5 units of the second: 550 of cost stays.
        assertEquals(listOf(Triple(1, 1000.0, 1000.0), Triple(2, 1000.0, 1000.0), Triple(3, 2100.0, 2200.0),
            Triple(4, 550.0, 600.0), Triple(5, 550.0, 600.0)),
            CombinedTimeline.ofSnapshots(context, po, d(1), d(5)).rows())
    }
}
