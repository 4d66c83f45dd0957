/*
 * Drives MainActivity under Robolectric against a local BackendServer, seeds two lumpsum
 * investments into the first portfolio, then walks from the Investments tab to one fund's details
 * and its Transactions tab. The backend URL property is set and forgetDatabase called while the
 * test instance is built, before the compose rule starts the activity. The test first waits for
 * the start-up refresh to end (no indeterminate progress node left). It writes to the database
 * only after that, and before opening Investments, so the list reads the seeded rows.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.nio.file.Paths

/**
 * The Investments screen as the app reaches it: from the bottom bar to the MF list with its totals,
 * a tap on a fund opens its details and its transactions tab.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp", shadows = [MainLooperToast::class])
class MfInvestmentsScreenTest {
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches any indeterminate progress indicator; waiting until no node matches means every
     * refresh on screen has ended.
     */
    private val refreshing = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)

    @After
    fun stop() = server.close()

    /**
     * Substring matching lets "2,100" be found inside a longer amount text.
     */
    private fun waitFor(text: String) = rule.waitForText(text, substring = true, timeoutMillis = 15_000)

    @Test
    fun listTotalsDetailsAndTabs() {
        waitFor("Virtual")
        rule.waitUntil(30_000) { rule.onAllNodes(refreshing).fetchSemanticsNodes().isEmpty() }
        val db = rule.activity.getDatabase()
        // The first portfolio by position receives the investments.
        val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
        // A scheme of the synced list, named for the test.
        val scheme = db.longs("SELECT sc_id FROM schemes WHERE sc_code = '119551'").first()
        // A fixed name for the text lookups below, plus a NAV of 12 (previous 11) dated 2024-12-31
        // for the totals.
        db.database.execSQL("UPDATE schemes SET sc_name = 'Sample Bluechip Fund', sc_base_name = 'Sample Bluechip Fund', " +
            "sc_nav = 12, sc_nav_prev = 11, sc_nav_date = '2024-12-31' WHERE sc_id = ?", arrayOf<Any>(scheme))
        runBlocking {
            // The amounts 1000 and 1100 add up to the 2,100 invested total awaited below.
            db.mutualFunds.addInvestment(po, scheme, LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0)
            db.mutualFunds.addInvestment(po, scheme, LocalDate(2024, 6, 3), 1100.0, 0.0, 11.0, 100.0)
        }

        // More than one node can read Investments, so the first one is tapped.
        rule.onAllNodesWithText("Investments").onFirst().performClick()
        waitFor("Sample Bluechip Fund")
        waitFor("2,100")
        rule.onNodeWithText("Sample Bluechip Fund").performClick()
        waitFor("Overall summary")
        rule.onNodeWithText("Transactions").performClick()
        // The 3 Jun 2024 purchase falls in the April to March year FY 2024-25; the 1 Jan 2024 one
        // falls in FY 2023-24.
        waitFor("FY 2024-25")
        // One Lumpsum card for each of the two investments.
        assertEquals(2, rule.onAllNodesWithText("Lumpsum").fetchSemanticsNodes().size)
    }
}
