/*
 * Opens Tools, then Explore mutual funds, in the main activity against a local backend server, and
 * checks how the fund list reacts to the category, plan, subcategory and return-period dropdowns
 * and to a search. The pick helper opens a dropdown through the text it currently shows, so each
 * call names the field by its current value. Each test instance builds its own server and closes
 * it in stop.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import app.portfolio.forgetDatabase
import `in`.synoren.myportfolio.ui.MainActivity
import `in`.synoren.myportfolio.ui.waitForText
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.nio.file.Paths

/** Tools → Explore mutual funds over the stand-in's performance file: filters and a search. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class ExploreMutualFundsTest {
    /**
     * Runs before the rule launches the activity, so start-up reads this URL and a forgotten
     * database.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun start() {
        // Waits up to 30 s for the home screen's "Virtual" text before the Tools tab is used.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Virtual").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Tools")[0].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Explore mutual funds").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Explore mutual funds").performClick()
    }

    @After
    fun stop() = server.close()

    /**
     * With shown = false it waits for the text to be gone.
     */
    private fun waitFor(text: String, shown: Boolean = true) = rule.waitForText(text, shown)

    private fun pick(field: String, option: String) {
        rule.onAllNodesWithText(field)[0].performClick()
        waitFor(option)
        // When the option's text appears more than once, the last matching node is clicked.
        rule.onAllNodesWithText(option).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
    }

    @Test
    fun filtersAndASearchChangeTheList() {
        // Equity, all subcategories, regular plans, by 7-year CAGR: the one regular equity fund.
        waitFor("Sample Bluechip Fund")
        waitFor("LARGE CAP FUND")
        // The field is named "Equity" because that is its current value; after this pick it reads
        // "Debt", hence pick("Debt", "Equity") below.
        pick("Equity", "Debt")
        waitFor("Sample Liquid Fund")
        waitFor("Sample Bluechip Fund", shown = false)

        pick("Debt", "Equity")
        pick("Regular", "Direct")
        waitFor("Sample Flexi Cap Fund")
        waitFor("Sample Focused Large Cap Fund")
        // "All" is the subcategory dropdown's current value.
        pick("All", "Large Cap Fund")
        waitFor("Sample Flexi Cap Fund", shown = false)
        waitFor("Sample Focused Large Cap Fund")

        rule.onNode(hasSetTextAction()).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("focused")
        // The IME action submits the typed query.
        rule.onNode(hasSetTextAction()).performImeAction()
        waitFor("Sample Large Cap Fund", shown = false)
        waitFor("Sample Focused Large Cap Fund")
        // The search is kept among the recent searches, shown when the search opens again.
        rule.onNode(hasSetTextAction()).performClick()
        waitFor("Recent searches")
        // Two matches: the search field's text and the entry under Recent searches.
        rule.onAllNodesWithText("focused").assertCountEquals(2)
        // Submits again to close the reopened search.
        rule.onNode(hasSetTextAction()).performImeAction()

        // The 3-year rolling returns in place of the trailing ones
        pick("7 Years (CAGR)", "3 Year (Rolling)")
        // "Mean" appears once the rolling-returns period is chosen.
        waitFor("Mean")
        waitFor("Sample Focused Large Cap Fund")
    }
}
