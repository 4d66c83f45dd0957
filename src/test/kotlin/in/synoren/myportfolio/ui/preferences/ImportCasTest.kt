/*
 * Takes a CAS PDF from Settings through ImportCasActivity to stored transactions, against a
 * BackendServer on a free port, collecting local broadcast messages into a list. statement()
 * writes a one-page PDF with PDFBox, encrypted with a user password. The test picks that file and
 * selects a profile, then validates with a wrong password and waits for the error message before
 * using the right one. When the screen finishes, its result is handed back to Settings. The test
 * then waits for the success message and checks the scheme and units stored under the chosen
 * profile.
 */
package `in`.synoren.myportfolio.ui.preferences

import `in`.synoren.myportfolio.ui.preferences
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.preference.Preference
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.license.LocalBroadcasts
import app.portfolio.forgetDatabase
import app.portfolio.getDatabase
import app.portfolio.longs
import app.portfolio.strings
import com.google.android.material.appbar.MaterialToolbar
import `in`.synoren.myportfolio.R
import `in`.synoren.myportfolio.service.freshWorkManager
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.io.File
import java.nio.file.Paths

/** CAS PDF import from Settings: ImportCasActivity checks the password, the worker has the stand-in parse the statement. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class ImportCasTest {
    /**
     * Port 0 gives a free port; the property is set and the database forgotten before any test
     * code reads db.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val db get() = context.getDatabase()
    /**
     * Filled by the receiver with each local broadcast message; waitFor prints it on timeout and
     * the test searches it for outcome texts.
     */
    private val messages = mutableListOf<String>()
    /**
     * Registered while the instance is built and unregistered in stop(), so a finished test's
     * receiver stops collecting.
     */
    private val receiver = LocalBroadcasts.MessageReceiver { messages += it }
        .also { LocalBroadcasts.register(context, it) }

    @After
    fun stop() {
        LocalBroadcasts.unregister(context, receiver)
        server.close()
    }

    /**
     * Same polling as elsewhere: idle the main looper, sleep 10 ms, fail after 20 seconds with the
     * messages seen so far.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            assertTrue("timed out waiting for $what; messages $messages", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A one-page statement whose lines follow the stand-in's layout, encrypted with the password. */
    private fun statement(password: String) = File(context.cacheDir, "cas.pdf").also { file ->
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            // Text starts 50 points from the left and 700 up from the bottom; each line then moves
            // 15 points down.
            PDPageContentStream(doc, page).use {
                it.beginText()
                it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 11f)
                it.newLineAtOffset(50f, 700f)
                // The second line holds the single transaction; the test later expects 250 units
                // from it.
                for (line in listOf("Consolidated Account Statement", "2024-01-15 119551 10000.00 250.000 40.0000")) {
                    it.showText(line)
                    it.newLineAtOffset(0f, -15f)
                }
                it.endText()
            }
            // The owner password is fixed and the user password is the one given, with a 128-bit
            // key, so opening the file needs that password.
            doc.protect(StandardProtectionPolicy("owner", password, AccessPermission()).apply { encryptionKeyLength = 128 })
            // Writes cas.pdf in the cache directory; use closes the document after saving.
            doc.save(file)
        }
    }

    @Test
    fun importsAStatementIntoTheChosenProfileAfterAWrongPassword() {
        freshWorkManager(context)
        // The first profile by position, which the dropdown's position 1 must select, since the
        // rows are expected under po.
        val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
        val pdf = statement("secret")

        // The request intent is kept because Settings must receive the result with that same
        // intent.
        val settings = ActivityScenario.launch(MainPreferencesActivity::class.java)
        lateinit var request: Intent
        settings.onActivity {
            it.preferences().findPreference<Preference>("pref_import_mf_cas")!!.performClick()
            request = shadowOf(it).nextStartedActivityForResult.intent
        }
        val cas = ActivityScenario.launch<ImportCasActivity>(request)
        lateinit var screen: ImportCasActivity
        cas.onActivity { screen = it }
        // Pick the file, the first existing profile, then validate with a wrong and the right password.
        screen.findViewById<android.view.View>(R.id.select_file_button)!!.performClick()
        // Choosing a file starts an ACTION_OPEN_DOCUMENT request; answering it with a file URI
        // completes the pick.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf)))
        val profiles = screen.findViewById<AutoCompleteTextView>(R.id.profile_select)!!
        waitFor("profiles") { profiles.adapter.count > 1 }
        // Position 1 is chosen only after the adapter holds more than one entry.
        profiles.onItemClickListener.onItemClick(null, null, 1, 1)
        // Validation runs through the toolbar menu item, as a tap on it would.
        val validate = { screen.findViewById<MaterialToolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.validate_item, 0) }
        screen.findViewById<EditText>(R.id.password_edit)!!.setText("wrong")
        validate()
        // The wrong password leaves the screen open and sends the error text as a broadcast.
        waitFor("wrong password") { "Password is incorrect." in messages }

        screen.findViewById<EditText>(R.id.password_edit)!!.setText("secret")
        validate()
        // Finishing is the sign that validation passed.
        waitFor("validated") { screen.isFinishing }
        // The screen's result goes to Settings with the original request; the import message is
        // waited for only after this.
        settings.onActivity { shadowOf(it).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent) }
        waitFor("import") { "Import successful" in messages }
        // Exactly one transaction, under the chosen profile, in the scheme named for the
        // statement's line.
        assertEquals(listOf("Sample Bluechip Fund - Direct Plan - Growth"), db.strings(
            "SELECT sc_name FROM transactions JOIN schemes ON sc_id = tr_sc_id WHERE tr_po_id = ?", po))
        // Units come back as text and are compared as numbers, so "250" and "250.0" both match.
        assertEquals(listOf(250.0), db.strings("SELECT tr_units FROM transactions").map { it.toDouble() })
        cas.close()
        settings.close()
    }
}
