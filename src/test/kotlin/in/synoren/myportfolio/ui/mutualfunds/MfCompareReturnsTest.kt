package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.format.compareReturnsSchemes
import app.license.BackgroundTasks
import app.license.PrefsStore
import app.portfolio.forgetDatabase
import app.portfolio.getDatabase
import app.portfolio.longs
import `in`.synoren.myportfolio.ui.MainActivity
import `in`.synoren.myportfolio.ui.runOffMain
import `in`.synoren.myportfolio.ui.waitForText
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Compare returns of a profile's investment in a scheme: add a scheme through the picker, the top
 * five of the category, remove one. The screen is opened as its route does (the scheme details'
 * "Compare returns" leads there), on the profile of the start and its investment.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class MfCompareReturnsTest {
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val db get() = rule.activity.getDatabase()

    private fun scheme(code: String) = db.longs("SELECT sc_id FROM schemes WHERE sc_code=?", code).single()

    @Before
    fun start() {
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Virtual").fetchSemanticsNodes().isNotEmpty() }
        val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
        val sc = scheme("119551")
        // 10000 invested on the first NAV date of 2020, at that NAV
        val (date, nav) = Files.readAllLines(Paths.get("stubs/backend/navs/119551.csv")).drop(1)
            .map { it.split(",") }.first { it[0] >= "2020-01-01" }
        val (activity, mutualFunds) = rule.activity to db.mutualFunds
        runOffMain { mutualFunds.addInvestment(po, sc, LocalDate.parse(date), 10000.0, 0.0, nav.toDouble(), 10000.0 / nav.toDouble()) }
        runOffMain { BackgroundTasks.updatePrices(activity, force = true) }
        runOffMain { BackgroundTasks.updateMfPerformanceCaches(activity) }
        rule.runOnUiThread { rule.activity.setContent { MfCompareReturns(po, sc, {}, {}) } }
    }

    @After
    fun stop() = server.close()

    private fun waitFor(text: String, shown: Boolean = true) = rule.waitForText(text, shown)

    @Test
    fun addsASchemeTheTopFiveOfItsCategoryAndRemovesOne() {
        waitFor("Sample Bluechip Fund")
        waitFor("₹10,000")

        rule.onNodeWithText("Add scheme").performClick()
        waitFor("Search scheme")
        rule.onNode(hasSetTextAction()).performTextInput("flexi")
        waitFor("Sample Flexi Cap Fund")
        rule.onNodeWithText("Sample Flexi Cap Fund").performClick()
        waitFor("Search scheme", shown = false)
        // The same 10000 put into the other scheme on the same date
        rule.waitUntil(30_000) { rule.onAllNodesWithText("₹10,000").fetchSemanticsNodes().size == 2 }

        // The other large cap funds of the direct plan, in place of the pick
        rule.onNodeWithText("Add top 5 in category").performClick()
        waitFor("Sample Large Cap Fund")
        waitFor("Sample Focused Large Cap Fund")
        waitFor("Sample Flexi Cap Fund", shown = false)

        rule.onNode(hasClickAction() and hasParent(hasText("Sample Large Cap Fund"))).performClick()
        waitFor("Sample Large Cap Fund", shown = false)
        waitFor("Sample Focused Large Cap Fund")
        assertEquals(listOf(scheme("125002")), PrefsStore(rule.activity).compareReturnsSchemes)
    }
}
