/*
 * Launches MainActivity from a deep link to the stock-returns home with the limited-access flag
 * off, opens Tools from the More options menu, and checks that no view in the window is an AdView.
 * The server field sets the backend URL and clears the database before the launch, and stop closes
 * the server after each test.
 */
package `in`.synoren.myportfolio.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.format.setLaEnabled
import app.license.PrefsStore
import app.portfolio.forgetDatabase
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.nio.file.Paths

/** The banner follows the licence flag that MainActivity provides to its screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp", shadows = [MainLooperToast::class])
class BannerTest {
    /**
     * Port 0 lets the system pick a free port, and url() carries that port into the
     * myportfolio.backend.url property.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }

    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun stop() = server.close()

    /**
     * Walks the view tree depth first: true if this view or any descendant at any depth is an
     * AdView, false for a leaf that is not one.
     */
    private fun View.hasBanner(): Boolean = this is AdView || (this is ViewGroup && (0 until childCount).any { getChildAt(it).hasBanner() })

    /** A subscriber (la false, which only a test may set) gets no banner under the comparison of stock returns. */
    @Test
    fun noBannerWithoutLimitedAccess() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        PrefsStore(context).setLaEnabled(false)
        val link = Intent(Intent.ACTION_VIEW, Destination.Home(AssetType.Stocks).toUri(), context, MainActivity::class.java)
        // use closes the scenario, and with it the activity, even when an assertion inside fails.
        ActivityScenario.launch<MainActivity>(link).use { scenario ->
            rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("More options").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("More options").performClick()
            rule.onNodeWithText("Tools").performClick()
            rule.waitForText("Compare returns")
            // onActivity runs the check on the main thread, where the view tree may be read.
            scenario.onActivity { assertFalse(it.window.decorView.hasBanner()) }
        }
    }
}
