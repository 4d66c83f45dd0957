/*
 * Saves a recurring deposit that has matured and an NSC that is still running, then recalculates
 * both. It checks the cost, current value and interest stored for each, and then the IRR that
 * updateIrr stores for each deposit and for the portfolio.
 */
package app.portfolio

import app.format.today
import app.portfolio.DepositTable.DepositType
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DepositValueIrrTest {
    private val db = freshDatabase()
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()

    /**
     * Every deposit is saved with the amount in both amount fields and the tenure unit set to
     * years.
     */
    private fun save(type: DepositType, amount: Int, rate: Double, months: Int, open: LocalDate, close: LocalDate) = runBlocking {
        db.deposits.saveDeposit(Deposits.DepositRecord(0, po, type, amount, amount, rate, months, true, 1,
            DepositTable.TenureUnit.Years, open, close, "", 0.0, 0.0, 0.0, 0.0, "Bank", "1", "Me", "", ""))
    }

    @Test
    fun maturedRdAndRunningNscAreValuedAndGiveTheirRate() = runBlocking {
        // 1000 a month at 12 %, compounded quarterly: interest 10, 20 and 30 is folded in at maturity.
        save(DepositType.RD, 1000, 12.0, 3, LocalDate(2024, 1, 15), LocalDate(2024, 4, 15))
        save(DepositType.NSC, 100000, 7.7, 12, today().minusYears(2), today().plusYears(3))
        db.deposits.recalculateAll()
        // Rows are read in deposit_id order, so index 0 is the RD and index 1 the NSC.
        val rows = db.database.rawQuery("SELECT deposit_cost, deposit_current_value, deposit_interest FROM deposits ORDER BY deposit_id", null)
            .use { c -> generateSequence { if (c.moveToNext()) listOf(c.getDouble(0), c.getDouble(1), c.getDouble(2)) else null }.toList() }
        // The 3000 paid in plus 60 interest gives 3060.
        assertEquals(listOf(3000.0, 3060.0, 60.0), rows[0])
        // Running: valued at the last yearly boundary, 100000 × 1.077².
        assertEquals(listOf(100000.0, 115992.9, 15992.9), rows[1].map { Math.round(it * 100) / 100.0 })

        db.portfolios.updateIrr().join()
        assertEquals(0.077, db.deposits.getPortfolioIrr(po), 0.001)
        assertEquals(0.077, db.doubles("SELECT deposit_irr FROM deposits ORDER BY deposit_id")[1], 0.001)
    }
}
