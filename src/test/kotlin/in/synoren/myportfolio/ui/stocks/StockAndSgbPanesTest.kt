/*
 * Exercises the stock and SGB panes under Robolectric inside a running MainActivity that talks to
 * a stub backend server. @Before waits for the start-up sync to finish and takes the first
 * profile's id. Each test then writes its transactions through the database's DAOs, swaps the
 * activity's content through show for one or two panes wrapped in AppTheme, and checks the result
 * through the semantics tree and SQL queries. One test drives SgbInvestmentsState directly to
 * check its grouped items without composing them. The last test keeps the shell's own content and
 * reaches Stock indices through its navigation.
 */
package `in`.synoren.myportfolio.ui.stocks

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.espresso.Espresso
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.portfolio.SgbTable
import app.portfolio.SgbTransactionDao.SgbTransactionType
import app.portfolio.StockDao
import app.portfolio.TransactionRepository.TransactionRecord
import app.portfolio.forgetDatabase
import app.portfolio.getDatabase
import app.portfolio.longs
import app.portfolio.doubles
import app.sgb.SgbDetails
import app.sgb.SgbInvestments
import app.sgb.SgbInvestmentsState
import app.stocks.StockDetails
import app.stocks.StocksList
import app.stocks2.StocksLatestPrices
import app.theme.AppTheme
import `in`.synoren.myportfolio.ui.sgb.SgbChartAll
import `in`.synoren.myportfolio.ui.MainActivity
import `in`.synoren.myportfolio.ui.MainLooperToast
import `in`.synoren.myportfolio.ui.waitForText
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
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
 * The stock and SGB panes of the Investments screen, composed as the shell composes them, on data
 * entered through the app's data layer after the start-up sync.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp", shadows = [MainLooperToast::class])
class StockAndSgbPanesTest {
    /**
     * Property initialisers run when JUnit builds the instance, before the rule launches
     * MainActivity. So the backend URL property is set, and forgetDatabase has run, by the time
     * the app starts.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so each use asks the launched activity; it can only be read once the rule
     * has started it.
     */
    private val db get() = rule.activity.getDatabase()
    /**
     * Stays -1 until start() stores the first profile's id.
     */
    private var po = -1L

    /**
     * Matches an indeterminate progress indicator, the refreshing state that setup waits out.
     */
    private val refreshing = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)

    @Before
    fun start() {
        // Waits up to 30 s for the text Virtual, then for no indeterminate indicator to remain.
        // This keeps the tests' own writes from racing the start-up sync.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Virtual").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(30_000) { rule.onAllNodes(refreshing).fetchSemanticsNodes().isEmpty() }
        po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
    }

    @After
    fun stop() = server.close()

    /**
     * Matches clickable nodes with neither text nor content description. In the list test, the
     * transaction card's options button is the only such node.
     */
    private val unlabelled = hasClickAction() and SemanticsMatcher("no text or description") {
        it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
            it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
    }

    private fun show(content: @Composable () -> Unit) {
        // setContent must run on the main thread, and it replaces the shell's whole content.
        // waitForIdle lets the first composition and its effects settle.
        rule.runOnUiThread { rule.activity.setContent { AppTheme { content() } } }
        rule.waitForIdle()
    }

    /**
     * Waits up to 10 s for any node whose text contains the given string.
     */
    private fun waitFor(text: String) = rule.waitForText(text, substring = true, timeoutMillis = 10_000)

    /**
     * Stores a purchase dated 2024-01-02 worth 1000 and a dividend of 50 on RELIANCE in the first
     * profile. Each call stores them again.
     */
    private fun stock(): Long {
        val st = StockDao.getIdBySymbol(db.database, "RELIANCE")
        runBlocking {
            db.stocks.addPurchase(po, st, "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
            db.stocks.addDividend(po, st, "2024-03-01", 50.0)
        }
        return st
    }

    @Test
    fun stockListAndDetailsDeleteATransactionAfterConfirming() {
        val st = stock()
        var selected = -1L
        show {
            Column {
                // Both panes get weight 1f, so they split the screen height and both stay on
                // screen.
                StocksList(po, false, { selected = it }, Modifier.weight(1f))
                StockDetails(po, st, {}, Modifier.weight(1f))
            }
        }
        waitFor("Total cost")
        // The list comes first in the Column, so the first match is its row. Its click must pass
        // the stock's id to the selection callback.
        rule.onAllNodesWithText("Sample Energy", substring = true)[0].performClick()
        assertEquals(st, selected)

        rule.onNodeWithText("Transactions").performClick()
        waitFor("Dividend")
        rule.onAllNodesWithText("Dividend")[0].performClick()
        // The card's options button, the one clickable that carries neither text nor description.
        rule.waitUntil(10_000) { rule.onAllNodes(unlabelled).fetchSemanticsNodes().size == 1 }
        rule.onNode(unlabelled).performClick()
        // The first Delete is the card menu's item and the second is the confirmation's button.
        // Only after both is the dividend row, type 3, gone.
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { db.longs("SELECT ts_id FROM transactions_in_stocks WHERE ts_type = 3").isEmpty() }
    }

    @Test
    fun stockDetailsAdjustForSplitAndCopyToAnotherProfile() {
        val st = stock()
        runBlocking { db.portfolios.addPortfolio("Other") }
        val other = db.longs("SELECT po_id FROM portfolios WHERE po_name = 'Other'").single()
        show { StockDetails(po, st, {}) }
        waitFor("Sample Energy")

        rule.onNodeWithContentDescription("MoreVert").performClick()
        // The last node reading Transactions is clicked, which leads to the Adjust for split and
        // Copy entries.
        rule.onAllNodesWithText("Transactions").onLast().performClick()
        rule.onNodeWithText("Adjust for split").performClick()
        waitFor("Face value after")
        val fields = rule.onAllNodes(hasSetTextAction())
        // The fields take the split date, then the face values 10 and 2. A 10 to 2 split turns the
        // 10 units bought into 10 × 10 / 2 = 50, which the query below waits for.
        fields[0].performTextReplacement("01-04-2024")
        fields[1].performTextReplacement("10")
        fields[2].performTextReplacement("2")
        rule.onNodeWithText("OK").performClick()
        rule.waitUntil(10_000) { db.doubles("SELECT ts_units FROM transactions_in_stocks WHERE ts_type = 0") == listOf(50.0) }

        rule.onNodeWithContentDescription("MoreVert").performClick()
        rule.onAllNodesWithText("Transactions").onLast().performClick()
        rule.onNodeWithText("Copy").performClick()
        // Copying to Other duplicates both the purchase and the dividend, hence two rows under the
        // other profile's id.
        rule.onNodeWithText("Other").performClick()
        rule.waitUntil(10_000) { db.longs("SELECT ts_id FROM transactions_in_stocks WHERE ts_po_id = $other").size == 2 }
    }

    @Test
    fun sgbListDetailsAndPriceChart() {
        val sgb = db.longs("SELECT sgb_id FROM sgb WHERE sgb_code = 'SGB2019-20S1'").single()
        runBlocking {
            // 10 units at 3196 make up the 31960 amount.
            db.sgb.saveTransaction(TransactionRecord(-1, sgb, po, SgbTransactionType.Purchase, LocalDate(2019, 6, 11), 31960.0, 0.0, 10, 3196.0))
        }
        var selected = -1L
        show {
            Column {
                SgbInvestments(po, false, { selected = it }, Modifier.weight(1f))
                SgbDetails(po, sgb, {}, Modifier.weight(1f))
            }
        }
        waitFor("Total units")
        // The first match is the list pane's row, and clicking it must hand the bond's id to the
        // callback.
        rule.onAllNodesWithText("Sovereign Gold Bond 2019-20 Series I")[0].performClick()
        assertEquals(sgb, selected)
        waitFor("Units in hand")
        rule.onNodeWithText("Transactions").performClick()
        waitFor("Purchase")

        // Replaces both panes with the price chart for the same profile and bond.
        show { SgbChartAll(po, sgb) {} }
        waitFor("SGB prices")
        waitFor("Sovereign Gold Bond 2019-20 Series I")
    }

    @Test
    fun sgbFinancialYearGroupsOfAHeldAndARedeemedBondHaveDistinctIds() {
        val held = db.longs("SELECT sgb_id FROM sgb WHERE sgb_code = 'SGB2019-20S1'").single()
        // A second bond of FY 2019-20, bought and then sold in full.
        val sold = SgbTable.insert(db.database, "SGB2019-20S2", "NSE:SGBJUL27", "Sovereign Gold Bond 2019-20 Series II",
            "2019-07-08", "2019-07-12", "2019-07-16", 8, 3443, 3393, 2.5, 6, null)
        runBlocking {
            db.sgb.saveTransaction(TransactionRecord(-1, held, po, SgbTransactionType.Purchase, LocalDate(2019, 6, 11), 31960.0, 0.0, 10, 3196.0))
            db.sgb.saveTransaction(TransactionRecord(-1, sold, po, SgbTransactionType.Purchase, LocalDate(2019, 7, 16), 34430.0, 0.0, 10, 3443.0))
            db.sgb.saveTransaction(TransactionRecord(-1, sold, po, SgbTransactionType.Sale, LocalDate(2024, 7, 16), 70000.0, 0.0, 10, 7000.0))
        }
        // Grouped by financial year, closed positions shown: FY 2019-20 opens a held and a "Fully redeemed" group.
        val state = SgbInvestmentsState(true)
        runBlocking { state.refresh(rule.activity, po, 1, 0, true) }
        val headers = state.items.filterIsInstance<SgbInvestmentsState.GroupHeaderItem>()
        // The held group has an empty subtitle and the closed one reads Fully redeemed, and both
        // carry the title FY 2019-20.
        assertEquals(listOf("" to "FY 2019-20", "Fully redeemed" to "FY 2019-20"), headers.map { it.subTitle to it.title })
        // The list keys its rows by id; a repeated key crashes the LazyColumn.
        val ids = state.items.map { it.id }
        // distinct() drops repeated ids, so the two lists match only when no id repeats.
        assertEquals(ids.distinct(), ids)
    }

    @Test
    fun sgbWithoutAPreviousPriceShowsNoDayChangeOnItsUnitsInHandCard() {
        val sgb = db.longs("SELECT sgb_id FROM sgb WHERE sgb_code = 'SGB2019-20S1'").single()
        runBlocking {
            db.sgb.saveTransaction(TransactionRecord(-1, sgb, po, SgbTransactionType.Purchase, LocalDate(2019, 6, 11), 31960.0, 0.0, 10, 3196.0))
        }
        // A fresh quote at 6000 with no previous close, stored as 0.
        val now = DateTime.now(DateTimeZone.UTC).toString("yyyy-MM-dd HH:mm:ss")
        db.sgb.updateSgbPrice(StocksLatestPrices.Result("NSE:SGBJUN27", nse = StocksLatestPrices.Ohlc("6000", "6000", "6000", "0", "6000", now)))
        show { SgbDetails(po, sgb, {}) }
        waitFor("Units in hand")
        // 10 units at 6000 make the 60,000 value the card must show.
        waitFor("60,000")
        // The day change is unknown ("–"), not the whole holding shown as a rise.
        assertTrue("day change shown as a rise", rule.onAllNodesWithText("▲", substring = true).fetchSemanticsNodes().isEmpty())
        // The dash has a leading space and must be the whole text of some node.
        rule.onNodeWithText(" –").assertExists()
    }

    @Test
    fun stockIndicesPinAnIndexAndShowItsValue() {
        // Tools → Stock indices, through the app's bottom bar and navigation.
        rule.onAllNodesWithText("Tools")[0].performClick()
        rule.onNodeWithText("Stock indices").performClick()
        waitFor("Stock indices")
        // Pin indices opens the list of indices. Clicking Nifty Bank there pins it, which is
        // stored as sti_is_pinned = 1.
        rule.onNodeWithContentDescription("Pin indices").performClick()
        waitFor("Nifty Bank")
        rule.onNodeWithText("Nifty Bank").performClick()
        rule.waitUntil(10_000) { db.longs("SELECT sti_is_pinned FROM stock_indices WHERE sti_name = 'Nifty Bank'") == listOf(1L) }
        // The pin fetches the index's values from the exchange; the list shows the latest with its date.
        rule.waitUntil(20_000) { db.doubles("SELECT sti_value FROM stock_indices WHERE sti_name = 'Nifty Bank' AND sti_value > 0").isNotEmpty() }
        // Back returns from the pin list to Stock indices, where the pinned index shows its value
        // beside an As on date.
        Espresso.pressBack()
        waitFor("As on")
    }
}
