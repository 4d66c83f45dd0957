/*
 * Runs ContactUsActivity against the local BackendServer and follows the report-an-issue flow
 * until it sends an e-mail intent. The test seeds a held scheme with code 999999 and calls
 * online() to give Robolectric's network internet access. It also registers an activity that
 * handles mailto SENDTO intents. It then picks the out-of-date NAV issue, checks that the
 * diagnosis names the code, and tries a short description before a long one. Finally it checks the
 * started intent's action, the address part, the subject and the start of the body.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.ComponentName
import android.content.Intent
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.format.BACKEND_URL_PROPERTY
import app.portfolio.SchemesTable
import app.portfolio.forgetDatabase
import app.portfolio.getDatabase
import app.portfolio.longs
import `in`.synoren.myportfolio.ui.waitForText
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.nio.file.Paths

/** Gives the device's network internet access (Robolectric's default network has none). */
fun online() {
    // The double bang fails the test at once if there is no ConnectivityManager.
    val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    // Replaces the active network's capabilities with a new set that holds only the internet
    // capability.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
}

/** Contact us as Settings starts it: report an issue, its diagnosis, the description and the e-mail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class ContactUsTest {
    /**
     * Sets the backend URL property and calls forgetDatabase at construction, before the rule
     * starts the activity.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty(BACKEND_URL_PROPERTY, it.url()); forgetDatabase() }

    @get:Rule
    val rule = createAndroidComposeRule<ContactUsActivity>()

    @After
    fun stop() = server.close()

    /**
     * Uses waitForText's default timeout, unlike the 15 to 20 second waits of the mutual fund
     * tests.
     */
    private fun waitFor(text: String) = rule.waitForText(text, substring = true)

    /** The top bar's forward action (after the back button). */
    private fun next() = rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[1].performClick()

    @Test
    fun aNavOutOfDateIsFoundAndMailedWithItsCode() {
        // A held scheme that the stand-in has no NAV for.
        val db = rule.activity.getDatabase()
        val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
        // The scheme is given the code 999999, which the description step later shows as "IA:
        // [999999]".
        val sc = SchemesTable.insert(db.database, 1, "Closed Fund", "999999")
        runBlocking { db.mutualFunds.addInvestment(po, sc, LocalDate(2024, 1, 2), 1000.0, 0.0, 10.0, 100.0) }
        // Internet access is switched on before the issue flow starts.
        online()
        // An e-mail app
        val mail = ComponentName("mail.app", "mail.app.Compose")
        // Without an activity that accepts SENDTO with the mailto scheme, the app's e-mail intent
        // would have no handler.
        shadowOf(rule.activity.packageManager).apply {
            addActivityIfNotPresent(mail)
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto")
            })
        }

        rule.onNodeWithText("Report an issue").performClick()
        rule.onNodeWithText("Select an issue").performClick()
        rule.onNodeWithText("Mutual fund NAV is out-of-date").performClick()
        waitFor("NAVs are out of date.")
        next()
        waitFor("Describe the issue")
        waitFor("IA: [999999]")

        // A short text like "NAV is old" is refused with a request for more detail.
        rule.onNode(hasSetTextAction()).performTextInput("NAV is old")
        next()
        waitFor("Please describe your issue with more detail")

        rule.onNode(hasSetTextAction()).performTextReplacement("The NAV of my closed fund has not changed for a week now")
        next()
        // The activity finishes once the mail intent is sent.
        rule.waitUntil(10_000) { rule.activity.isFinishing }
        val sent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        // Only the address before the query string is compared.
        assertEquals("mailto:contact@app.example", sent.dataString!!.substringBefore('?'))
        // Puts the mailto query on a dummy hierarchical URI so Uri can parse and decode its
        // subject and body parameters.
        val query = Uri.parse("x://y?" + sent.dataString!!.substringAfter('?'))
        // The subject carries the issue's code in square brackets.
        assertEquals("Re: MyPortfolio - India [IMF002]", query.getQueryParameter("subject"))
        // The body begins with the typed description and a newline; whatever follows is not
        // checked.
        assertTrue(query.getQueryParameter("body")!!.startsWith("The NAV of my closed fund has not changed for a week now\n"))
    }
}
