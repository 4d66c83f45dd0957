/*
 * Exercises a mutual fund's details screen through MainActivity against the local BackendServer.
 * openFund seeds the first portfolio with a renamed scheme and two lumpsum investments, plus
 * whatever its add callback writes, and opens the fund from Investments. The tests then act
 * through the Transactions tab, the overflow's Actions submenu, Manage plans or Performance, and
 * check database rows, preferences or screen text. The fields db, po and scheme are filled by
 * openFund, so transactions, sip, schemeAction and cardMenu work only after it has run. Icon
 * buttons have no text, so the unlabelled matcher finds them next to a labelled sibling.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.format.getDefaultPreferences
import app.portfolio.PortfolioDatabase
import app.portfolio.SystematicPlan
import app.portfolio.doubles
import app.portfolio.forgetDatabase
import app.portfolio.getDatabase
import app.portfolio.longs
import `in`.synoren.myportfolio.ui.MainActivity
import `in`.synoren.myportfolio.ui.MainLooperToast
import `in`.synoren.myportfolio.ui.waitForText
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.nio.file.Paths

/**
 * The scheme details' jobs as the app reaches them: Investments → a fund → the tab or the
 * overflow's action, checked in the database or on the screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp", shadows = [MainLooperToast::class])
class SchemeDetailsActionsTest {
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val refreshing = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)
    /**
     * A clickable node whose Text and ContentDescription are both null or empty, which is how the
     * icon buttons are told apart from labelled ones.
     */
    private val unlabelled = hasClickAction() and SemanticsMatcher("no text or description") {
        it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
            it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
    }
    /**
     * Set in openFund; po and scheme stay 0 until then.
     */
    private lateinit var db: PortfolioDatabase
    private var po = 0L
    private var scheme = 0L

    @After
    fun stop() = server.close()

    private fun waitFor(text: String, shown: Boolean = true) = rule.waitForText(text, shown, substring = true, timeoutMillis = 20_000)

    /**
     * Counts this scheme's transaction rows for a portfolio, po by default; COUNT always yields
     * one row, so single() holds.
     */
    private fun transactions(profile: Long = po) =
        db.longs("SELECT COUNT(*) FROM transactions WHERE tr_po_id = ? AND tr_sc_id = ?", profile, scheme).single()

    /**
     * A monthly SIP of 500 on the opened scheme; the plan test passes 0 instalments and then finds
     * the plan under "Perpetual".
     */
    private fun sip(start: LocalDate, installments: Int) = runBlocking {
        db.mutualFunds.addTransactionAsync(SystematicPlan(SystematicPlan.PlanType.SIP, -1, po, scheme, start, 500, installments, "Monthly", ""))
    }

    /**
     * A fund of the stand-in's list (named for the test) with two lumpsum investments (plus what
     * [add] enters), opened from Investments. Opening it refreshes its NAV (set to 1 here) from the
     * stand-in; the test goes on once the summary shows the new one (its layout then stays put).
     */
    private fun openFund(add: () -> Unit = {}, code: String = "119551") {
        waitFor("Virtual")
        // The start-up refresh must end before the scheme row is rewritten below.
        rule.waitUntil(30_000) { rule.onAllNodes(refreshing).fetchSemanticsNodes().isEmpty() }
        db = rule.activity.getDatabase()
        po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
        scheme = db.longs("SELECT sc_id FROM schemes WHERE sc_code = ?", code).first()
        db.database.execSQL("UPDATE schemes SET sc_name = 'Sample Bluechip Fund', sc_base_name = 'Sample Bluechip Fund' WHERE sc_id = ?", arrayOf<Any>(scheme))
        runBlocking {
            db.mutualFunds.addInvestment(po, scheme, LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0)
            db.mutualFunds.addInvestment(po, scheme, LocalDate(2024, 6, 3), 1100.0, 0.0, 11.0, 100.0)
        }
        // Runs after db, po and scheme are set and both investments are written, so the callback
        // can use them.
        add()
        rule.onAllNodesWithText("Investments").onFirst().performClick()
        waitFor("Sample Bluechip Fund")
        // The list's refresh must finish before the NAV is forced to 1, so that refresh cannot
        // overwrite it.
        rule.waitUntil(30_000) { rule.onAllNodes(refreshing).fetchSemanticsNodes().isEmpty() }
        db.database.execSQL("UPDATE schemes SET sc_nav = 1, sc_nav_update_version = 0 WHERE sc_id = ?", arrayOf<Any>(scheme))
        rule.onNodeWithText("Sample Bluechip Fund").performClick()
        // Opening the fund is done only once the stored NAV differs from the 1 written above,
        // meaning the fetch has written a new value.
        rule.waitUntil(20_000) { db.doubles("SELECT sc_nav FROM schemes WHERE sc_id = ?", scheme).single() != 1.0 }
        waitFor("Latest NAV")
        waitFor("1.0000", shown = false)
    }

    /**
     * The overflow's "Actions" submenu, then [action]. The overflow is the unlabelled button in the
     * top bar's actions slot, right of the title (the navigation icon is the one left of it).
     */
    private fun schemeAction(action: String) {
        // The title is the node containing the fund's name whose parent also holds an unlabelled
        // clickable child, which picks the top bar rather than a list card.
        val title = rule.onNode(hasText("Sample Bluechip Fund", substring = true) and hasParent(hasAnyChild(unlabelled)))
            .fetchSemanticsNode().boundsInRoot
        // Keeps the unlabelled button starting above the title's bottom and at or right of its
        // right edge; the navigation icon lies left of the title and fails that test, and single()
        // throws unless exactly one is left.
        val overflow = rule.onAllNodes(unlabelled).fetchSemanticsNodes()
            .single { it.boundsInRoot.top < title.bottom && it.boundsInRoot.left >= title.right }
        // The overflow has no text to match, so it is found again by its semantics id.
        rule.onNode(SemanticsMatcher("the overflow") { it.id == overflow.id }).performClick()
        waitFor("Actions")
        rule.onNodeWithText("Actions").performClick()
        waitFor("Choose an action")
        rule.onNodeWithText(action).performClick()
    }

    /** The options button of the card showing [label] and [date]. */
    private fun cardMenu(label: String, date: String) =
        rule.onNode(unlabelled and hasParent(hasAnyChild(hasText(label)) and hasAnyChild(hasText(date)))).performClick()

    /** A transaction's menu: a SIP instalment marked missed and back, a lumpsum removed after confirming. */
    @Test
    fun transactionMenuTogglesMissedAndRemovesAfterConfirming() {
        // Two SIP instalments starting 5 Feb 2024, next to the two lumpsums.
        openFund(add = { sip(LocalDate(2024, 2, 5), 2) })
        rule.onNodeWithText("Transactions").performClick()
        waitFor("SIP")
        // The earliest SIP row, the instalment dated 05 Feb 2024.
        val first = db.longs("SELECT tr_id FROM transactions WHERE tr_sip_id IS NOT NULL ORDER BY tr_date").first()
        cardMenu("SIP", "05 Feb 2024")
        rule.onNodeWithText("Investment history").performClick()
        // Marking the instalment missed sets tr_status to 1 and its amount to 0; the second tap of
        // the same item brings the amount back to 500.
        rule.waitUntil(10_000) { db.longs("SELECT tr_status FROM transactions WHERE tr_id = ?", first) == listOf(1L) }
        assertEquals(listOf(0.0), db.doubles("SELECT tr_amount FROM transactions WHERE tr_id = ?", first))
        cardMenu("SIP", "05 Feb 2024")
        rule.onNodeWithText("Investment history").performClick()
        rule.waitUntil(10_000) { db.doubles("SELECT tr_amount FROM transactions WHERE tr_id = ?", first) == listOf(500.0) }

        // After the June lumpsum is removed and confirmed, only the 1000 lumpsum remains among the
        // rows with no SIP.
        cardMenu("Lumpsum", "03 Jun 2024")
        rule.onNodeWithText("Remove").performClick()
        rule.onNodeWithText("OK").performClick()
        rule.waitUntil(10_000) { db.doubles("SELECT tr_amount FROM transactions WHERE tr_sip_id IS NULL") == listOf(1000.0) }
    }

    @Test
    fun copyAndMoveAllToOtherProfiles() {
        // Both extra portfolios exist before the fund is opened, so the copy and move pickers list
        // them.
        openFund(add = { runBlocking { db.portfolios.addPortfolio("Second"); db.portfolios.addPortfolio("Third") } })
        val second = db.longs("SELECT po_id FROM portfolios WHERE po_name = 'Second'").single()
        val third = db.longs("SELECT po_id FROM portfolios WHERE po_name = 'Third'").single()
        schemeAction("Copy")
        waitFor("Second")
        rule.onNodeWithText("Second").performClick()
        // Copying leaves the source with its own two rows, so both portfolios hold 2.
        rule.waitUntil(10_000) { transactions(second) == 2L }
        assertEquals(2L, transactions())

        schemeAction("Move")
        waitFor("Third")
        rule.onNodeWithText("Third").performClick()
        // Moving the rows empties the source and gives Third its 2.
        rule.waitUntil(10_000) { transactions(third) == 2L && transactions() == 0L }
    }

    @Test
    fun deleteAllAfterConfirming() {
        openFund()
        schemeAction("Delete")
        waitFor("Delete this scheme?")
        // More than one node reads exactly Delete; the last one is tapped to confirm.
        rule.onAllNodesWithText("Delete").onLast().performClick()
        rule.waitUntil(10_000) { transactions() == 0L }
    }

    @Test
    fun adjustForSplit() {
        openFund()
        schemeAction("Adjust for split")
        waitFor("Face value after")
        // The text fields in node order: the date, then the two face values.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement("01-07-2024")
        fields[1].performTextReplacement("10")
        fields[2].performTextReplacement("1")
        rule.onNodeWithText("Adjust").performClick()
        // A split from face value 10 to 1 on 01-07-2024 multiplies the units of both earlier
        // purchases (1 Jan and 3 Jun) by 10, so 100 becomes 1000 each.
        rule.waitUntil(10_000) { db.doubles("SELECT tr_units FROM transactions ORDER BY tr_date") == listOf(1000.0, 1000.0) }
    }

    @Test
    fun managePlansStopsEditsAndDeletesAPlanAfterConfirming() {
        // With 0 instalments the plan shows as Perpetual; it starts two months back, so it already
        // has past dates.
        openFund(add = { sip(LocalDate.now().minusMonths(2), 0) })
        waitFor("Manage plans")
        // The button may lie below the visible area, so it is scrolled into view before the tap.
        rule.onNodeWithText("Manage plans").performScrollTo().performClick()
        waitFor("Perpetual")
        val plan = db.longs("SELECT si_id FROM sips").single()
        rule.onNode(unlabelled and hasParent(hasAnyChild(hasText("Perpetual", substring = true)))).performClick()
        rule.onNodeWithText("Stop").performClick()
        // Stopping the plan stores a positive instalment count, after which its card reads
        // "installments" instead of Perpetual.
        rule.waitUntil(10_000) { db.longs("SELECT si_installments FROM sips").single() > 0L }
        waitFor("installments")

        rule.onNode(unlabelled and hasParent(hasAnyChild(hasText("installments", substring = true)))).performClick()
        rule.onNodeWithText("Edit").performClick()
        // Edit opens another activity, which Robolectric records on the activity's shadow instead
        // of running it.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(AddSystematicPlanActivity::class.java.name, started.component?.className)

        rule.onNode(unlabelled and hasParent(hasAnyChild(hasText("installments", substring = true)))).performClick()
        rule.onNodeWithText("Delete").performClick()
        waitFor("Delete plan")
        // This tap confirms in the Delete plan prompt.
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { db.longs("SELECT COUNT(*) FROM sips WHERE si_id = ?", plan).single() == 0L }
    }

    @Test
    fun performanceTabShowsTheChartAndReturnsOfTheStandInsNavs() {
        // A fund no other test opens: a NAV history fetch that a test leaves running stays
        // registered in BackgroundTasks (its main-thread continuation dies with the test), and a
        // later fetch for the same code would wait on it.
        openFund(code = "125001")
        rule.onNodeWithText("Performance").performClick()
        // Each returns card must appear before the chart is checked.
        for (card in listOf("Trailing returns (%)", "Rolling returns (%)", "Periodic returns (%)", "SIP returns (%)")) waitFor(card)
        waitFor("One year")
        waitFor("*Start date:")
        // The NAV chart is drawn (no "no data" text); another chart type is kept in the preferences.
        waitFor("No price data", shown = false)
        rule.onNodeWithText("Trailing returns").performClick()
        // Choosing Trailing returns stores "TrailingReturns" under pref_chart_type in the default
        // preferences.
        rule.waitUntil(10_000) { getDefaultPreferences(rule.activity).getString("pref_chart_type", "") == "TrailingReturns" }
        // The chart is still drawn after the type changes.
        waitFor("No price data", shown = false)
    }

    /** The plan toggle is on the performance screen that Explore opens (the tab leaves it out). */
    @Test
    fun performanceScreenTogglesToTheOtherPlan() {
        waitFor("Virtual")
        // Several nodes can read Tools; the first is tapped.
        rule.onAllNodesWithText("Tools")[0].performClick()
        waitFor("Explore mutual funds")
        rule.onNodeWithText("Explore mutual funds").performClick()
        waitFor("Sample Bluechip Fund")
        // More than one result contains the name; the first is opened.
        rule.onAllNodesWithText("Sample Bluechip Fund", substring = true)[0].performClick()
        waitFor("Sample Bluechip Fund - Regular Plan - Growth")
        waitFor("Rolling returns (%)")
        // The Direct toggle switches the title to the Direct plan's name.
        rule.onNodeWithText("Direct").performClick()
        waitFor("Sample Bluechip Fund - Direct Plan - Growth")
        // Its NAV history fetched before the test ends (see above).
        rule.waitUntil(30_000) { rule.onAllNodes(refreshing).fetchSemanticsNodes().isEmpty() }
    }
}
