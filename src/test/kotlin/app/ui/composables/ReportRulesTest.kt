/*
 * Checks the report periods ReportsState lists and the capital-gain split StockReportsState
 * computes. Joda's clock is fixed, so every date in the expected labels stays the same. Each test
 * works on a fresh database and its first portfolio, adding a deposit, stock trades or cached
 * prices before loading a state. Periods are compared as their toString text, a label followed by
 * a dd-MM-yyyy range, and figures are compared as amounts.
 */
package app.ui.composables

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.format.istZone
import app.portfolio.DepositTable
import app.portfolio.Deposits
import app.portfolio.StockDao
import app.portfolio.StockPriceCacheDao
import app.portfolio.freshDatabase
import app.portfolio.longs
import app.stocks.StockReportsState
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the report figures rest on: the period list and the stocks' tax split. */
@RunWith(RobolectricTestRunner::class)
class ReportRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = freshDatabase()
    /**
     * The first portfolio by po_position; every holding and every load below uses it.
     */
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()

    /**
     * Runs with the field initialisers for each test instance, so the clock is fixed before any
     * test body reads it.
     */
    init {
        // Noon of Wednesday 16 Dec 2026 in India: the last working day is the 15th.
        DateTimeUtils.setCurrentMillisFixed(DateTime(2026, 12, 16, 12, 0, istZone).millis)
    }

    /**
     * Puts Joda's clock back on system time so later tests do not keep this fixed moment.
     */
    @After
    fun release() = DateTimeUtils.setCurrentMillisSystem()

    /**
     * loadPeriods fills the state's periods for the portfolio. A default state has no picked
     * range, so Custom takes its default.
     */
    private fun periods(state: ReportsState = ReportsState()) =
        state.also { runBlocking { it.loadPeriods(context, po) } }.periods.map { it.toString() }

    @Test
    fun periodsAreThePresetsThenAllTimeAndEachFinancialYearSinceTheFirstHoldingFrom2015() {
        // With nothing held only the six presets appear. Each ends on the 15th, and the default
        // Custom range equals the one-month preset.
        val presets = listOf("Custom (15-11-2026 to 15-12-2026)", "1 Week (08-12-2026 to 15-12-2026)",
            "1 Month (15-11-2026 to 15-12-2026)", "3 Months (15-09-2026 to 15-12-2026)",
            "6 Months (15-06-2026 to 15-12-2026)", "1 Year (15-12-2025 to 15-12-2026)")
        assertEquals(presets, periods())

        // A deposit opened in May 2013 is the first holding: all time starts with its financial
        // year, the year list stops at FY 2015-16 and the current year ends on the last working day.
        runBlocking {
            // A fixed deposit opened 10 May 2013 falls in FY 2013-14, which starts 1 April 2013,
            // hence the all-time start below.
            db.deposits.saveDeposit(Deposits.DepositRecord(0, po, DepositTable.DepositType.FD, 100000, 100000, 7.0, 3, true, 1,
                DepositTable.TenureUnit.Years, LocalDate(2013, 5, 10), LocalDate(2014, 5, 10), "", 0.0, 0.0, 0.0, 0.0,
                "Bank", "1", "Me", "", ""))
        }
        // Labels from FY 2025-26 down to FY 2015-16. For 2015 this gives "FY 2015-16 (01-04-2015
        // to 31-03-2016)", since 2015 % 100 + 1 = 16.
        val years = (2025 downTo 2015).map { "FY $it-${it % 100 + 1} (01-04-$it to 31-03-${it + 1})" }
        // The order is presets, all time, the current year cut at the last working day, then past
        // years newest first.
        assertEquals(presets + "All time (01-04-2013 to 15-12-2026)" + "FY 2026-27 (01-04-2026 to 15-12-2026)" + years,
            periods())

        // A stock bought earlier moves all time back; a picked range takes the custom slot.
        val st = StockDao.getIdBySymbol(db.database, "RELIANCE", add = true)
        // 3 Dec 2012 is in FY 2012-13, so all time starts 01-04-2012 while the year list still
        // ends at FY 2015-16.
        runBlocking { db.stocks.addPurchase(po, st, "2012-12-03", 1000.0, 0.0, 100.0, 10.0) }
        val state = ReportsState()
        // The range is picked before loadPeriods. The loaded list then shows it in the custom
        // slot, and the state selects it.
        state.setCustomRange(LocalDate(2026, 4, 1), LocalDate(2026, 6, 30))
        val list = periods(state)
        assertEquals("Custom (01-04-2026 to 30-06-2026)", list[0])
        assertEquals("Custom (01-04-2026 to 30-06-2026)", state.selectedPeriod.toString())
        // Index 6 is the first entry after the six presets.
        assertEquals("All time (01-04-2012 to 15-12-2026)", list[6])
        assertEquals("FY 2015-16 (01-04-2015 to 31-03-2016)", list.last())
    }

    @Test
    fun capitalGainsSplitSoldLotsByAYearOfHoldingForAFinancialYearOnly() = runBlocking {
        val st = StockDao.getIdBySymbol(db.database, "RELIANCE", add = true)
        db.stocks.addPurchase(po, st, "2024-04-01", 1000.0, 0.0, 100.0, 10.0)
        db.stocks.addPurchase(po, st, "2025-05-02", 1200.0, 0.0, 120.0, 10.0)
        // All of the first lot (held 14 months, gain 10 x 50) and 5 of the second (held one month,
        // gain 5 x 30); a dividend beside.
        db.stocks.addSale(po, st, "2025-06-02", 15.0, 150.0, 0.0, 2250.0)
        db.stocks.addDividend(po, st, "2025-08-01", 80.0)

        val year = StockReportsState()
        // isCurrentYear is true for this April-to-March range even though the fixed clock lies in
        // FY 2026-27, so it marks a full financial-year range, not the running year.
        year.load(context, po, DateRange("FY 2025-26", LocalDate(2025, 4, 1), LocalDate(2026, 3, 31)))
        assertTrue(year.isCurrentYear)
        // Lots held over a year count as equity gain (500) and those under a year as non-equity
        // (150). Together they make the 650 of plOnSale.
        assertEquals(500.0, year.equityCapitalGain.amount, 0.001)
        assertEquals(150.0, year.nonEquityCapitalGain.amount, 0.001)
        assertEquals(650.0, year.plOnSale.amount, 0.001)
        // The dividend is reported on its own and is not part of either gain.
        assertEquals(80.0, year.dividendReceived.amount, 0.001)

        // Any other range gets no tax figures.
        val range = StockReportsState()
        // This range still contains the 2 June sale, so plOnSale stays 650, but both tax lists are
        // empty.
        range.load(context, po, DateRange("Custom", LocalDate(2025, 5, 1), LocalDate(2025, 12, 31)))
        assertFalse(range.isCurrentYear)
        assertEquals(0, range.equityCapitalGain.entries.size + range.nonEquityCapitalGain.entries.size)
        assertEquals(650.0, range.plOnSale.amount, 0.001)
    }

    @Test
    fun aTwoYearRangeGetsNoTaxFiguresAndTheOpeningValueTakesTheDayBeforesPrice() = runBlocking {
        val st = StockDao.getIdBySymbol(db.database, "RELIANCE", add = true)
        db.stocks.addPurchase(po, st, "2024-04-01", 1000.0, 0.0, 100.0, 10.0)
        // Cached closes of 200 on 31 Mar 2025 and 210 on 1 Apr 2025.
        StockPriceCacheDao.insertPrice(db.database, st, "2025-03-31", "200", "200", false)
        StockPriceCacheDao.insertPrice(db.database, st, "2025-04-01", "210", "210", false)

        val year = StockReportsState()
        year.load(context, po, DateRange("FY 2025-26", LocalDate(2025, 4, 1), LocalDate(2026, 3, 31)))
        // The 10 shares at the day before's 200 give 2000, not 10 x 210 = 2100.
        assertEquals(2000.0, year.overallSummary.valueOnStart, 0.001)

        val twoYears = StockReportsState()
        // Two financial years, so the range is not treated as a single year.
        twoYears.load(context, po, DateRange("Custom", LocalDate(2024, 4, 1), LocalDate(2026, 3, 31)))
        assertFalse(twoYears.isCurrentYear)
    }
}
