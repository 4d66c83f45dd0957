/*
 * Builds one portfolio holding a fund bought two years ago and partly redeemed a year later, a
 * stock bought two years ago and a PPF deposit, with today's NAV and price set directly. It checks
 * the per-asset sums that queryPortfolioDetails returns. It then checks the IRR values that
 * updateIrr writes to the irr and portfolios tables.
 */
package app.portfolio

import app.format.today
import app.portfolio.PpfTransactionDao.PpfTransactionType
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardIrrTest {
    private val db = freshDatabase()
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()

    @Test
    fun dashboardSumsEachAssetAndUpdateIrrWritesEveryIrrTable() = runBlocking {
        val sc = SchemesTable.insert(db.database, 1, "Fund", "119551")
        db.database.execSQL("UPDATE schemes SET sc_nav = 11, sc_nav_prev = 10.5, sc_nav_date = ?", arrayOf(today().toString()))
        val st = StockDao.getIdBySymbol(db.database, "RELIANCE", add = true)
        db.database.execSQL("UPDATE stocks SET st_price = 150, st_price_prev = 140, st_price_date = ?", arrayOf(today().toString()))
        val start = today().minusYears(2)
        db.mutualFunds.addInvestment(po, sc, start, 1000.0, 0.0, 10.0, 100.0)
        db.mutualFunds.addRedemption(po, sc, start.plusYears(1), 40.0, 10.5, 0.0, 420.0)
        db.stocks.addPurchase(po, st, start.toString(), 1000.0, 0.0, 100.0, 10.0)
        db.ppf.insertTransaction(po, PpfTransactionType.Deposit, start, 50000)

        db.portfolios.queryPortfolioDetails(po).use { c ->
            assertTrue(c.moveToFirst())
            fun d(col: String) = c.getDouble(c.getColumnIndexOrThrow(col))
            // Fund: 100 units bought at 10, and 40 redeemed at 10.5 give 420; the 60 left cost 600
            // and are worth 60 × 11 = 660. Stock: 10 shares at today's 150 are worth 1500.
            assertEquals(listOf(1000.0, 420.0, 600.0, 660.0, 1000.0, 1500.0, 1400.0 - 1000.0),
                listOf("tr_amount", "tr_v_units_redeemed_value", "tr_v_units_in_hand_cost", "tr_v_latest_value",
                    "ts_amount", "ts_v_latest_value", "ts_v_net_gain").map(::d))
            assertEquals(db.ppf.tipBalance(db.database, po, today()).toDouble(), d("tip_v_balance"), 0.0)
        }

        // updateIrr returns a job; join waits for the tables to be written before they are read.
        db.portfolios.updateIrr().join()
        // MF: 1000 out, 420 back after a year, 660 held after two: about 4 % a year.
        val mfIrr = db.doubles("SELECT ir_irr_h FROM irr WHERE ir_po_id=? AND ir_sc_id=?", po, sc).single()
        // Solving −1000 + 420/(1+r) + 660/(1+r)² = 0 gives r of about 0.049, inside the 0.01 band
        // around 0.04. For stocks, (1 + r)² = 1.5 gives r ≈ 0.2247.
        assertEquals(0.04, mfIrr, 0.01)
        // Stocks: 1000 grew to 1500 in two years.
        assertEquals(Math.sqrt(1.5) - 1, db.doubles("SELECT po_irr_st_h FROM portfolios WHERE po_id=?", po).single(), 0.005)
        val overall = db.doubles("SELECT po_irr_h FROM portfolios WHERE po_id=?", po).single()
        assertTrue(overall > 0.04 && overall < 0.2)
        // The no-argument getPortfolioIrr returns the same value as po_irr_h for this portfolio.
        assertEquals(overall, db.portfolios.getPortfolioIrr(), 1e-9)
        assertEquals(listOf(1L), db.longs("SELECT di_id FROM db_info"))
    }
}
