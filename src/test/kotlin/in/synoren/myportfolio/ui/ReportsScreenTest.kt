package `in`.synoren.myportfolio.ui

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import app.portfolio.forgetDatabase
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp", shadows = [MainLooperToast::class])
class ReportsScreenTest {
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val refreshing = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)

    @Before
    fun start() {
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Virtual").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(30_000) { rule.onAllNodes(refreshing).fetchSemanticsNodes().isEmpty() }
    }

    @After
    fun stop() = server.close()

    @Test
    fun explore() {
        rule.onAllNodesWithText("Reports")[0].performClick()
        rule.waitForIdle()
        Thread.sleep(2000)
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString())
    }
}
