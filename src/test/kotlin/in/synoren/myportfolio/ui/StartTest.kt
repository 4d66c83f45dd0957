/*
 * Launches MainActivity on a 411dp-wide screen against a local BackendServer and waits up to 30 s
 * for the profiles screen after the start-up sync.
 */
package `in`.synoren.myportfolio.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import app.portfolio.forgetDatabase
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.nio.file.Paths

/** The start against the backend stand-in: the start-up sync, then the profiles screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = server.close()

    @Test
    fun startsOnProfilesAfterTheSync() {
        // Seeing Primary ends the wait; the checks that follow expect their texts to be present
        // already.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Primary").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Virtual").assertExists()
        // Index 0 because Profiles may occur on more than one node, where onNodeWithText would
        // fail.
        rule.onAllNodesWithText("Profiles")[0].assertExists()
    }
}
