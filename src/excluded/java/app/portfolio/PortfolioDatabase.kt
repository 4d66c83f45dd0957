package app.portfolio

import android.app.backup.BackupManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import `in`.synoren.myportfolio.backup.v2.Backup
import java.io.File
import java.util.Observable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * The constructor is private; getOrCreate hands out one shared instance.
 */
class PortfolioDatabase private constructor(context: Context, private val autoBackup: Boolean) : Observable() {
    private val helper = PortfolioDbHelper(context, autoBackup)
    private val handler = Handler(Looper.getMainLooper())
    private val backupManager = BackupManager(context)

    val store = Portfolio2(this)
    val ledger = MutualFunds(this)
    val revisions = Stocks(this)
    val queries = TransactionRepository(this)
    val holdings = Ppf2(this)
    val snapshots = Deposits(this)

    fun getDatabase(): SQLiteDatabase = helper.writableDatabase

    /**
     * Notifies observers on the main thread.
     *
     * @param change What changed, or null when unspecified.
     * @param notifyBackup Whether to tell the backup manager that data changed (skipped when autoBackup is set).
     */
    fun dispatchChange(change: DbChange? = null, notifyBackup: Boolean) {
        // notifyObservers runs later and clears the changed flag, so when two changes are queued
        // the second reaches no observer, though the revision still rises twice.
        setChanged()
        handler.post {
            // Runs on the main thread, so Compose readers see the new revision alongside the
            // observer callbacks.
            RevisionCounter.setRevision(RevisionCounter.getRevision() + 1)
            notifyObservers(change)
            if (notifyBackup && !autoBackup) backupManager.dataChanged()
        }
    }

    fun exportBackup(): Backup = Backup.fromDatabase(getDatabase())

    fun restoreBackup(backup: Backup) {
        helper.appendBackupPublic(backup)
        holdings.recalculateAll()
        store.updateIrr()
        // Dispatched after the recalculations so observers are notified once derived values are
        // updated.
        dispatchChange(notifyBackup = true)
    }

    fun importBackup(backup: Backup) {
        helper.replaceBackupPublic(backup)
        holdings.recalculateAll()
        store.updateIrr()
        dispatchChange(notifyBackup = true)
    }

    fun replaceDatabaseFiles(
        stocksCsv: File,
        investmentsCsv: File,
        redemptionsCsv: File,
        aliasesCsv: File,
        sipCsv: File,
        swpCsv: File,
    ) {
        helper.importCsvFiles(
            stocksCsv = stocksCsv,
            investmentsCsv = investmentsCsv,
            redemptionsCsv = redemptionsCsv,
            aliasesCsv = aliasesCsv,
            sipCsv = sipCsv,
            swpCsv = swpCsv,
        )
    }

    companion object {
        val scope = CoroutineScope(Job() + Dispatchers.Default)

        private var instance: PortfolioDatabase? = null

        @Synchronized
        fun getOrCreate(context: Context, autoBackup: Boolean = false): PortfolioDatabase {
            // autoBackup counts only on the first call; later calls return the existing instance.
            return instance ?: PortfolioDatabase(context, autoBackup).also { instance = it }
        }
    }
}
