package `in`.synoren.myportfolio.ui

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import app.portfolio.SgbTransactionDao.SgbTransactionType
import app.portfolio.StockDao
import app.stocks2.StocksLatestPrices
import app.portfolio.TransactionRepository.TransactionRecord
import app.portfolio.forgetDatabase
import app.portfolio.getDatabase
import app.portfolio.longs
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.nio.file.Paths
import java.util.TimeZone

/**
 * Reports of the selected profile (Primary) from the bottom bar, on trades over two financial
 * years: 100 units of fund 119551 bought at NAV 94.1728 on 2 Jun 2025, 40 redeemed at 109.8160 on
 * 4 May 2026; 10 RELIANCE bought at 1267.43 on 2 Dec 2025, 4 sold at 1260.27 on 2 Jun 2026; 10
 * units of SGBMAR29 bought on 2 Jun 2025 (interest 59.7125 a unit each 25 Nov and 25 May).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp", shadows = [MainLooperToast::class])
class ReportsScreenTest {
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val refreshing = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)

    @Before
    fun start() {
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Virtual").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(30_000) { rule.onAllNodes(refreshing).fetchSemanticsNodes().isEmpty() }
        val db = rule.activity.getDatabase()
        val po = db.longs("SELECT po_id FROM portfolios WHERE po_name = 'Primary'").single()
        val scheme = db.longs("SELECT sc_id FROM schemes WHERE sc_code = '119551'").single()
        val stock = StockDao.getIdBySymbol(db.database, "RELIANCE")
        val sgb = db.longs("SELECT sgb_id FROM sgb WHERE sgb_symbol = 'NSE:SGBMAR29'").single()
        runBlocking {
            db.mutualFunds.addInvestment(po, scheme, LocalDate(2025, 6, 2), 9417.28, 0.0, 94.1728, 100.0)
            db.mutualFunds.addRedemption(po, scheme, LocalDate(2026, 5, 4), 40.0, 109.8160, 0.0, 4392.64)
            db.stocks.addPurchase(po, stock, "2025-12-02", 12674.3, 0.0, 1267.43, 10.0)
            db.stocks.addSale(po, stock, "2026-06-02", 4.0, 1260.27, 0.0, 5041.08)
            db.sgb.saveTransaction(TransactionRecord(-1, sgb, po, SgbTransactionType.Purchase, LocalDate(2025, 6, 2), 90000.0, 0.0, 10, 9000.0))
            // The latest quote, as the investments screen fetches it, tells the report the stock's
            // price history is due.
            StocksLatestPrices.update(rule.activity, ignoreCache = false, useNetwork = true)
        }
        rule.onAllNodesWithText("Reports")[0].performClick()
        waitLoaded()
    }

    @After
    fun stop() = server.close()

    private fun waitLoaded() {
        rule.waitForIdle()
        // A report fetches NAVs and prices from the stand-in and walks each day of the period.
        rule.waitUntil(60_000) { rule.onAllNodes(refreshing).fetchSemanticsNodes().isEmpty() }
    }

    private fun choosePeriod(name: String) {
        rule.onNode(hasText("Period")).performClick()
        rule.onNodeWithText(name).performClick()
        waitLoaded()
    }

    /** Period → Custom, typing 1 Apr to 30 Jun 2026 in the picker's text mode. */
    private fun chooseCustomPeriodAprilToJune2026() {
        rule.onNode(hasText("Period")).performClick()
        rule.onNodeWithText("Custom").performClick()
        rule.onNode(hasContentDescription("Switch to text input mode")).performClick()
        rule.onNode(hasSetTextAction() and hasText("Start date")).performTextReplacement("04012026")
        rule.onNode(hasSetTextAction() and hasText("End date")).performTextReplacement("06302026")
        rule.onNodeWithText("Done").performClick()
        waitLoaded()
        rule.onNode(hasText("Custom (01-04-2026 to 30-06-2026)")).assertExists()
    }

    private fun openTab(name: String) {
        rule.onNodeWithText(name).performClick()
        waitLoaded()
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun assertShown(vararg texts: String) = texts.forEach { assertTrue(it, shows(it)) }

    @Test
    fun aFinancialYearShowsEachAssetsFiguresForIt() {
        choosePeriod("FY 2025-26")
        // Fund: bought for 9417.28, worth 100 x 99.1594 on 31 Mar 2026.
        assertShown("9,417", "9,916", "₹499", "6.43%", "Sample Bluechip Fund")
        openTab("Stocks")
        // Stock: bought for 12674.30, worth 10 x 1231.93 on 31 Mar 2026.
        assertShown("12,674", "12,319", "-₹355", "Sample Energy Ltd")
        openTab("SGB")
        // The 25 Nov 2025 interest: 10 x 59.71.
        assertShown("Interest received", "597.10", "Sovereign Gold Bond 2021-22 Series I")
    }

    @Test
    fun aCustomPeriodFromThePickerShowsTheRealisedFiguresInIt() {
        chooseCustomPeriodAprilToJune2026()
        rule.onNodeWithText("Realised P/L").performClick()
        // 40 units redeemed at 109.8160 that cost 94.1728 each.
        assertShown("P/L on redemption", "₹626")
        openTab("Stocks")
        rule.onNodeWithText("Realised P/L").performClick()
        // 4 shares sold at 1260.27 that cost 1267.43 each.
        assertShown("P/L on sale", "-₹29")
        openTab("SGB")
        // The 25 May 2026 interest only.
        assertShown("597.10")
    }

    @Test
    fun aCustomPeriodPickedWestOfUtcKeepsItsDays() {
        val zone = TimeZone.getDefault()
        val jodaZone = DateTimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"))
            chooseCustomPeriodAprilToJune2026()
        } finally {
            TimeZone.setDefault(zone)
            DateTimeZone.setDefault(jodaZone)
        }
    }
}
