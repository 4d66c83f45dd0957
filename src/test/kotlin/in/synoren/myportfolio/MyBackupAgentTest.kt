package `in`.synoren.myportfolio

import android.app.Application
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import app.portfolio.forgetDatabase
import app.portfolio.getDatabase
import app.portfolio.strings
import `in`.synoren.myportfolio.backup.v2.writeBackup
import kotlinx.coroutines.runBlocking
import okio.buffer
import okio.gzip
import okio.sink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.BackupDataInputBuilder
import stubs.backend.BackendServer
import java.io.File
import java.nio.file.Paths

/** Android's auto backup through the app's agent: a restore replaces the data with the backed-up file. */
@RunWith(RobolectricTestRunner::class)
class MyBackupAgentTest {
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = server.close()

    private fun state(name: String) = ParcelFileDescriptor.open(File(context.cacheDir, name),
        ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE)

    private fun names() = context.getDatabase().strings("SELECT po_name FROM portfolios ORDER BY po_position")

    /**
     * The framework's file helper (native, not run here) puts the backed-up file back before the
     * agent reads it; the test writes that file as the agent's backup writes it.
     */
    @Test
    fun restoreReplacesTheDataWithTheRestoredFile() {
        val db = context.getDatabase()
        runBlocking { db.portfolios.addPortfolio("Alpha") }
        val backedUp = names()
        context.openFileOutput("backup.mpb2", 0).sink().gzip().buffer().use { db.exportBackup().writeBackup(it, true) }

        runBlocking { db.portfolios.addPortfolio("Beta") }
        val agent = Robolectric.buildBackupAgent(MyBackupAgent::class.java).create().get()
        agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, state("restored"))
        assertEquals(backedUp, names())
    }
}
