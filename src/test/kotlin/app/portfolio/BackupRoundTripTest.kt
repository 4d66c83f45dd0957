/*
 * Saves one portfolio holding a fund purchase and redemption, a stock purchase, a PPF deposit and
 * a fixed deposit, plus a second empty portfolio. That data is put through writeBackup,
 * parseBackup and restoreBackup, and exportBackup is compared before and after. A second test
 * hands readBackup a plain text file and checks that the IOException it throws leaves the exported
 * data unchanged.
 */
package app.portfolio

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import app.portfolio.PpfTransactionDao.PpfTransactionType
import `in`.synoren.myportfolio.backup.v2.Backup
import `in`.synoren.myportfolio.backup.v2.parseBackup
import `in`.synoren.myportfolio.backup.v2.readBackup
import `in`.synoren.myportfolio.backup.v2.writeBackup
import kotlinx.coroutines.runBlocking
import okio.Buffer
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException

/** What a backup file holds comes back whole on restore; a file that is no backup is refused. */
@RunWith(RobolectricTestRunner::class)
class BackupRoundTripTest {
    private val db = freshDatabase()
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()

    @Test
    fun everyKindSurvivesWriteParseAndRestore() = runBlocking {
        val sc = SchemesTable.insert(db.database, 1, "Sample Bluechip Fund", "119551")
        db.mutualFunds.addInvestment(po, sc, LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0)
        // 50 units redeemed at 12 give the 600 amount.
        db.mutualFunds.addRedemption(po, sc, LocalDate(2024, 6, 1), 50.0, 12.0, 0.0, 600.0)
        db.stocks.addPurchase(po, StockDao.getIdBySymbol(db.database, "RELIANCE", add = true), "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
        db.ppf.insertTransaction(po, PpfTransactionType.Deposit, LocalDate(2022, 4, 3), 100000)
        db.deposits.saveDeposit(Deposits.DepositRecord(0, po, DepositTable.DepositType.FD, 100000, 100000, 7.0, 3, true, 1,
            DepositTable.TenureUnit.Years, LocalDate(2023, 1, 1), LocalDate(2024, 1, 1), "", 0.0, 0.0, 0.0, 0.0,
            "Sample Bank", "1", "Me", "", ""))
        db.portfolios.addPortfolio("Second")
        val before = db.exportBackup()

        // The backup is written to an in-memory okio Buffer, which parseBackup then reads back.
        val buffer = Buffer().also { before.writeBackup(it, true) }
        // Every portfolio is deleted first, so whatever the comparison finds afterwards came from
        // the backup.
        for (id in db.longs("SELECT po_id FROM portfolios")) db.portfolios.deletePortfolio(id)
        db.restoreBackup(Backup.parseBackup(buffer))
        // PPF interest rows are worked out again on restore, under new ids.
        assertEquals(before.withoutInterestIds(), db.exportBackup().withoutInterestIds())
    }

    /**
     * PPF transactions of type 1 get an empty uuid on both sides, so only their ids may differ
     * between the two exports; every other field is still compared.
     */
    private fun Backup.withoutInterestIds() = copy(portfolios = portfolios.map { p ->
        p.copy(ppf = p.ppf.copy(transactions = p.ppf.transactions.map { if (it.type == 1) it.copy(uuid = "") else it }))
    })

    @Test
    fun aFileThatIsNoBackupIsRefusedAndLeavesTheDataAlone() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val file = File(context.cacheDir, "notes.mpb2").apply { writeText("not a backup") }
        val before = db.exportBackup()
        val error = assertThrows(IOException::class.java) { Backup.readBackup(context, Uri.fromFile(file)) }
        assertEquals("Error reading from file.", error.message)
        assertEquals(before, db.exportBackup())
    }
}
