/*
 * Launches the main activity against a local backend server, waits for the home screen, and opens
 * the Tools tab before each test. The tests then check that the Financial calculator entry asks
 * before leaving for the Play Store, and that the Preferences icon starts the preferences
 * activity. Each test instance builds its own server and closes it in stop.
 */
package `in`.synoren.myportfolio.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.portfolio.forgetDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.nio.file.Paths

/** The tools screen from the bottom bar: its entries and the settings icon. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class ToolsScreenTest {
    /**
     * Field initializers run when the instance is built, before the rule launches the activity, so
     * the URL property and the forgotten database are in place at start-up.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun start() {
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Virtual").fetchSemanticsNodes().isNotEmpty() }
        // Index 0 takes the first "Tools" node, because the text may match more than one node.
        rule.onAllNodesWithText("Tools")[0].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Explore mutual funds").fetchSemanticsNodes().isNotEmpty() }
    }

    @After
    fun stop() = server.close()

    @Test
    fun financialCalculatorEntryAsksToOpenTheStorePage() {
        rule.onNodeWithText("Stock indices").assertExists()
        rule.onNodeWithText("Financial calculator").performClick()
        rule.onNodeWithText("Open the Financial calculator app in the Play Store?").assertExists()
    }

    @Test
    fun settingsIconOpensThePreferencesActivity() {
        rule.onNode(hasContentDescription("Preferences")).performClick()
        // Robolectric records started activities instead of running them, so the intent is read
        // back and its target class is compared by name.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals("in.synoren.myportfolio.ui.preferences.MainPreferencesActivity", started.component?.className)
    }
}
