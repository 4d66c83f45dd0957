/*
 * Builds a fresh database with one fund still held and one fully redeemed. Every scheme is given
 * the same current NAV by SQL. The test then launches a bare ComponentActivity under Robolectric
 * and composes the fund actions row and the fund list in it. The compose rule drives the screen
 * through several steps. It waits for the held fund and checks the totals. It reveals the redeemed
 * fund and clicks a row to read the id handed to the selection callback. Last, it picks a sort
 * item and reads the stored preference.
 */
package ui.mutualfunds

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.format.getDefaultPreferences
import app.format.getFundsSortOrder
import app.portfolio.SchemesTable
import app.portfolio.freshDatabase
import app.portfolio.longs
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The MF investments list of a profile: the header totals of the funds held, the fully redeemed
 * fund shown only after its row is asked for, and the sort menu writing its preference.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class MfInvestmentsListTest {
    /**
     * This rule launches no activity itself; it attaches to the one that ActivityScenario starts
     * below.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun listsHoldingsWithTotalsAndShowsRedeemedOnRequest() {
        val db = freshDatabase()
        // Takes the portfolio placed first in the fresh database; first() throws if there is none.
        val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
        val held = SchemesTable.insert(db.database, 1, "Sample Bluechip Fund", "119551")
        val sold = SchemesTable.insert(db.database, 2, "Sample Liquid Fund", "119552")
        // No WHERE clause, so both schemes get NAV 12 and the same previous NAV and date.
        db.database.execSQL("UPDATE schemes SET sc_nav = 12, sc_nav_prev = 11, sc_nav_date = '2024-12-31'")
        runBlocking {
            db.mutualFunds.addInvestment(po, held, LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0)
            db.mutualFunds.addInvestment(po, held, LocalDate(2024, 6, 3), 1100.0, 0.0, 11.0, 100.0)
            // This buys 50 units of the second fund, and the redemption next sells all 50, leaving
            // none held.
            db.mutualFunds.addInvestment(po, sold, LocalDate(2024, 1, 1), 500.0, 0.0, 10.0, 50.0)
            db.mutualFunds.addRedemption(po, sold, LocalDate(2024, 3, 1), 50.0, 11.0, 0.0, 550.0)
        }
        var selected = 0L
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Registers ComponentActivity with Robolectric's package manager so ActivityScenario can
        // resolve and launch it.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        val scenario = ActivityScenario.launch(ComponentActivity::class.java)
        scenario.onActivity { it.setContent {
            androidx.compose.foundation.layout.Column {
                androidx.compose.foundation.layout.Row { MutualFundsActions({}, {}) }
                // The selection callback stores the clicked scheme's id, which the test reads back
                // later.
                MutualFundsList(po, false, { selected = it })
            }
        } }
        // The list loads asynchronously, so the test waits up to 10 s for the first row before
        // checking anything.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Sample Bluechip Fund").fetchSemanticsNodes().isNotEmpty() }
        // Header: cost 2,100, value 200 units at 12 = 2,400, gain 300.
        rule.onAllNodesWithText("2,100", substring = true).fetchSemanticsNodes().let { assertEquals(true, it.isNotEmpty()) }
        // A substring match, since the node's text can hold more than the bare figure.
        rule.onAllNodesWithText("2,400", substring = true).fetchSemanticsNodes().let { assertEquals(true, it.isNotEmpty()) }
        // Fully redeemed funds stay hidden until they are asked for.
        assertEquals(0, rule.onAllNodesWithText("Sample Liquid Fund").fetchSemanticsNodes().size)

        rule.onNodeWithText("Show fully redeemed funds").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Sample Liquid Fund").fetchSemanticsNodes().isNotEmpty() }
        // Clicking the held fund's row must hand its scheme id to the callback.
        rule.onNodeWithText("Sample Bluechip Fund").performClick()
        assertEquals(held, selected)

        rule.onNodeWithContentDescription("Sort and group").performClick()
        // Matches "IRR" only inside the popup menu, so no other text with those letters on screen
        // gets the click.
        rule.onNode(hasText("IRR") and hasAnyAncestor(isPopup())).performClick()
        rule.waitForIdle()
        // Choosing IRR must store 2 as the funds sort order in the default preferences.
        assertEquals(2, getDefaultPreferences(context).getFundsSortOrder())
        // Closing the scenario tears down the activity launched above.
        scenario.close()
    }
}
