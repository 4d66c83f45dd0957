/*
 * Starts the main activity with the backend URL on a closed port, waits for the failed start-up
 * sync to show "Sync failed" and Retry, then points the URL at a live server and expects Retry to
 * sync and show "Primary".
 */
package `in`.synoren.myportfolio.ui

import app.portfolio.forgetDatabase
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class SyncFailedTest {
    init {
        // A closed port: the start-up sync fails.
        System.setProperty("myportfolio.backend.url", "http://127.0.0.1:1")
        // Runs in init, before the rule launches the activity, so the activity starts from no
        // stored data and reads the closed-port URL.
        forgetDatabase()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun failedSyncShowsRetryWhichSyncsAgain() {
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Retry").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Sync failed").assertExists()
        BackendServer(0, Paths.get("stubs/backend")).use { server ->
            System.setProperty("myportfolio.backend.url", server.url())
            rule.onNodeWithText("Retry").performClick()
            rule.waitUntil(30_000) { rule.onAllNodesWithText("Primary").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
