package app.portfolio

import android.app.backup.BackupManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import `in`.synoren.myportfolio.backup.v2.Backup
import `in`.synoren.myportfolio.backup.v2.loadBackup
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

    val portfolios = Portfolio2(this)
    val mutualFunds = MutualFunds(this)
    val stocks = Stocks(this)
    val sgb = TransactionRepository(this)
    val ppf = Ppf2(this)
    val deposits = Deposits(this)

    @get:JvmName("database")
    val database get() = getDatabase()

    fun getDatabase(): SQLiteDatabase = helper.writableDatabase

    /**
     * Notifies observers on the main thread.
     *
     * @param change What changed, or null when unspecified.
     * @param notifyBackup Whether to tell the backup manager that data changed (skipped when autoBackup is set).
     */
    fun dispatchChange(change: DbChange? = null, notifyBackup: Boolean) {
        handler.post {
            // Runs on the main thread, so Compose readers see the new revision alongside the
            // observer callbacks. The changed flag is set here, as notifyObservers clears it, so
            // every queued change reaches the observers.
            RevisionCounter.setRevision(RevisionCounter.getRevision() + 1)
            setChanged()
            notifyObservers(change)
            if (notifyBackup && !autoBackup) backupManager.dataChanged()
        }
    }

    fun exportBackup(): Backup = Backup.loadBackup(getDatabase())

    fun restoreBackup(backup: Backup) {
        helper.replaceBackupPublic(backup)
        ppf.recalculateAll()
        portfolios.updateIrr()
        // Dispatched after the recalculations so observers are notified once derived values are
        // updated.
        dispatchChange(notifyBackup = true)
    }

    fun importBackup(backup: Backup) {
        helper.appendBackupPublic(backup)
        ppf.recalculateAll()
        portfolios.updateIrr()
        dispatchChange(notifyBackup = true)
    }

    fun replaceDatabaseFiles(
        investmentsCsv: File?,
        transactionsCsv: File?,
        stocksCsv: File?,
        stockAliasesCsv: File?,
        stockIndicesCsv: File?,
        sgbCsv: File?,
    ) {
        helper.importCsvFiles(
            investmentsCsv = investmentsCsv,
            transactionsCsv = transactionsCsv,
            stocksCsv = stocksCsv,
            stockAliasesCsv = stockAliasesCsv,
            stockIndicesCsv = stockIndicesCsv,
            sgbCsv = sgbCsv,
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
