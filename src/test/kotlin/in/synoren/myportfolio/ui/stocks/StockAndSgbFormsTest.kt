/*
 * Drives the stock and SGB transaction forms under Robolectric. Each case launches the activity
 * from an intent built by its factory, sets EditText fields by view id, fires the toolbar's Save
 * item and then reads the saved rows back with SQL. The database, the first profile's id and the
 * RELIANCE stock id come from field initialisers. JUnit builds a new instance for every test, so
 * each test starts from its own freshDatabase() result. waitForWrites runs before the fields are
 * filled and again after Save, so pending main-thread and database work settles both times.
 */
package `in`.synoren.myportfolio.ui.stocks

import android.content.Context
import android.content.Intent
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.portfolio.SgbTable
import app.portfolio.StockDao
import app.portfolio.doubles
import app.portfolio.freshDatabase
import app.portfolio.longs
import com.google.android.material.textfield.TextInputLayout
import `in`.synoren.myportfolio.R
import app.portfolio.awaitDatabaseWork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import `in`.synoren.myportfolio.ui.sgb.AddTransactionActivity as SgbAddTransactionActivity

/**
 * The stock and SGB entry forms as the choose-type sheets and a transaction's Edit start them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class StockAndSgbFormsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = freshDatabase()
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
    private val st = StockDao.getIdBySymbol(db.database, "RELIANCE", add = true)

    /** Fills the form's fields by id, saves through the toolbar's Save and waits for the result. */
    private fun submit(intent: Intent, vararg fields: Pair<Int, String>) {
        // The intent names the concrete activity class. FragmentActivity is only the type the
        // scenario hands to onActivity, and the SGB forms are launched the same way.
        ActivityScenario.launch<FragmentActivity>(intent).use { scenario ->
            waitForWrites()
            scenario.onActivity { activity ->
                for ((id, text) in fields) activity.findViewById<EditText>(id)!!.setText(text)
                // performIdentifierAction runs the Save item's handler the way a tap on it would.
                activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_save, 0)
            }
            waitForWrites()
        }
    }

    private fun waitForWrites() {
        // Fifty rounds of idling the main looper, awaiting database work and sleeping 20 ms allow
        // at least a second for work that passes between the database and the main thread. The
        // final idle runs whatever the last round posted.
        repeat(50) {
            ShadowLooper.idleMainLooper()
            awaitDatabaseWork()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    /**
     * ts_type follows the codes the tests below read back: 0 is a purchase, 1 a sale, 2 a bonus
     * issue and 3 a dividend. Rows come back in date order.
     */
    private fun stockRows(type: Int) = db.doubles("SELECT ts_units FROM transactions_in_stocks WHERE ts_type = $type ORDER BY ts_date")

    @Test
    fun stockPurchaseSaleBonusDividendAndEdit() {
        // The form takes dates as day-month-year. The stored amount is 10 × 100 plus 5 of charges,
        // which is 1005.
        submit(AddTransactionActivity.newPurchaseIntent(context, po, st),
            R.id.et_date to "02-01-2024", R.id.et_units to "10", R.id.et_price to "100", R.id.et_charges to "5")
        assertEquals(listOf(10.0), stockRows(0))
        assertEquals(1005.0, db.doubles("SELECT ts_amount FROM transactions_in_stocks WHERE ts_type = 0").single(), 0.001)

        // With no charges, the sale brings in 4 × 150 = 600. The 4 units sold cost 4 × 100.50 =
        // 402.
        submit(AddTransactionActivity.newSaleIntent(context, po, st),
            R.id.et_date to "02-06-2024", R.id.et_units to "4", R.id.et_price to "150", R.id.et_charges to "0")
        // 4 units bought at 100.50 each (charges included) sold for 600.
        assertEquals(198.0, db.doubles("SELECT ts_net_gain FROM transactions_in_stocks WHERE ts_type = 1").single(), 0.01)

        // The bonus form takes only a date and a unit count, and the dividend form takes a date
        // and an amount.
        submit(AddTransactionActivity.newBonusIssueIntent(context, po, st), R.id.et_date to "02-07-2024", R.id.et_units to "6")
        submit(AddTransactionActivity.newDividendIntent(context, po, st), R.id.et_date to "02-08-2024", R.id.et_amount to "120")
        assertEquals(listOf(6.0), stockRows(2))
        assertEquals(listOf(120.0), db.doubles("SELECT ts_amount FROM transactions_in_stocks WHERE ts_type = 3"))

        // single() also checks that exactly one purchase exists before it is edited.
        val purchase = db.longs("SELECT ts_id FROM transactions_in_stocks WHERE ts_type = 0").single()
        // Only the units are typed. stockRows(0) then holding just 20 shows the edit changed the
        // stored purchase instead of adding a second one.
        submit(AddTransactionActivity.editPurchaseIntent(context, purchase), R.id.et_units to "20")
        assertEquals(listOf(20.0), stockRows(0))
        assertEquals(ShadowToast.getTextOfLatestToast(), context.getString(R.string.transaction_updated))
    }

    @Test
    fun formRefusesAnEmptyPriceAndASaleOfMoreThanIsHeld() {
        // This launches the form directly instead of through submit, because the price error has
        // to be read while the form is still open.
        ActivityScenario.launch<FragmentActivity>(AddTransactionActivity.newPurchaseIntent(context, po, st)).use { scenario ->
            waitForWrites()
            scenario.onActivity { activity ->
                activity.findViewById<EditText>(R.id.et_units)!!.setText("10")
                activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_save, 0)
                // The price field was left empty, so Save puts this error on its layout and stores
                // no row.
                assertEquals("Value can't be empty or zero", activity.findViewById<TextInputLayout>(R.id.til_price)!!.error)
            }
        }
        assertTrue(stockRows(0).isEmpty())

        // The refused purchase left no units held, so selling 4 must fail with the add-failed
        // toast and leave no sale row.
        submit(AddTransactionActivity.newSaleIntent(context, po, st),
            R.id.et_date to "02-06-2024", R.id.et_units to "4", R.id.et_price to "150")
        assertTrue(stockRows(1).isEmpty())
        assertEquals(context.getString(R.string.transaction_add_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sgbPurchaseAndSale() {
        val sgb = SgbTable.insert(db.database, "SGB2019-20S1", "NSE:SGBJUN27", "Gold Bond 2019-20 Series I", "2019-06-03", "2019-06-07",
            "2019-06-11", 8, 3196, 3146, 2.5, 6, null)
        submit(SgbAddTransactionActivity.createNewPurchaseIntent(context, po, sgb),
            R.id.et_date to "11-06-2019", R.id.et_units to "10", R.id.et_price to "3196")
        submit(SgbAddTransactionActivity.createNewSaleIntent(context, po, sgb),
            R.id.et_date to "04-01-2021", R.id.et_units to "4", R.id.et_price to "5000")
        // SGB units are read back as whole numbers. Types 0 and 1 are the purchase and the sale
        // saved just above.
        assertEquals(listOf(10L, 4L), db.longs("SELECT tgb_units FROM transactions_in_sgb WHERE tgb_type IN (0, 1) ORDER BY tgb_date"))
        // No charges were entered, so the gain is 4 × (5000 − 3196) = 7216.
        assertEquals(4 * (5000.0 - 3196.0), db.doubles("SELECT tgb_net_gain FROM transactions_in_sgb WHERE tgb_type = 1").single(), 0.01)
    }
}
