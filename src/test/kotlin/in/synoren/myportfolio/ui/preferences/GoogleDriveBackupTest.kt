/*
 * Drives the Google Drive settings screen end to end under Robolectric, against a BackendServer on
 * a free port whose URL is put in a system property before the database is forgotten. The one test
 * opens the screen from the main settings and signs in through SignInHubActivity's result. It
 * turns on daily backup and runs the worker to completion, then reopens the screen and checks the
 * last-backup summary against the size the server lists. Last it restores and backs up again.
 * open() must set the scenario field before activity() or pref() is called, and waitFor pumps the
 * main looper until a condition holds.
 */
package `in`.synoren.myportfolio.ui.preferences

import `in`.synoren.myportfolio.ui.preferences
import android.os.Looper
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import app.license.PrefsStore
import app.format.googleDriveBackupTime
import app.portfolio.forgetDatabase
import app.portfolio.getDatabase
import app.portfolio.strings
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.material.R as MaterialR
import `in`.synoren.myportfolio.service.GoogleDriveBackupWorker
import `in`.synoren.myportfolio.service.freshWorkManager
import `in`.synoren.myportfolio.service.runToEnd
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.nio.file.Paths

/** Google Drive backup from Settings: sign in (stand-in), back up and restore through the Drive stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class GoogleDriveBackupTest {
    /**
     * Port 0 lets the server pick a free port; the property is set and the database forgotten
     * while the instance is built, before any test code touches db.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A getter, so each use asks the context again and, after a restore, reaches whatever
     * getDatabase returns at that moment.
     */
    private val db get() = context.getDatabase()
    /**
     * Only open() assigns it, so stop() and activity() throw if a test ends before open() ran.
     */
    private lateinit var scenario: ActivityScenario<GoogleDrivePreferencesActivity>

    @After
    fun stop() {
        scenario.close()
        server.close()
    }

    /**
     * onActivity runs the block on the main thread and returns after it, so a is set when read;
     * the !! fails if there is no activity.
     */
    private fun activity(): GoogleDrivePreferencesActivity {
        var a: GoogleDrivePreferencesActivity? = null
        scenario.onActivity { a = it }
        return a!!
    }

    private fun pref(key: String) = activity().preferences().findPreference<Preference>(key)!!

    /**
     * Polls for up to 20 seconds: each round idles the main looper so posted UI work runs, then
     * sleeps 10 ms so background threads can progress; on the deadline the assertion fails with
     * the label.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Null when no snackbar view is found, through findViewById and the safe calls.
     */
    private fun snackbar() = activity().findViewById<TextView>(MaterialR.id.snackbar_text)?.text?.toString()

    private fun names() = db.strings("SELECT po_name FROM portfolios ORDER BY po_position")

    /** Settings' Google Drive entry starts the screen. */
    private fun open() {
        // The Drive screen is launched from the very intent the Settings entry started, and
        // Settings is closed before that launch.
        val settings = ActivityScenario.launch(MainPreferencesActivity::class.java)
        var intent: android.content.Intent? = null
        settings.onActivity {
            it.preferences().findPreference<Preference>("pref_google_drive")!!.performClick()
            intent = shadowOf(it).nextStartedActivity
        }
        settings.close()
        scenario = ActivityScenario.launch(intent!!)
    }

    @Test
    fun signInScheduledBackupLastBackupRestoreAndBackUpNow() {
        val workManager = freshWorkManager(context)
        runBlocking { db.portfolios.addPortfolio("Alpha") }
        open()
        // The account summary must read as signed out before the sign-in click.
        waitFor("signed out") { pref("pref_google_drive_account").summary == "Sign in to Google Drive" }
        // Signing in goes through the sign-in stand-in's chooser.
        pref("pref_google_drive_account").performClick()
        // The click starts SignInHubActivity for a result; building it from that intent and
        // feeding its result code and data back completes the sign-in.
        val request = shadowOf(activity()).nextStartedActivityForResult
        val chooser = Robolectric.buildActivity(SignInHubActivity::class.java, request.intent).create().get()
        shadowOf(activity()).receiveResult(request.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        waitFor("signed in") { pref("pref_google_drive_account").summary == SignInHubActivity.TEST_ACCOUNT }
        assertEquals("No backup", pref("pref_google_drive_last_backup").summary)

        // The daily option schedules the worker, which backs up to Drive.
        (pref("pref_google_drive_backup_option") as ListPreference).value = "daily"
        // Idling runs what the value change posted before the unique work named
        // google_drive_backup is looked up; single() also fails if there is more than one entry.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("google_drive_backup").get().single().state)
        // A one-time request for the same worker runs the backup now rather than at its daily
        // time; the stored backup time shows that it ran.
        workManager.runToEnd(OneTimeWorkRequest.from(GoogleDriveBackupWorker::class.java))
        assertNotNull(PrefsStore(context).googleDriveBackupTime)

        // Opened again, the screen signs in silently and shows that backup.
        scenario.close()
        open()
        // A three-letter word, a day number, a four-digit year, two-digit hours and minutes, then
        // the size in KB with two decimals in brackets.
        val lastBackup = Regex("\\w{3} \\d+, \\d{4} at \\d\\d:\\d\\d \\(\\d+\\.\\d\\d KB\\)")
        waitFor("last backup") { pref("pref_google_drive_last_backup").summary.toString().matches(lastBackup) }
        // Its size is the file's on Drive.
        val size = Regex("\"size\":\"(\\d+)\"").find(java.net.URL(server.url() + "/drive/v3/files").readText())!!.groupValues[1]
        // The size is bytes divided by 1024 with two decimals in US format, e.g. 2048 bytes give
        // "(2.00 KB)".
        assertTrue(pref("pref_google_drive_last_backup").summary!!.endsWith("(%.2f KB)".format(java.util.Locale.US, size.toLong() / 1024.0)))

        // Beta exists only locally, after the backup, so restoring from Drive must drop it while
        // keeping Alpha.
        runBlocking { db.portfolios.addPortfolio("Beta") }
        pref("pref_google_drive_restore").performClick()
        waitFor("restore") { snackbar() == "Restored from Google Drive" }
        assertTrue("Alpha" in names())
        assertFalse("Beta" in names())

        // Backing up now reports through its own snackbar text.
        pref("pref_google_drive_backup").performClick()
        waitFor("backup") { snackbar() == "Backed up to Google Drive" }
    }
}
