package `in`.synoren.myportfolio.ui.stocks

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.format.currencyFormat
import app.format.formatBigDecimalOrDash
import app.mutualfunds.HistoricalData
import app.portfolio.PortfolioDatabase
import app.portfolio.StockDao
import app.portfolio.awaitDatabaseWork
import app.portfolio.forgetDatabase
import app.portfolio.getDatabase
import app.portfolio.longs
import app.portfolio.strings
import app.stocks2.StocksLatestPrices
import `in`.synoren.myportfolio.ui.AssetType
import `in`.synoren.myportfolio.ui.Destination
import `in`.synoren.myportfolio.ui.MainActivity
import `in`.synoren.myportfolio.ui.MainLooperToast
import `in`.synoren.myportfolio.ui.waitForText
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.file.Paths

/**
 * Compare stock returns with mutual funds, reached from the Stocks page (the app's deep link) through
 * its actions menu's Tools, on a purchase entered through the app's data layer after the start-up sync.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp", shadows = [MainLooperToast::class])
class CompareStocksReturnsTest {
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }

    @get:Rule
    val rule = createEmptyComposeRule()

    private val refreshing = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)

    // The back arrow, the add button and each scheme's remove button carry neither text nor description.
    private val unlabelled = hasClickAction() and SemanticsMatcher("no text or description") {
        it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
            it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
    }

    @After
    fun stop() = server.close()

    private fun waitFor(text: String) = rule.waitForText(text, substring = true)

    private fun unlabelledByTop() =
        rule.onAllNodes(unlabelled).fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Opens the Stocks page from its deep link, buys RELIANCE in the first profile, lets [add] store
     * more (given the database, the profile and the stock), and opens More options → Tools on it.
     */
    private fun onComparison(add: suspend (PortfolioDatabase, Long, Long) -> Unit, check: (PortfolioDatabase, Long, Long) -> Unit) {
        val link = Intent(Intent.ACTION_VIEW, Destination.Home(AssetType.Stocks).toUri(), context, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("More options").fetchSemanticsNodes().isNotEmpty() }
            rule.waitUntil(30_000) { rule.onAllNodes(refreshing).fetchSemanticsNodes().isEmpty() }
            val db = context.getDatabase()
            val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
            val st = StockDao.getIdBySymbol(db.database, "RELIANCE")
            runBlocking {
                db.stocks.addPurchase(po, st, "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
                add(db, po, st)
            }
            awaitDatabaseWork()

            rule.onNodeWithContentDescription("More options").performClick()
            rule.onNodeWithText("Tools").performClick()
            waitFor("Compare returns")
            waitFor("₹1,000")
            check(db, po, st)
        }
    }

    /** Adds a Bluechip fund through the picker, the add button being the lowest unlabelled button. */
    private fun addBluechipScheme() {
        rule.onNode(unlabelled and SemanticsMatcher("lowest") { it.id == unlabelledByTop().last().id }).performClick()
        waitFor("Search scheme")
        rule.onNode(hasSetTextAction()).performTextInput("Bluechip")
        waitFor("Sample Bluechip Fund")
        rule.onAllNodesWithText("Sample Bluechip Fund").onFirst().performClick()
        waitFor("Mutual funds")
        waitFor("LARGE CAP FUND")
    }

    @Test
    fun toggleAStockAddASchemeLinkUnlinkAndRemoveIt() = onComparison({ db, _, _ ->
        // Storing a fund's NAV history sends a change that reloads the screen, and a reload still
        // under way when a scheme is removed puts it back. So the histories are stored, and the
        // profile's IRRs written, before the screen opens.
        HistoricalData.updateFunds(context, db.strings("SELECT sc_code FROM schemes WHERE sc_name LIKE 'Sample Bluechip Fund%'"))
    }) { _, _, _ ->
        // Toggle the stock off (its flows leave the totals) and on again.
        rule.onNodeWithText("Show more").performClick()
        rule.onNodeWithText("RELIANCE").performClick()
        rule.waitUntil(20_000) { count("₹1,000") == 0 }
        rule.onNodeWithText("RELIANCE").performClick()
        waitFor("₹1,000")

        addBluechipScheme()

        // Link the stock to the scheme: its purchase is bought in the scheme as well; unlink it.
        rule.onAllNodesWithText("RELIANCE").onLast().performClick()
        rule.waitUntil(20_000) { count("₹1,000") == 3 }
        rule.onAllNodesWithText("RELIANCE").onLast().performClick()
        rule.waitUntil(20_000) { count("₹1,000") == 1 }

        // Remove the scheme: its button sits between the back arrow and the add button.
        rule.onNode(unlabelled and SemanticsMatcher("remove") { it.id == unlabelledByTop()[1].id }).performClick()
        rule.waitUntil(20_000) { count("Mutual funds") == 0 && count("Sample Bluechip Fund") == 0 }
    }

    @Test
    fun aLinkedSchemesGainCountsTheRedemptionOfAPartialSale() = onComparison({ db, po, st ->
        db.stocks.addSale(po, st, "2024-06-03", 5.0, 120.0, 0.0, 600.0)
        // The stock's closing value needs its price, which an earlier test's update in this
        // process may have left to the throttle.
        StocksLatestPrices.updateById(context, st, ignoreCache = true)
        HistoricalData.updateFunds(context, db.strings("SELECT sc_code FROM schemes WHERE sc_name LIKE 'Sample Bluechip Fund%'"))
    }) { db, po, st ->
        addBluechipScheme()
        rule.onAllNodesWithText("RELIANCE").onLast().performClick()
        rule.waitUntil(20_000) { count("₹1,000") == 3 }

        // The scheme buys 999.95 (less stamp duty) on the purchase day and redeems 600 on the
        // sale day; its gain is what is left at the last price date plus the 600, less 1000.
        val direct = rule.onAllNodesWithText("DIRECT", substring = true).fetchSemanticsNodes().isNotEmpty()
        val sc = db.longs("SELECT sc_id FROM schemes WHERE sc_code = ?", if (direct) "119551" else "119550").single()
        fun nav(date: LocalDate, backward: Boolean) = db.mutualFunds.getNavAround(sc, date, backward)!!.second.toString().toBigDecimal()
        val last = db.stocks.getCashFlows(po, st)!!.last().first
        val units = BigDecimal("999.95").divide(nav(LocalDate(2024, 1, 2), false), 3, RoundingMode.HALF_UP) -
            BigDecimal("600.00").divide(nav(LocalDate(2024, 6, 3), false), 3, RoundingMode.HALF_UP)
        val gain = formatBigDecimalOrDash(nav(last, true) * units + BigDecimal(600) - BigDecimal(1000), currencyFormat(fractionDigits = 0))
        rule.waitUntil(20_000) { count(gain) > 0 }
    }
}
