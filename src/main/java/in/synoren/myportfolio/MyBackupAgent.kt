/*
 * Android backup agent that exports the database into a gzip-compressed file and lets the
 * framework helpers back up that file along with the default shared preferences. On backup, the
 * file is rewritten before the helpers run. On restore, the helpers run first so the file is back
 * on disk before it is parsed into the database, and then prices are refreshed.
 */
package `in`.synoren.myportfolio

import android.app.backup.BackupAgentHelper
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.app.backup.FileBackupHelper
import android.app.backup.SharedPreferencesBackupHelper
import android.content.Context
import android.os.ParcelFileDescriptor

import app.license.BackgroundTasks
import app.license.PrefsStore

import app.portfolio.getDatabase

import `in`.synoren.myportfolio.backup.v2.Backup
import `in`.synoren.myportfolio.backup.v2.parseBackup
import `in`.synoren.myportfolio.backup.v2.writeBackup

import okio.buffer
import okio.gzip
import okio.sink
import okio.source

import app.format.autoBackupTime
import app.format.now

class MyBackupAgent : BackupAgentHelper() {

    /**
     * The FileBackupHelper registration, onBackup and onRestore all use this name, so they must
     * agree on the same file.
     */
    private val backupFileName = "backup.mpb2"

    override fun onCreate() {
        addHelper("prefs", SharedPreferencesBackupHelper(this, "${packageName}_preferences"))
        addHelper("files", FileBackupHelper(this, backupFileName))
    }

    override fun onBackup(
        oldState: ParcelFileDescriptor,
        data: BackupDataOutput,
        newState: ParcelFileDescriptor
    ) {
        // The export happens before super.onBackup so the file helper copies this fresh snapshot
        // instead of the previous one. MODE_PRIVATE replaces any older contents. The true argument
        // is passed through to writeBackup unchanged.
        openFileOutput(backupFileName, Context.MODE_PRIVATE).sink().gzip().buffer().use {
            getDatabase().exportBackup().writeBackup(it, true)
        }
        PrefsStore(this).autoBackupTime = now()
        super.onBackup(oldState, data, newState)
    }

    override fun onRestore(
        data: BackupDataInput,
        appVersionCode: Int,
        newState: ParcelFileDescriptor
    ) {
        // This must come first, because the helper restore is what puts the backup file back so
        // that openFileInput can read it.
        super.onRestore(data, appVersionCode, newState)
        openFileInput(backupFileName).source().gzip().buffer().use {
            getDatabase().restoreBackup(Backup.parseBackup(it))
        }
        // After a restore, prices are requested with force set to true.
        BackgroundTasks.updatePricesAsync(this, force = true)
    }
}
