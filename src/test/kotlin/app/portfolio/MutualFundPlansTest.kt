/*
 * Drives SIP and SWP plans through addTransactionAsync, which takes a SystematicPlan and creates
 * or edits that plan's rows in the transactions table; an id of -1 makes a new plan. The tests
 * check the installment dates written and when a plan is edited in place or recreated. They also
 * check the missed toggle, getNextSipInstallment, and what stopSip and the delete calls leave
 * behind. Dates that depend on the clock are checked against today() and getLastWorkingDay()
 * rather than fixed values.
 */
package app.portfolio

import app.format.getLastWorkingDay
import app.format.today
import app.portfolio.SystematicPlan.PlanType
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MutualFundPlansTest {
    private val db = freshDatabase()
    private val mutualFunds = db.mutualFunds
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
    private val sc = SchemesTable.insert(db.database, 1, "Sample Bluechip Fund", "119551")

    private fun plan(type: PlanType, id: Long, start: LocalDate, amount: Long, n: Int, freq: String = "Monthly") =
        runBlocking { mutualFunds.addTransactionAsync(SystematicPlan(type, id, po, sc, start, amount, n, freq, "")) }
    private fun sipDates() = db.strings("SELECT tr_date FROM transactions WHERE tr_sip_id IS NOT NULL ORDER BY tr_date")
    /**
     * single() requires exactly one plan in the sips table.
     */
    private fun sipId() = db.longs("SELECT si_id FROM sips").single()

    @Test
    fun sipPlanIsCreatedEditedStoppedAndDeleted() = runBlocking {
        // Monthly from Jan 31: the n-th date is counted from the start, so Feb clamps and Mar is the 31st again.
        assertTrue(plan(PlanType.SIP, -1, LocalDate(2024, 1, 31), 5000, 4).isSuccess)
        assertEquals(listOf("2024-01-31", "2024-02-29", "2024-03-31", "2024-04-30"), sipDates())
        // All four installments lie in the past, so no next one is returned.
        assertNull(mutualFunds.getNextSipInstallment(sipId()))

        // Same schedule, other amount and fewer installments: the plan is edited in place.
        assertTrue(plan(PlanType.SIP, sipId(), LocalDate(2024, 1, 31), 6000, 2).isSuccess)
        assertEquals(listOf("2024-01-31", "2024-02-29"), sipDates())
        // Only two rows remain, and both carry the new amount.
        assertEquals(listOf(6000.0, 6000.0), db.doubles("SELECT tr_amount FROM transactions"))

        // Missing an installment zeroes it; toggling again brings back the plan's amount.
        val first = db.longs("SELECT tr_id FROM transactions ORDER BY tr_date").first()
        assertTrue(mutualFunds.toggleMissedStatus(first))
        assertEquals(listOf(0.0 to 1L), db.doubles("SELECT tr_amount FROM transactions WHERE tr_id=?", first)
            .zip(db.longs("SELECT tr_status FROM transactions WHERE tr_id=?", first)))
        assertTrue(mutualFunds.toggleMissedStatus(first))
        assertEquals(listOf(6000.0), db.doubles("SELECT tr_amount FROM transactions WHERE tr_id=?", first))

        // Another start date recreates the plan.
        assertTrue(plan(PlanType.SIP, sipId(), LocalDate(2024, 3, 5), 6000, 2).isSuccess)
        // Both dates follow the new start on the 5th.
        assertEquals(listOf("2024-03-05", "2024-04-05"), sipDates())

        // Deleting the plan also removes every installment row it created.
        assertTrue(mutualFunds.deleteSip(sipId()))
        assertEquals(0L, db.longs("SELECT COUNT(*) FROM transactions").single())
        assertEquals(0L, db.longs("SELECT COUNT(*) FROM sips").single())
    }

    @Test
    fun openSipRunsUpToTheLastWorkingDayAndStopKeepsWhatIsDue() = runBlocking {
        val start = today().minusWeeks(10)
        // An installment count of 0 leaves the weekly plan open-ended.
        assertTrue(plan(PlanType.SIP, -1, start, 1000, 0, "Weekly").isSuccess)
        val dates = sipDates().map { LocalDate.parse(it) }
        assertEquals(start, dates.first())
        // The last written date is on or before the last working day, and one more week would pass
        // it.
        assertTrue(!dates.last().isAfter(getLastWorkingDay()) && dates.last().plusWeeks(1).isAfter(getLastWorkingDay()))
        // The next installment is the first one after today, whether or not today's is recorded yet.
        assertEquals(today().plusWeeks(1) to 1000.0, mutualFunds.getNextSipInstallment(sipId()))

        assertTrue(mutualFunds.stopSip(sipId()))
        // Stopping fixes the installment count at the number of rows already written.
        assertEquals(listOf(dates.size.toLong()), db.longs("SELECT si_installments FROM sips"))
        // A plan with nothing due yet is deleted when stopped.
        assertTrue(plan(PlanType.SIP, -1, today().plusDays(3), 1000, 0).isSuccess)
        val future = db.longs("SELECT MAX(si_id) FROM sips").single()
        assertEquals(today().plusDays(3) to 1000.0, mutualFunds.getNextSipInstallment(future))
        assertTrue(mutualFunds.stopSip(future))
        // Only the first, stopped plan is left.
        assertEquals(1L, db.longs("SELECT COUNT(*) FROM sips").single())
    }

    @Test
    fun swpPlanRedeemsEachInstallmentAndIsStopped() = runBlocking {
        // 1000 units are bought first so the SWP has units to redeem.
        mutualFunds.addInvestment(po, sc, LocalDate(2023, 1, 2), 100000.0, 0.0, 100.0, 1000.0)
        assertTrue(plan(PlanType.SWP, -1, LocalDate(2024, 1, 10), 2000, 3, "Quarterly").isSuccess)
        assertEquals(listOf("2024-01-10", "2024-04-10", "2024-07-10"),
            db.strings("SELECT tr_date FROM transactions WHERE tr_swp_id IS NOT NULL ORDER BY tr_date"))
        val sw = db.longs("SELECT sw_id FROM swps").single()
        // Saving the same schedule again with one installment edits the plan down to one row.
        assertTrue(plan(PlanType.SWP, sw, LocalDate(2024, 1, 10), 2000, 1, "Quarterly").isSuccess)
        assertEquals(1L, db.longs("SELECT COUNT(*) FROM transactions WHERE tr_swp_id=?", sw).single())
        assertTrue(mutualFunds.deleteSwp(sw))
        // Deleting the SWP removes the plan and every type 1 row it made.
        assertEquals(listOf(0L, 0L), listOf(db.longs("SELECT COUNT(*) FROM swps").single(),
            db.longs("SELECT COUNT(*) FROM transactions WHERE tr_type=1").single()))
    }
}
