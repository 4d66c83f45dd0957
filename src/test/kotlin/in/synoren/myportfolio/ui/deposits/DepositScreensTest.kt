/*
 * Drives the deposit forms as activities built by Robolectric and the Compose screens (type
 * chooser, deposits list) through the compose rule, all against one fresh database. Helpers fill
 * form fields by view id, save from the options menu, and wait for the activity to finish. The
 * stored rows are then read back as "type:amount:bank" strings. Tests add each type, refuse an
 * empty rate, edit, close and delete, and keep the type across a rotation.
 */
package `in`.synoren.myportfolio.ui.deposits

import android.app.Application
import android.content.Intent
import android.widget.AutoCompleteTextView
import android.widget.EditText
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.portfolio.freshDatabase
import app.format.formatDashDate
import app.format.today
import app.portfolio.doubles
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The deposit jobs through the deposits pane, the type chooser and the forms they start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp", shadows = [MainLooperToast::class])
class DepositScreensTest {
    /**
     * Order 0 wraps order 1, so this rule is applied outside the compose rule.
     */
    @get:Rule(order = 0)
    val registered = ComponentActivityRule()

    @get:Rule(order = 1)
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = freshDatabase()
    /**
     * The first portfolio by position; every deposit in these tests goes into it.
     */
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()

    /**
     * Joins type, amount and bank in insertion order, so a whole table can be compared as one
     * list.
     */
    private fun deposits() = db.strings("SELECT deposit_type || ':' || deposit_amount || ':' || deposit_bank FROM deposits ORDER BY deposit_id")

    /** Opens the add/edit form, replaces the given fields' text and saves from the options menu. */
    private fun submit(intent: Intent, vararg fields: Pair<Int, String>): AddDepositActivity {
        // setup() takes the form through create, start and resume before any field is typed into.
        val activity = Robolectric.buildActivity(AddDepositActivity::class.java, intent).setup().get()
        awaitMain { true }
        // Each pair is a view id and the text that replaces the field's contents.
        for ((id, text) in fields) activity.findViewById<EditText>(id).setText(text)
        shadowOf(activity).clickMenuItem(R.id.action_save)
        return activity
    }

    private fun add(intent: Intent, vararg fields: Pair<Int, String>, date: String = "01-08-2020") {
        // The date goes first and defaults to 01-08-2020; callers override it with the `date`
        // argument.
        val activity = submit(intent, R.id.et_date to date, *fields)
        // A finishing activity is the sign that the save was accepted; a refused form stays open,
        // as in anEmptyRateIsRefused.
        awaitMain { activity.isFinishing }
    }

    @Test
    fun addsEachTypeThroughTheChooserAndForms() {
        rule.setContent { MaterialTheme { ChooseDepositType(po) {} } }
        rule.onNodeWithText("Fixed Deposit").performClick()
        // The chooser's click starts the form by intent, so nextStartedActivity picks it up and
        // the FD goes through the chooser, while the other types use their factory intents.
        add(shadowOf(app).nextStartedActivity, R.id.et_amount to "100000", R.id.et_roi to "6.5", R.id.et_bank to "HDFC")
        add(AddDepositActivity.newRecurringDepositIntent(app, po), R.id.et_amount to "5000", R.id.et_roi to "6", R.id.et_bank to "SBI")
        add(AddDepositActivity.newNscIntent(app, po), R.id.et_amount to "50000", R.id.et_roi to "6.8", R.id.et_bank to "Post office")
        // No rate is typed for this type, and it is stored as FRSB_2020_TAXABLE.
        add(AddDepositActivity.newFrsbIntent(app, po), R.id.et_amount to "20000", R.id.et_bank to "RBI")
        assertEquals(listOf("FD:100000:HDFC", "RD:5000:SBI", "NSC:50000:Post office", "FRSB_2020_TAXABLE:20000:RBI"), deposits())
        // Five years quarterly at 6.5 %: the FD's maturity value.
        assertEquals(listOf(138041.97), db.doubles("SELECT deposit_maturity_amount FROM deposits WHERE deposit_type = 'FD'"))
    }

    @Test
    fun anEmptyRateIsRefused() {
        val activity = submit(AddDepositActivity.newFixedDepositIntent(app, po), R.id.et_amount to "100000", R.id.et_roi to "")
        // An empty rate gets the "Invalid Rate of Interest" message; the form stays open and no
        // row is written.
        awaitMain { activity.shows("Invalid Rate of Interest") }
        assertFalse(activity.isFinishing)
        assertEquals(emptyList<String>(), deposits())
    }

    @Test
    fun editsClosesAndDeletesFromTheList() {
        // Opened lately, so neither has matured and the list shows both.
        val opened = today().minusMonths(2).formatDashDate()
        add(AddDepositActivity.newFixedDepositIntent(app, po), R.id.et_amount to "100000", R.id.et_roi to "7", R.id.et_bank to "HDFC", date = opened)
        add(AddDepositActivity.newRecurringDepositIntent(app, po), R.id.et_amount to "5000", R.id.et_roi to "6", R.id.et_bank to "SBI", date = opened)
        // Destructures the first two ids in insertion order: the FD, then the RD.
        val (fd, rd) = db.longs("SELECT deposit_id FROM deposits ORDER BY deposit_id")

        val edit = Robolectric.buildActivity(AddDepositActivity::class.java, AddDepositActivity.newDepositIntent(app, fd)).setup().get()
        // Waits for the stored bank to load into the form, so the edit starts from the saved
        // deposit.
        awaitMain { edit.findViewById<EditText>(R.id.et_bank).text.toString() == "HDFC" }
        // The tenure unit field must show Years when an existing FD is loaded.
        assertEquals("Years", edit.findViewById<AutoCompleteTextView>(R.id.tv_tenure_type).text.toString())
        edit.findViewById<EditText>(R.id.et_bank).setText("ICICI")
        shadowOf(edit).clickMenuItem(R.id.action_save)
        awaitMain { edit.isFinishing }

        val close = Robolectric.buildActivity(CloseDepositActivity::class.java,
            CloseDepositActivity.newCloseDepositIntent(app, rd)).setup().get()
        awaitMain { true }
        close.findViewById<EditText>(R.id.et_charges).setText("50")
        // Charges of 50 and a maturity amount of 180000 are stored on the RD row, which stays in
        // the table (see the next assertion).
        close.findViewById<EditText>(R.id.et_maturity_amount).setText("180000")
        shadowOf(close).clickMenuItem(R.id.action_done)
        awaitMain { close.isFinishing }
        assertEquals(listOf("FD:100000:ICICI", "RD:5000:SBI"), deposits())
        assertEquals(listOf("180000.0:50.0"), db.strings("SELECT deposit_maturity_amount || ':' || deposit_premature_closure_charges FROM deposits WHERE deposit_id = ?", rd))

        rule.setContent { MaterialTheme { DepositsList(Modifier, po) } }
        // The row text "FD • ICICI" confirms the list shows the edited bank.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("FD • ICICI").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("FD • ICICI").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Fixed deposit").fetchSemanticsNodes().isNotEmpty() }
        // The sheet's overflow button: the clickable beside its title.
        rule.onAllNodes(hasClickAction() and hasParent(hasAnyChild2("Fixed deposit")))[1].performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Delete").fetchSemanticsNodes().isNotEmpty() }
        // This "Delete" is the sheet's menu entry; the one clicked after the dialog shows is its
        // confirm button.
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Delete deposit?").fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithText needs a single match, so only the dialog's "Delete" may be on screen at
        // this point.
        rule.onNodeWithText("Delete").performClick()
        // Waits on the table rather than the UI: only the RD may remain.
        rule.waitUntil(10_000) { deposits() == listOf("RD:5000:SBI") }
    }

    @Test
    fun anEditSavedAfterRotationKeepsItsType() {
        add(AddDepositActivity.newFixedDepositIntent(app, po), R.id.et_amount to "100000", R.id.et_roi to "7", R.id.et_bank to "HDFC")
        val fd = db.longs("SELECT deposit_id FROM deposits").single()
        val edit = Robolectric.buildActivity(AddDepositActivity::class.java, AddDepositActivity.newDepositIntent(app, fd)).setup()
        awaitMain { edit.get().findViewById<EditText>(R.id.et_bank).text.toString() == "HDFC" }
        // recreate() rebuilds the activity as a configuration change would; saving afterwards must
        // still store the deposit as FD.
        edit.recreate()
        awaitMain { true }
        shadowOf(edit.get()).clickMenuItem(R.id.action_save)
        awaitMain { edit.get().isFinishing }
        assertEquals(listOf("FD:100000:HDFC"), deposits())
    }

    /**
     * Matches a node that has a direct child with the given text.
     */
    private fun hasAnyChild2(text: String) = androidx.compose.ui.test.hasAnyChild(hasText(text))

}
