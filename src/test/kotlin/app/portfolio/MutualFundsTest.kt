/*
 * Checks that mutual-fund redemptions are matched first-in-first-out against purchases, reading
 * the stored rows back with plain SQL. Each test opens a fresh database, takes the portfolio at
 * the lowest position and inserts one scheme row. Purchases go in through addInvestment and
 * redemptions through addRedemption. The split lands in sale_per_purchase rows keyed by the
 * purchase's tr_id, and the gain is kept on the redemption row.
 */
package app.portfolio

import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MutualFundsTest {
    private val db = freshDatabase()
    private val mutualFunds = db.mutualFunds
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
    private val sc = SchemesTable.insert(db.database, 1, "Sample Bluechip Fund", "119551")

    /**
     * Each test books exactly one redemption (tr_type 1), so single() throws if the repository
     * writes none or several.
     */
    private fun redemptionId() = db.longs("SELECT tr_id FROM transactions WHERE tr_type=1").single()

    @Test
    fun redemptionIsMatchedToTheOldestPurchasesFirst() = runBlocking {
        // The later purchase is added first, so the matching has to follow tr_date rather than
        // insertion order. The arguments are amount, charges, NAV and units: 1200 = 12 × 100.
        assertTrue(mutualFunds.addInvestment(po, sc, LocalDate(2024, 6, 3), 1200.0, 0.0, 12.0, 100.0).isSuccess)
        assertTrue(mutualFunds.addInvestment(po, sc, LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0).isSuccess)
        // Redemption arguments run units, NAV, charges and amount: 150 × 15 = 2250. The units come
        // 100 from the January lot at 10 and then 50 from the June lot at 12, so the gain is 2250
        // − 1600 = 650.
        assertTrue(mutualFunds.addRedemption(po, sc, LocalDate(2024, 12, 2), 150.0, 15.0, 0.0, 2250.0).isSuccess)

        val matched = db.doubles(
            "SELECT sp_units FROM sale_per_purchase, transactions WHERE sp_pu_id = tr_id ORDER BY tr_date")
        assertEquals(listOf(100.0, 50.0), matched)
        val gain = db.doubles("SELECT tr_net_gain FROM transactions WHERE tr_id=?", redemptionId()).single()
        assertEquals(2250.0 - (100 * 10.0 + 50 * 12.0), gain, 1.0)
        // Redemption rows keep positive units, so the sum negates type 1: 200 − 150 = 50 units
        // left.
        assertEquals(50.0, db.doubles(
            "SELECT SUM(CASE tr_type WHEN 1 THEN -tr_units ELSE tr_units END) FROM transactions").single(), 1e-6)
    }

    @Test
    fun deletingTheOldPurchaseRematchesTheRedemption() = runBlocking {
        mutualFunds.addInvestment(po, sc, LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0)
        mutualFunds.addInvestment(po, sc, LocalDate(2024, 6, 3), 1200.0, 0.0, 12.0, 100.0)
        mutualFunds.addRedemption(po, sc, LocalDate(2024, 12, 2), 50.0, 15.0, 0.0, 750.0)
        val first = db.longs("SELECT tr_id FROM transactions WHERE tr_type=0 ORDER BY tr_date").first()
        // The 50 redeemed units first sat on the January lot. Once that lot is deleted they must
        // be re-matched to the June lot, whose tr_date comes back as an ISO string.
        mutualFunds.deleteTransaction(first)
        val matchedTo = db.strings(
            "SELECT tr_date FROM sale_per_purchase, transactions WHERE sp_pu_id = tr_id")
        assertEquals(listOf("2024-06-03"), matchedTo)
    }
}
