/*
 * Tests the PPF screens without MainActivity: AddTransactionActivity and PpfSettingsActivity are
 * built directly by Robolectric, and the PpfList composable is set into a plain compose rule. Each
 * test instance creates a fresh database and uses its first portfolio, which is handed to the
 * activities through newIntent. Outcomes are read back from the transactions_in_ppf and ppf
 * tables, from toasts and from the activities' finishing state. ComponentActivityRule is ordered
 * before the compose rule.
 */
package `in`.synoren.myportfolio.ui.ppf

import android.app.Application
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.format.numberFormat
import app.format.today
import app.portfolio.freshDatabase
import app.portfolio.longs
import app.portfolio.strings
import `in`.synoren.myportfolio.R
import `in`.synoren.myportfolio.ui.ComponentActivityRule
import `in`.synoren.myportfolio.ui.MainLooperToast
import `in`.synoren.myportfolio.ui.awaitMain
import `in`.synoren.myportfolio.ui.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The PPF jobs through the account pane and the activities it and the Investments shell start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp", shadows = [MainLooperToast::class])
class PpfScreensTest {
    @get:Rule(order = 0)
    val registered = ComponentActivityRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = freshDatabase()
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()

    /** Fills the add-transaction form and saves it from the toolbar; returns the activity. */
    private fun addTransaction(type: String, date: String, amount: String): AddTransactionActivity {
        // setup() takes the activity through create, start and resume, so its views and toolbar
        // menu exist when the fields are filled.
        val activity = Robolectric.buildActivity(AddTransactionActivity::class.java,
            AddTransactionActivity.newIntent(app, po)).setup().get()
        // Passing false to setText skips the filter, so no dropdown opens.
        activity.findViewById<AutoCompleteTextView>(R.id.ppf_transaction_type).setText(type, false)
        activity.findViewById<EditText>(R.id.et_date).setText(date)
        activity.findViewById<EditText>(R.id.et_amount).setText(amount)
        // Triggers the save item as a tap would.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_save, 0)
        // Returned as it is: callers take a finishing activity as an accepted save and a
        // still-open one as a refused save.
        return activity
    }

    /**
     * Rows as "type:amount" in date order, leaving out type 1; a deposit reads "0:100000" and a
     * withdrawal "2:20000".
     */
    private fun types() = db.strings("SELECT tip_type || ':' || tip_amount FROM transactions_in_ppf WHERE tip_type <> 1 ORDER BY tip_date")

    @Test
    fun depositAndWithdrawalGiveTheBalanceAndATransactionIsDeletedFromTheSheet() {
        val deposit = addTransaction("Deposit", "10-04-2022", "100000")
        awaitMain { deposit.isFinishing }
        val withdrawal = addTransaction("Withdrawal", "01-05-2024", "20000")
        awaitMain { withdrawal.isFinishing }
        assertEquals(listOf("0:100000", "2:20000"), types())

        rule.setContent { MaterialTheme { PpfList(po, {}, Modifier) } }
        // The expected balance comes from the same valueUpTo and formatter the screen uses, so the
        // awaited text matches whatever grouping the locale applies.
        val balance = db.ppf.valueUpTo(po, today())
        rule.waitUntil(10_000) { rule.onAllNodesWithText(numberFormat(fractionDigits = 0).format(balance)).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("View all").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("FY 2024-25").fetchSemanticsNodes().isNotEmpty() }
        // Delete buttons of the deposit and of the withdrawal, in date order; interest rows have none.
        rule.onAllNodes(hasClickAction() and hasParent(hasScrollAction()))[1].performClick()
        // Index 1 was the withdrawal's button, so after Delete only the deposit row remains.
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { types() == listOf("0:100000") }
        rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Transaction deleted" }
    }

    @Test
    fun aZeroAmountIsRefusedAndNothingIsSaved() {
        // An empty amount is refused with the zero-amount message.
        val activity = addTransaction("Deposit", "10-04-2022", "")
        awaitMain { activity.shows("Amount cannot be 0 (zero).") }
        assertFalse(activity.isFinishing)
        // A refused save writes no row.
        assertEquals(emptyList<String>(), types())
    }

    @Test
    fun settingsAreSavedAndReadBackAndATargetOutOfRangeIsRefused() {
        val intent = PpfSettingsActivity.newIntent(app, po)
        val activity = Robolectric.buildActivity(PpfSettingsActivity::class.java, intent).setup().get()
        awaitMain { true }
        activity.findViewById<EditText>(R.id.et_bank).setText("State Bank")
        activity.findViewById<EditText>(R.id.et_account_open_date).setText("01-04-2015")
        // 200000 is above the 1,50,000 upper bound, so the save is refused.
        activity.findViewById<EditText>(R.id.et_target).setText("200000")
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(R.id.action_save, 0)
        awaitMain { activity.shows("Target should be within 500 and 1,50,000") }
        assertFalse(activity.isFinishing)

        // 100000 lies within 500 to 1,50,000 and is accepted.
        activity.findViewById<EditText>(R.id.et_target).setText("100000")
        toolbar.menu.performIdentifierAction(R.id.action_save, 0)
        awaitMain { activity.isFinishing }
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
        // The date entered as 01-04-2015 is stored as 2015-04-01, and the target as the plain
        // number.
        assertEquals(listOf("State Bank|2015-04-01|100000"),
            db.strings("SELECT ppf_bank || '|' || ppf_account_open_date || '|' || ppf_target FROM ppf WHERE ppf_po_id = ?", po))

        // A second activity built from the same intent must read back the saved row.
        val again = Robolectric.buildActivity(PpfSettingsActivity::class.java, intent).setup().get()
        awaitMain { again.findViewById<EditText>(R.id.et_bank).text.toString() == "State Bank" }
        // The stored date comes back formatted as "01 Apr 2015".
        assertEquals("01 Apr 2015", again.findViewById<EditText>(R.id.et_account_open_date).text.toString())
        assertEquals(numberFormat(fractionDigits = 0).format(100000), again.findViewById<EditText>(R.id.et_target).text.toString())
    }
}
