/*
 * Exercises fund transactions across two schemes: switches, dividend payouts and reinvestments,
 * and edits that move purchases, redemptions and dividends past each other. It also covers a unit
 * split and scheme search. Redemptions are matched to purchase lots in date order, oldest first,
 * and sale_per_purchase records which lot each sale took. Each edit is followed by a check that
 * this matching and the stored gain were worked out again. In the queries, type 0 is a purchase, 1
 * a redemption, 2 a reinvested dividend and 3 a paid-out one.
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
class MutualFundTransactionsTest {
    private val db = freshDatabase()
    private val mutualFunds = db.mutualFunds
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
    private val sc = SchemesTable.insert(db.database, 1, "Sample Bluechip Fund Growth", "119551")
    private val to = SchemesTable.insert(db.database, 1, "Sample Liquid Fund", "119552")

    @Test
    fun switchRedeemsOneSchemeAndBuysTheOtherNextDayAfterJanuary2021() = runBlocking {
        mutualFunds.addInvestment(po, sc, LocalDate(2020, 1, 1), 1000.0, 0.0, 10.0, 100.0)
        // Each switch redeems 20 units at 12 for 240 and buys 24 units at 10 in the other scheme.
        assertTrue(mutualFunds.addSwitch(po, sc, "2021-01-31", 20.0, 12.0, 0.0, 240.0, to, 24.0, 10.0, 0.0).isSuccess)
        assertTrue(mutualFunds.addSwitch(po, sc, "2021-02-01", 20.0, 12.0, 0.0, 240.0, to, 24.0, 10.0, 0.0).isSuccess)
        // The January switch buys on its own date; the February one buys the day after,
        // 2021-02-02.
        assertEquals(listOf("2021-01-31", "2021-02-02"),
            db.strings("SELECT tr_date FROM transactions WHERE tr_sc_id=? AND tr_type=0 ORDER BY tr_date", to))
        assertEquals(listOf(20.0, 20.0), db.doubles(
            "SELECT sp_units FROM sale_per_purchase, transactions WHERE sp_sa_id = tr_id AND tr_sc_id=?", sc))
        // 20 units sold for 240 against a cost of 20 × 10 = 200.
        assertEquals(listOf(240.0 - 200.0), db.doubles(
            "SELECT tr_net_gain FROM transactions WHERE tr_type=1 AND tr_date='2021-02-01'"))
    }

    @Test
    fun dividendPayoutAndReinvestmentWithStampDutyAfterJune2020() = runBlocking {
        mutualFunds.addInvestment(po, sc, LocalDate(2020, 1, 1), 1000.0, 0.0, 10.0, 100.0)
        assertTrue(mutualFunds.addDividendPayout(po, sc, LocalDate(2020, 3, 2), 150.0).isSuccess)
        assertTrue(mutualFunds.addDividendReinvestment(po, sc, LocalDate(2020, 6, 30), 10.0, 10.0).isSuccess)
        assertTrue(mutualFunds.addDividendReinvestment(po, sc, LocalDate(2020, 7, 1), 100.123, 25.5).isSuccess)
        val rows = db.database.rawQuery("SELECT tr_amount, tr_charges FROM transactions WHERE tr_type=2 ORDER BY tr_date", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getDouble(0) to c.getDouble(1) else null }.toList() }
        // On 30 June, 10 units at 10 give 100 with no charge. From 1 July, 100.123 units at 25.5
        // come to 2553.1365; a 0.13 charge, 0.005 % of that rounded to two places, is added to
        // give 2553.2665.
        assertEquals(listOf(100.0 to 0.0, 2553.2665 to 0.13), rows)
        assertEquals(listOf(150.0), db.doubles("SELECT tr_amount FROM transactions WHERE tr_type=3"))
        // 100 units bought, plus 10 and 100.123 reinvested; the payout adds no units.
        assertEquals(210.123, db.doubles(
            "SELECT SUM(CASE tr_type WHEN 1 THEN -tr_units ELSE tr_units END) FROM transactions").single(), 1e-9)
    }

    @Test
    fun editingAnInvestmentRematchesTheRedemption() = runBlocking {
        mutualFunds.addInvestment(po, sc, LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0)
        mutualFunds.addInvestment(po, sc, LocalDate(2024, 6, 3), 1200.0, 0.0, 12.0, 100.0)
        mutualFunds.addRedemption(po, sc, LocalDate(2024, 12, 2), 50.0, 15.0, 0.0, 750.0)
        val first = db.longs("SELECT tr_id FROM transactions WHERE tr_type=0 ORDER BY tr_date").first()
        // Moving the first purchase after the sale leaves only the June lot to match.
        assertTrue(mutualFunds.updateInvestment(first, LocalDate(2025, 1, 1), 1000.0, 0.0, 10.0, 100.0).isSuccess)
        assertEquals(listOf("2024-06-03"), db.strings("SELECT tr_date FROM sale_per_purchase, transactions WHERE sp_pu_id = tr_id"))
        // 50 units from the June lot cost 50 × 12 = 600, against 750 received.
        assertEquals(listOf(750.0 - 600.0), db.doubles("SELECT tr_net_gain FROM transactions WHERE tr_type=1"))
    }

    @Test
    fun movingARedemptionLaterReMatchesTheRedemptionItPasses() = runBlocking {
        mutualFunds.addInvestment(po, sc, LocalDate(2024, 1, 1), 500.0, 0.0, 10.0, 50.0)
        mutualFunds.addInvestment(po, sc, LocalDate(2024, 3, 1), 600.0, 0.0, 12.0, 50.0)
        mutualFunds.addRedemption(po, sc, LocalDate(2024, 4, 1), 50.0, 15.0, 0.0, 750.0)
        mutualFunds.addRedemption(po, sc, LocalDate(2024, 6, 3), 50.0, 15.0, 0.0, 750.0)
        val april = db.longs("SELECT tr_id FROM transactions WHERE tr_type=1 AND tr_date='2024-04-01'").single()
        // Both lots hold 50 units, at 10 and 12, so each 50-unit sale takes one whole lot. After
        // the move, the June sale takes the 500 January lot and gains 250, and the July sale takes
        // the 600 March lot and gains 150.
        assertTrue(mutualFunds.updateRedemption(april, LocalDate(2024, 7, 1), 750.0, 0.0, 15.0, 50.0).isSuccess)
        // The June redemption is now the first one and takes the January lot.
        assertEquals(listOf(750.0 - 500.0, 750.0 - 600.0), db.doubles("SELECT tr_net_gain FROM transactions WHERE tr_type=1 ORDER BY tr_date"))
    }

    @Test
    fun editedDividendsReMatchTheSalesTheyPassAndTakeTheirNewRatio() = runBlocking {
        mutualFunds.addInvestment(po, sc, LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0)
        mutualFunds.addDividendReinvestment(po, sc, LocalDate(2024, 2, 1), 10.0, 11.0)
        mutualFunds.addInvestment(po, sc, LocalDate(2024, 3, 1), 600.0, 0.0, 12.0, 50.0)
        // 105 units at 15 give 1575; before the edit they come from the 100-unit January lot and 5
        // of the 10 reinvested units.
        mutualFunds.addRedemption(po, sc, LocalDate(2024, 4, 1), 105.0, 15.0, 0.0, 1575.0)
        mutualFunds.addDividendPayout(po, sc, LocalDate(2024, 5, 2), 75.0)
        val reinvestment = db.longs("SELECT tr_id FROM transactions WHERE tr_type=2").single()
        // Moved past the sale, the reinvested lot gives way to the March one.
        assertTrue(mutualFunds.updateDividendReinvestment(reinvestment, LocalDate(2024, 5, 1), 11.0, 10.0, true).isSuccess)
        // After the move, the sale takes the 100 January units and 5 of the 50 March units.
        assertEquals(listOf("2024-01-01", "2024-03-01"),
            db.strings("SELECT tr_date FROM sale_per_purchase, transactions WHERE sp_pu_id = tr_id ORDER BY tr_date"))
        val payout = db.longs("SELECT tr_id FROM transactions WHERE tr_type=3").single()
        // Units held on 1 May: 100 + 50 − 105 sold + 10 reinvested = 55, and 165 / 55 = 3.
        assertTrue(mutualFunds.updateDividendPayout(payout, LocalDate(2024, 5, 2), 165.0).isSuccess)
        // 165 on the 55 units held the day before.
        assertEquals(listOf(3.0), db.doubles("SELECT tr_dividend_per_unit FROM transactions WHERE tr_type=3"))
    }

    @Test
    fun splitOfTenToThreeKeepsTheUnitsExact() = runBlocking {
        mutualFunds.addInvestment(po, sc, LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0)
        assertTrue(mutualFunds.adjustForSplit(po, sc, LocalDate(2024, 7, 1), 10, 3).isSuccess)
        // 100 units × 10 / 3 = 333.33…, kept to three places.
        assertEquals(listOf(333.333), db.doubles("SELECT tr_units FROM transactions"))
    }

    @Test
    fun schemeSearchNeedsEveryWordAndTakesPercentLiterally() {
        SchemesTable.insert(db.database, 1, "Sample 100% Equity Fund", "119553")
        fun names(filter: String) = mutualFunds.searchSchemes(filter).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList().sorted() }
        // Every name contains both words; the filter drops the one inserted in this test.
        assertEquals(listOf("Sample Bluechip Fund Growth", "Sample Liquid Fund"), names("sample fund").filter { "100" !in it })
        assertEquals(listOf("Sample Bluechip Fund Growth"), names("bluechip growth"))
        // Only the inserted name contains the characters 0%.
        assertEquals(listOf("Sample 100% Equity Fund"), names("0%"))
    }
}
