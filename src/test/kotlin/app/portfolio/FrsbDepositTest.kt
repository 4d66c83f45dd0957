package app.portfolio

import app.portfolio.DepositTable.DepositType.FRSB_2020_TAXABLE
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** FRSB 2020 pays simple interest on 1 January and 1 July at the rate in force in each half-year. */
@RunWith(RobolectricTestRunner::class)
class FrsbDepositTest {
    private val db = freshDatabase()
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()

    @After
    fun realClock() = DateTimeUtils.setCurrentMillisSystem()

    @Test
    fun savedBondIsValuedToItsLastPayoutAndGivesItsIrr() = runBlocking {
        DateTimeUtils.setCurrentMillisFixed(DateTime(2023, 9, 15, 12, 0, DateTimeZone.forID("Asia/Kolkata")).millis)
        // As the add screen saves one: no rate, not cumulative, seven years.
        val bond = Deposits.DepositRecord(0, po, FRSB_2020_TAXABLE, 100000, 100000, 0.0, 6, false, 7,
            DepositTable.TenureUnit.Years, LocalDate(2022, 7, 1), "S80C", "RBI", "1", "Me", "", "")
        assertEquals(true, db.deposits.saveDeposit(bond).isSuccess)
        // 2023-01-01: 7.15 % over 183 days / 360 = 3634.58; 2023-07-01: 7.35 % over 180 = 3675.00.
        // At maturity on 2029-07-01 (a payout date, no part-period follows) the 14 payouts total 56056.78.
        assertEquals(listOf(100000.0, 107309.58, 7309.58, 156056.78), db.database.rawQuery(
            "SELECT deposit_cost, deposit_current_value, deposit_interest, deposit_maturity_amount FROM deposits", null)
            .use { it.moveToFirst(); (0..3).map { i -> Math.round(it.getDouble(i) * 100) / 100.0 } })
        val id = db.longs("SELECT deposit_id FROM deposits").single()
        assertEquals(8.05, db.deposits.getSavedDepositDetails(id).rateOfInterest, 0.0)

        // -100000 on 2022-07-01, +3634.58 on 2023-01-01, +103675 on 2023-07-01.
        db.portfolios.updateIrr().join()
        assertEquals(0.07441, db.doubles("SELECT deposit_irr FROM deposits").single(), 0.00001)
        assertEquals(0.07441, db.deposits.getPortfolioIrr(po), 0.00001)
    }

    @Test
    fun partPeriodAfterARateResetEarnsTheNewRate() {
        // 2022-12-01..2023-01-01 at 7.15 % (30 days) = 595.83, then 2023-01-01..2023-03-01 at 7.35 % (58 days) = 1184.17.
        assertEquals(101780.0, Deposits.interest(FRSB_2020_TAXABLE, 100000, LocalDate(2022, 12, 1), LocalDate(2023, 3, 1),
            0.0, 6, false, true), 1e-9)
    }
}
