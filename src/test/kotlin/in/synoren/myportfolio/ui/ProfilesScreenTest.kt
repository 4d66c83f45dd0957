package `in`.synoren.myportfolio.ui

import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import app.portfolio.forgetDatabase
import app.portfolio.getDatabase
import app.portfolio.strings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer
import java.nio.file.Paths

/**
 * The profile jobs through the profiles screen. 320dp wide: on a wider screen Android measures a
 * wrap-content dialog window at config_prefDialogWidth (320dp) and then, as Robolectric gives every
 * window the whole display as its frame, again at the display width; a text field in the dialog
 * then asks for a new layout after each pass and the dialog window never gets idle.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp", shadows = [MainLooperToast::class])
class ProfilesScreenTest {
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Waits for the profiles screen and the end of the refresh its first resume starts. */
    @Before
    fun start() {
        rule.waitUntil(30_000) { rule.onAllNodesWithText("Virtual").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(30_000) { rule.onAllNodes(refreshing).fetchSemanticsNodes().isEmpty() }
    }

    @After
    fun stop() = server.close()

    private val refreshing = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)

    private fun names() = rule.activity.getDatabase().strings("SELECT po_name FROM portfolios ORDER BY po_position")

    private fun waitFor(text: String, shown: Boolean = true) = rule.waitForText(text, shown, timeoutMillis = 10_000)

    private fun openCardMenu(name: String, item: String) {
        rule.onNode(hasParent(hasText(name)) and hasClickAction() and !hasContentDescription("Full Screen Profile")).performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun addsAProfile() {
        // The FAB: the only clickable beside the grid.
        rule.onNode(hasClickAction() and hasParent(hasAnyChild(hasScrollAction()))).performClick()
        rule.onNodeWithText("Add profile").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("Family")
        rule.onNodeWithText("Add").performClick()
        waitFor("Family")
        assertEquals(listOf("Primary", "Virtual", "Family"), names())
    }

    @Test
    fun renamesAProfile() {
        openCardMenu("Virtual", "Edit")
        rule.onNodeWithText("Edit profile").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("Savings")
        rule.onNodeWithText("Save").performClick()
        waitFor("Savings")
        rule.onNodeWithText("Virtual").assertDoesNotExist()
        assertEquals(listOf("Primary", "Savings"), names())
    }

    @Test
    fun deletesAProfileAfterConfirming() {
        openCardMenu("Virtual", "Delete")
        rule.onNodeWithText("Delete profile").assertExists()
        rule.onNodeWithText("Delete").performClick()
        waitFor("Virtual", shown = false)
        assertEquals(listOf("Primary"), names())
        rule.waitUntil { ShadowToast.getTextOfLatestToast() == "Profile deleted" }
    }

    @Test
    fun dragReordersProfilesInGridView() {
        rule.onNode(hasClickAction() and hasParent(hasAnyChild(hasText("Profiles") and !hasClickAction()))).performClick()
        rule.onNodeWithText("View").performClick()
        rule.onNodeWithText("Grid").performClick()
        rule.onNodeWithText("Virtual").performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            // Steps under the touch slop, as a finger moves: a longer first step lets the grid's
            // scroll take the gesture before the drag sees it.
            val step = viewConfiguration.touchSlop / 2
            repeat((height / step).toInt()) { moveBy(Offset(0f, -step)) }
            up()
        }
        rule.waitUntil(10_000) { names() == listOf("Virtual", "Primary") }
    }
}

/**
 * The test rule runs the composition's coroutines on an UnconfinedTestDispatcher, so after a
 * withContext they go on in the database worker, not on the main thread as in the app, and a
 * Toast made there has no Looper. Toasts here take the main Looper.
 */
@Implements(Toast::class)
class MainLooperToast : ShadowToast() {
    @Implementation
    protected fun getLooper(looper: Looper?): Looper = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
}
