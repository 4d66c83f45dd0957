/*
 * Drives MainActivity against a local BackendServer through the Investments screen, the
 * investments overview, the menu drawer and deep links, on holdings written straight into the
 * database. Before each test, start waits for the profiles and for the refresh to end, looks up
 * ids by name and code, renames two funds and sets their NAVs, then adds the entries through the
 * DAOs. Each test then clicks through the UI and waits for texts that follow from those amounts,
 * and one reads the database back.
 */
package `in`.synoren.myportfolio.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import app.portfolio.Deposits
import app.portfolio.DepositTable
import app.portfolio.PpfTransactionDao.PpfTransactionType
import app.portfolio.SgbTransactionDao.SgbTransactionType
import app.portfolio.StockDao
import app.portfolio.TransactionRepository.TransactionRecord
import app.portfolio.forgetDatabase
import app.portfolio.getDatabase
import app.portfolio.longs
import kotlinx.coroutines.runBlocking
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

/**
 * The Investments screen and the investments overview as the app reaches them, on holdings of two
 * profiles entered through the data layer after the start-up sync: Primary holds a fund, a stock,
 * PPF and a deposit, Virtual a fund and an SGB.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp", shadows = [MainLooperToast::class])
class InvestmentsScreenTest {
    /**
     * Built in a field initializer, so the URL property is set and the database forgotten before
     * the compose rule launches MainActivity.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches an indeterminate progress indicator; once no node matches, the refresh is over.
     */
    private val refreshing = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)
    private val db get() = rule.activity.getDatabase()

    @Before
    fun start() {
        waitFor("Virtual")
        // Data is written only once no refresh indicator shows; each single() lookup below fails
        // if its row is missing or repeated.
        rule.waitUntil(30_000) { rule.onAllNodes(refreshing).fetchSemanticsNodes().isEmpty() }
        val primary = db.longs("SELECT po_id FROM portfolios WHERE po_name = 'Primary'").single()
        val virtual = db.longs("SELECT po_id FROM portfolios WHERE po_name = 'Virtual'").single()
        // ORDER BY sc_code fixes the pairing: '119551' sorts before '120503', so fund is 119551
        // and other is 120503. Fewer than two rows makes the destructuring fail.
        val (fund, other) = db.longs("SELECT sc_id FROM schemes WHERE sc_code IN ('119551', '120503') ORDER BY sc_code")
        // Readable names and fixed NAVs: the Bluechip fund moves from 11 to 12 and the other stays
        // at 20, so the values follow from the unit counts below.
        db.database.execSQL("UPDATE schemes SET sc_name = 'Sample Bluechip Fund', sc_base_name = 'Sample Bluechip Fund', " +
            "sc_nav = 12, sc_nav_prev = 11 WHERE sc_id = ?", arrayOf<Any>(fund))
        db.database.execSQL("UPDATE schemes SET sc_name = 'Sample Other Fund', sc_base_name = 'Sample Other Fund', " +
            "sc_nav = 20, sc_nav_prev = 20 WHERE sc_id = ?", arrayOf<Any>(other))
        val sgb = db.longs("SELECT sgb_id FROM sgb WHERE sgb_code = 'SGB2019-20S1'").single()
        // Each amount is units times NAV. Primary's 100 units at 20 give the 2,000 shown, and
        // Virtual's 100 at 10 plus 100 at 11 give 2,100.
        runBlocking {
            db.mutualFunds.addInvestment(primary, other, LocalDate(2024, 1, 1), 2000.0, 0.0, 20.0, 100.0)
            db.stocks.addPurchase(primary, StockDao.getIdBySymbol(db.database, "RELIANCE"), "2024-01-02", 1500.0, 0.0, 150.0, 10.0)
            db.ppf.insertTransaction(primary, PpfTransactionType.Deposit, LocalDate(2026, 4, 10), 3000)
            db.deposits.saveDeposit(Deposits.DepositRecord(0, primary, DepositTable.DepositType.FD, 5000, 5000, 7.0, 3, false, 4,
                DepositTable.TenureUnit.Years, LocalDate(2026, 1, 1), LocalDate(2030, 1, 1), "", 0.0, 0.0, 0.0, 0.0,
                "Sample Bank", "1", "Me", "", ""))
            db.mutualFunds.addInvestment(virtual, fund, LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0)
            db.mutualFunds.addInvestment(virtual, fund, LocalDate(2024, 6, 3), 1100.0, 0.0, 11.0, 100.0)
            // Ten SGB units at 3196 cost 31,960. Added to Primary's 11,500 and Virtual's 2,100,
            // that gives the 45,560 for all profiles.
            db.sgb.saveTransaction(TransactionRecord(-1, sgb, virtual, SgbTransactionType.Purchase, LocalDate(2019, 6, 11), 31960.0, 0.0, 10, 3196.0))
        }
    }

    @After
    fun stop() = server.close()

    private fun waitFor(text: String) = rule.waitForText(text, substring = true)

    // The options button of a transaction card: a clickable with neither text nor description.
    private val unlabelled = hasClickAction() and SemanticsMatcher("no text or description") {
        // getOrNull returns null when a node sets no text or description, and an empty value also
        // counts as unlabelled.
        it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
            it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
    }

    @Test
    fun switchProfileOpenAFundAndDeleteATransactionAfterConfirming() {
        rule.onAllNodesWithText("Investments").onFirst().performClick()
        waitFor("Sample Other Fund")
        waitFor("2,000")
        // A swipe on the profile selector moves to the next profile.
        rule.onNode(hasClickAction() and hasAnyDescendant(hasText("P"))).performTouchInput { swipeUp(bottom, top - 300f) }
        waitFor("Sample Bluechip Fund")
        waitFor("2,100")
        rule.onNodeWithText("Sample Bluechip Fund").performClick()
        waitFor("Overall summary")
        rule.onNodeWithText("Transactions").performClick()
        waitFor("Lumpsum")
        rule.onAllNodes(unlabelled).onFirst().performClick()
        rule.onNodeWithText("Remove").performClick()
        waitFor("Delete this transaction?")
        rule.onNodeWithText("OK").performClick()
        // Virtual had two transactions in the Bluechip fund (code 119551); one left means the
        // delete reached the database.
        rule.waitUntil(10_000) { db.longs("SELECT tr_id FROM transactions WHERE tr_sc_id IN (SELECT sc_id FROM schemes WHERE sc_code = '119551')").size == 1 }
    }

    @Test
    fun overviewOfAProfileAndOfAllProfiles() {
        rule.onAllNodesWithContentDescription("Full Screen Profile").onFirst().performClick()
        waitFor("Investments overview")
        waitFor("Asset type")
        for (row in listOf("Deposits", "PPF", "Mutual funds", "Stocks")) waitFor(row)
        // Primary's invested amounts: fund 2,000, stock 1,500, PPF 3,000 and deposit 5,000 sum to
        // 11,500.
        waitFor("11,500")
        Espresso.pressBack()
        // The consolidated card, first of the profiles: the overview of all profiles.
        waitFor("Primary")
        waitFor("IRR")
        rule.onAllNodes(hasClickAction() and hasText("IRR", substring = true)).onFirst().performClick()
        waitFor("SGB")
        waitFor("45,560")
        // Values in place of investments, the funds by category: the stock without a price drops out.
        rule.onAllNodes(unlabelled).onLast().performClick()
        rule.onAllNodesWithText("Value").onLast().performClick()
        rule.onAllNodes(unlabelled).onLast().performClick()
        rule.onNodeWithText("Bifurcate mutual funds").performClick()
        waitFor("Mutual funds: Equity")
        // At value, Primary's 100 units at 20 and Virtual's 200 at 12 give 2,000 plus 2,400, which
        // is 4,400.
        waitFor("4,400")
        // Waiting rather than asserting at once gives the regrouped overview time to drop the row;
        // the wait fails after 10 s.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Stocks").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun assetPagesFromTheMenuDrawer() {
        rule.onAllNodesWithText("Investments").onFirst().performClick()
        waitFor("Sample Other Fund")
        // Each page is chosen from a newly opened drawer, then recognised by a text only it shows:
        // the stock's name or the PPF deposit.
        for ((page, shown) in listOf("Stocks" to "Sample Energy", "PPF" to "3,000")) {
            rule.onNodeWithContentDescription("Menu").performClick()
            rule.onNode(hasClickAction() and hasText(page)).performClick()
            waitFor(shown)
        }
    }

    @Test
    fun everyAssetPageFromItsDeepLink() {
        for ((page, total) in listOf("Stocks" to "Sample Energy", "PPF" to "3,000", "Deposits" to "Sample Bank")) {
            // Each link launches a further MainActivity beside the rule's own, with the page name
            // in the investments_page parameter; use closes it before the next link.
            val link = Uri.parse("https://app.portfolio.example/home?investments_page=$page")
            ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, link, rule.activity, MainActivity::class.java)).use {
                waitFor(total)
            }
        }
    }

    @Test
    fun anUnknownPageInTheDeepLinkOpensProfiles() {
        // Lower-case stocks matches no page name, so the activity must still reach RESUMED and
        // show the profiles.
        val link = Uri.parse("https://app.portfolio.example/home?investments_page=stocks")
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, link, rule.activity, MainActivity::class.java)).use {
            it.onActivity { activity -> assertTrue(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
            waitFor("Primary")
        }
    }
}
