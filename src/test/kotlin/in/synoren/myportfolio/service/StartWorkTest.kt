/*
 * Checks which unique work the Application's onCreate enqueues, and that the lists worker fills
 * the schemes table from the served file. The server and a fresh WorkManager are built for each
 * test, so onCreate enqueues into this test's instance.
 */
package `in`.synoren.myportfolio.service

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import app.format.BACKEND_URL_PROPERTY
import app.format.getDefaultPreferences
import app.portfolio.freshDatabase
import app.portfolio.strings
import java.io.File
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer

/** The work the start schedules, and the daily lists worker run through WorkManager. */
@RunWith(RobolectricTestRunner::class)
class StartWorkTest {
    private val server = BackendServer(0, Paths.get("stubs/backend")).also { System.setProperty(BACKEND_URL_PROPERTY, it.url()) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = freshDatabase()
    private val workManager = freshWorkManager(context)

    @After
    fun stop() = server.close()

    /**
     * State of the first WorkInfo under a unique work name, or null when nothing was enqueued
     * under it.
     */
    private fun state(name: String) = workManager.getWorkInfosForUniqueWork(name).get().firstOrNull()?.state

    @Test
    fun theStartSchedulesTheListsAndDriveBackupWorkButNotThePriceWorkWhileLimited() {
        // Set before onCreate so the start schedules google_drive_backup.
        getDefaultPreferences(context).edit { putString("pref_google_drive_backup_option", "daily") }
        (context as Application).onCreate()
        assertEquals(WorkInfo.State.ENQUEUED, state("BLUW_V1"))
        assertEquals(WorkInfo.State.ENQUEUED, state("google_drive_backup"))
        // The price work is not enqueued, so its state is null.
        assertNull(state("BUW_V1"))
    }

    @Test
    fun theListsWorkerSyncsTheLists() {
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.runToEnd(OneTimeWorkRequest.from(BackgroundListsUpdateWorker::class.java)))
        // The first column of schemes_v1.csv after the header. Both sides are sorted as strings,
        // so "10" comes before "9" on each.
        val codes = File("stubs/backend/lists/schemes_v1.csv").readLines().drop(1).map { it.split(",")[0] }.sorted()
        assertEquals(codes, db.strings("SELECT sc_code FROM schemes ORDER BY sc_code"))
    }
}
