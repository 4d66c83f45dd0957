/*
 * Launches the mutual fund entry forms with ActivityScenario against a local backend server and a
 * fresh database that holds one scheme. It types dates, amounts and units through view helpers and
 * saves through the toolbar. It then checks the saved transactions, charges, units in hand and
 * plans through SQL. waitUntil polls the main looper, because the forms fetch NAVs and load data
 * in the background. Each form signals completion with a toast read through ShadowToast, or
 * refuses with a field error or a snackbar. Investments that a test only sets up are written
 * directly through invest, skipping the forms.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.format.getDouble
import app.portfolio.SchemesTable
import app.portfolio.doubles
import app.portfolio.freshDatabase
import app.portfolio.longs
import app.portfolio.strings
import com.google.android.material.textfield.TextInputLayout
import `in`.synoren.myportfolio.R
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendServer
import java.nio.file.Paths

/**
 * The mutual fund entry forms as the choose-type sheet and a transaction's Edit start them, with
 * NAVs of the date fetched from the backend stand-in (Sample Flexi Cap 120503: 72.9016 on
 * 2 Jan 2024, 73.2213 on Friday 5 Jan, 74.5003 on Monday 8 Jan, 80.7223 on 3 Jun; Sample Bluechip
 * 119551: 82.6451 on 3 Jun).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class MfEntryFormsTest {
    /**
     * A new server per test instance; the URL property is set before any form is launched, and
     * stop closes the server after each test.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend")).also { System.setProperty("myportfolio.backend.url", it.url()) }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = freshDatabase()
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
    /**
     * The scheme every form is opened on; initializers run in order, so db and po exist by now.
     */
    private val sc = SchemesTable.insert(db.database, 1, "Sample Flexi Cap Fund", "120503")

    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun stop() = server.close()

    /**
     * Idles the main looper before each check and sleeps 25 ms between checks, so it gives up
     * after 1200 tries (about 30 s of sleep) and fails the test, naming what it waited for.
     */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(1200) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("Timed out waiting for $what")
    }

    /**
     * onActivity runs the block on the main thread before returning, so the captured `met` holds
     * the condition's result for waitUntil.
     */
    private fun ActivityScenario<FragmentActivity>.waitFor(what: String, condition: (FragmentActivity) -> Boolean) =
        waitUntil(what) { var met = false; onActivity { met = condition(it) }; met }

    private fun FragmentActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Focuses the field before setting its text, so a later focus move elsewhere counts as leaving
     * it.
     */
    private fun FragmentActivity.type(id: Int, text: String) = findViewById<EditText>(id).run { requestFocus(); setText(text) }

    /** Types the date and leaves the field, which fetches the NAV of the new date. */
    private fun FragmentActivity.typeDate(id: Int, text: String, next: Int) { type(id, text); findViewById<EditText>(next).requestFocus() }

    /**
     * Triggers the Save item directly through the toolbar's menu.
     */
    private fun FragmentActivity.save() = findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_save, 0)

    /** Saves through the toolbar's Save and waits for the form's message. */
    private fun ActivityScenario<FragmentActivity>.saveAndWait(message: Int) {
        // The count is read before saving, so a toast from an earlier step cannot satisfy the
        // wait; only the newest toast's text is then compared with the resource.
        val shown = ShadowToast.shownToastCount()
        onActivity { it.save() }
        waitUntil("the message") { ShadowToast.shownToastCount() > shown }
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
    }

    /**
     * The scenario is typed as FragmentActivity, so every launched form must be one; `use` closes
     * the scenario after the block.
     */
    private fun launch(intent: Intent, act: ActivityScenario<FragmentActivity>.() -> Unit) =
        ActivityScenario.launch<FragmentActivity>(intent).use { it.act() }

    /**
     * Reads the units-in-hand column of the first row; `use` closes the cursor.
     */
    private fun unitsInHand(scheme: Long) =
        db.mutualFunds.queryUnitsInHand(po, scheme).use { it.moveToFirst(); it.getDouble("sc_v_units_in_hand") }

    /**
     * Stores an investment with zero charges without going through a form.
     */
    private fun invest(date: LocalDate, amount: Double, nav: Double, units: Double) =
        runBlocking { db.mutualFunds.addInvestment(po, sc, date, amount, 0.0, nav, units) }

    @Test
    fun investmentChosenOnTheSheetIsSavedThenEdited() {
        // Registers ComponentActivity with the shadow package manager so ActivityScenario can
        // launch it to host the sheet.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        lateinit var started: Intent
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { ChooseMfTransactionType(po, sc) {} } }
            rule.onNodeWithText("Investment").performClick()
            // Robolectric does not run the started activity; its intent is captured here and
            // launched below as a form.
            scenario.onActivity { started = shadowOf(it).nextStartedActivity }
        }
        launch(started) {
            waitFor("scheme") { it.text(R.id.actv_scheme) == "Sample Flexi Cap Fund" }
            onActivity { it.typeDate(R.id.et_date, "02-01-2024", R.id.et_amount); it.type(R.id.et_amount, "10000") }
            // The NAV field shows 72.9016, fetched for 2 Jan 2024 once the date field lost focus.
            waitFor("NAV") { it.text(R.id.et_nav) == "72.9016" }
            saveAndWait(R.string.transaction_saved)
        }
        // Stamp duty 0.005 % of 10,000, the rest bought at the NAV.
        assertEquals(listOf(0.5), db.doubles("SELECT tr_charges FROM transactions WHERE tr_date = '2024-01-02'"))
        // 10000 − 0.5 = 9999.5 bought at 72.9016 gives about 137.164 units.
        assertEquals(9999.5 / 72.9016, unitsInHand(sc), 0.001)

        val id = db.longs("SELECT tr_id FROM transactions").single()
        launch(AddTransactionActivity.editInvestmentIntent(app, id)) {
            // Waits for both the formatted amount and the scheme name to load before typing.
            waitFor("transaction") { it.text(R.id.et_amount) == "10,000" && it.text(R.id.actv_scheme).isNotEmpty() }
            onActivity { it.type(R.id.et_amount, "20000") }
            saveAndWait(R.string.transaction_updated)
        }
        assertEquals(listOf(20000.0), db.doubles("SELECT tr_amount FROM transactions"))
        // The edited save recomputes stamp duty: 0.005 % of 20000 is 1.0, so 19999 / 72.9016 ≈
        // 274.33 units.
        assertEquals(19999.0 / 72.9016, unitsInHand(sc), 0.001)
    }

    @Test
    fun redemptionTakesUnitsAtTheNavOfItsDate() {
        // 137.164 units are held before the redemption.
        invest(LocalDate(2024, 1, 2), 10000.0, 72.9016, 137.164)
        launch(AddTransactionActivity.newRedemptionIntent(app, po, sc)) {
            waitFor("scheme") { it.text(R.id.actv_scheme).isNotEmpty() }
            onActivity { it.typeDate(R.id.et_date, "03-06-2024", R.id.et_units); it.type(R.id.et_units, "50") }
            waitFor("NAV") { it.text(R.id.et_nav) == "80.7223" }
            saveAndWait(R.string.transaction_saved)
        }
        // Redemption type 1: 50 units × 80.7223 = 4036.115 stored as the amount.
        assertEquals(50 * 80.7223, db.doubles("SELECT tr_amount FROM transactions WHERE tr_type = 1").single(), 0.01)
        // 137.164 − 50 leaves 87.164 units.
        assertEquals(87.164, unitsInHand(sc), 1e-6)
    }

    @Test
    fun dividendReinvestedAtTheNavChosenForAHolidayAndPaidOut() {
        // 100 units at NAV 10 before the reinvestment.
        invest(LocalDate(2024, 1, 2), 1000.0, 10.0, 100.0)
        launch(AddTransactionActivity.newDividendReinvestmentIntent(app, po, sc)) {
            waitFor("scheme") { it.text(R.id.actv_scheme).isNotEmpty() }
            // Saturday: the NAVs of the Friday before and the Monday after are offered.
            onActivity { it.typeDate(R.id.et_date, "06-01-2024", R.id.et_units); it.type(R.id.et_units, "10") }
            // The NAV choice is a dialog fragment tagged "navPicker"; the wait ends once it is
            // added.
            waitFor("NAV choice") { it.supportFragmentManager.findFragmentByTag("navPicker") != null }
            onActivity {
                val dialog = (it.supportFragmentManager.findFragmentByTag("navPicker") as DialogFragment).dialog as AlertDialog
                assertEquals(2, dialog.listView.adapter.count)
                // Position 1 is the second of the two entries; the wait below shows it carries the
                // Monday NAV, 74.5003.
                dialog.listView.performItemClick(null, 1, 1)
            }
            waitFor("NAV") { it.text(R.id.et_nav) == "74.5003" }
            saveAndWait(R.string.transaction_saved)
        }
        assertEquals(listOf(74.5003), db.doubles("SELECT tr_nav FROM transactions WHERE tr_type = 2"))
        // 100 + 10 reinvested units gives 110.
        assertEquals(110.0, unitsInHand(sc), 1e-9)

        launch(AddTransactionActivity.newDividendPayoutIntent(app, po, sc)) {
            waitFor("scheme") { it.text(R.id.actv_scheme).isNotEmpty() }
            // No NAV wait is made here; the payout form is saved with just the date and amount.
            onActivity { it.typeDate(R.id.et_date, "01-03-2024", R.id.et_amount); it.type(R.id.et_amount, "150") }
            saveAndWait(R.string.transaction_saved)
        }
        // Payout type 3, stored with the typed date in ISO form.
        assertEquals(listOf("2024-03-01"), db.strings("SELECT tr_date FROM transactions WHERE tr_type = 3 AND tr_amount = 150"))
    }

    @Test
    fun switchMovesAllUnitsToASchemeFoundBySearch() {
        // The switch target, which the search below must find.
        val target = SchemesTable.insert(db.database, 2, "Sample Bluechip Fund", "119551")
        invest(LocalDate(2024, 1, 2), 1000.0, 10.0, 100.0)
        launch(AddSwitchActivity.newIntent(app, po, sc)) {
            // The source units field is prefilled with all 100 units in hand.
            waitFor("units in hand") { it.text(R.id.et_source_units) == "100" }
            onActivity { it.typeDate(R.id.et_date, "03-06-2024", R.id.et_source_units) }
            waitFor("source NAV") { it.text(R.id.et_source_nav) == "80.7223" }
            onActivity { it.type(R.id.actv_target_scheme, "Bluechip") }
            // Waits for the search to leave exactly one suggestion in the adapter.
            waitFor("search") { it.findViewById<AutoCompleteTextView>(R.id.actv_target_scheme).adapter.count == 1 }
            // A tap on the suggestion: the first row of the dropdown, once laid out.
            val popup = AutoCompleteTextView::class.java.getDeclaredField("mPopup").apply { isAccessible = true }
            onActivity { it.findViewById<AutoCompleteTextView>(R.id.actv_target_scheme).showDropDown() }
            // The list has no child rows until the popup is laid out, so the click waits for the
            // first one.
            waitFor("suggestion row") { (popup.get(it.findViewById(R.id.actv_target_scheme)) as ListPopupWindow).listView?.getChildAt(0) != null }
            onActivity { (popup.get(it.findViewById(R.id.actv_target_scheme)) as ListPopupWindow).performItemClick(0) }
            // Choosing the target fetches its NAV for the switch date, 82.6451 on 3 Jun.
            waitFor("target NAV") { it.text(R.id.et_target_nav) == "82.6451" }
            saveAndWait(R.string.switch_saved)
        }
        // 8,072.23 switched, less 0.005 % stamp duty (0.40), buys units at the target's NAV.
        assertEquals(0.0, unitsInHand(sc), 1e-9)
        assertEquals((8072.23 - 0.40) / 82.6451, unitsInHand(target), 0.001)
    }

    @Test
    fun sipAddedThenEditedAndSwpAdded() {
        invest(LocalDate(2024, 1, 2), 10000.0, 10.0, 1000.0)
        launch(AddSystematicPlanActivity.newSipIntent(app, po, sc)) {
            // The Save item becomes enabled once the form is ready, so its state is used as the
            // signal.
            waitFor("scheme") { it.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_save)?.isEnabled == true }
            onActivity {
                it.type(R.id.et_start_date, "05-01-2024"); it.type(R.id.et_number_of_installments, "12")
                it.type(R.id.et_amount, "5000")
            }
            saveAndWait(R.string.plan_added)
        }
        val sip = db.longs("SELECT si_id FROM sips").single()
        // No frequency was chosen, and the plan is stored as Monthly.
        assertEquals(listOf("Monthly"), db.strings("SELECT si_frequency FROM sips"))
        // Each of the 12 installments becomes a transaction linked to the plan by tr_sip_id.
        assertEquals(listOf(12L), db.longs("SELECT COUNT(*) FROM transactions WHERE tr_sip_id = ?", sip))

        launch(AddSystematicPlanActivity.editSipIntent(app, sip)) {
            waitFor("plan") { it.text(R.id.et_amount) == "5000" && it.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_save)?.isEnabled == true }
            onActivity { it.type(R.id.et_amount, "6000") }
            saveAndWait(R.string.plan_updated)
        }
        assertEquals(listOf(6000.0), db.doubles("SELECT si_amount FROM sips"))

        launch(AddSystematicPlanActivity.newSwpIntent(app, po, sc)) {
            waitFor("scheme") { it.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_save)?.isEnabled == true }
            onActivity {
                it.type(R.id.et_start_date, "01-03-2024"); it.type(R.id.et_number_of_installments, "3")
                it.type(R.id.et_amount, "1000")
            }
            saveAndWait(R.string.plan_added)
        }
        // The SWP's 3 installments become transactions linked by tr_swp_id.
        assertEquals(listOf(3L), db.longs("SELECT COUNT(*) FROM transactions WHERE tr_swp_id IS NOT NULL"))
    }

    @Test
    fun formsRefuseAnEmptyAmountAndInstallmentsOutOfRange() {
        launch(AddTransactionActivity.newInvestmentIntent(app, po, sc)) {
            waitFor("scheme") { it.text(R.id.actv_scheme).isNotEmpty() }
            onActivity {
                // Saving with an empty amount sets the amount field's error in the same
                // main-thread call, so it is checked right away.
                it.save()
                assertEquals("Value can't be empty or zero", it.findViewById<TextInputLayout>(R.id.til_amount).error)
            }
        }
        launch(AddSystematicPlanActivity.newSipIntent(app, po, sc)) {
            waitFor("scheme") { it.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_save)?.isEnabled == true }
            onActivity {
                // 1000 installments are refused with the error_installments snackbar.
                it.type(R.id.et_start_date, "05-01-2024"); it.type(R.id.et_number_of_installments, "1000")
                it.type(R.id.et_amount, "5000"); it.save()
            }
            waitFor("message") {
                it.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == app.getString(R.string.error_installments)
            }
        }
        // Neither refused form wrote a transaction or a plan.
        assertTrue(db.longs("SELECT COUNT(*) FROM transactions").single() == 0L)
        assertTrue(db.longs("SELECT COUNT(*) FROM sips").single() == 0L)
    }

    @Test
    fun sipWithCustomDaysTypedAsWordsAsksForAValidDay() {
        launch(AddSystematicPlanActivity.newSipIntent(app, po, sc)) {
            waitFor("scheme") { it.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_save)?.isEnabled == true }
            onActivity {
                // Passing false leaves the dropdown unfiltered, so choosing Custom does not open
                // the suggestions.
                it.findViewById<AutoCompleteTextView>(R.id.actv_frequency).setText("Custom", false)
                // "1st" is not a plain day number, so the form asks for at least one valid day of
                // month.
                it.type(R.id.et_custom_frequency, "1st")
                it.type(R.id.et_start_date, "05-01-2024"); it.type(R.id.et_number_of_installments, "12")
                it.type(R.id.et_amount, "5000"); it.save()
            }
            waitFor("message") {
                it.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == "Please provide at least one valid day of month"
            }
        }
        assertEquals(listOf(0L), db.longs("SELECT COUNT(*) FROM sips"))
    }

    @Test
    fun investmentEditedUnchangedKeepsItsStoredCharges() {
        // Stored with 0.0 charges; a form save of the same 10000 would store 0.5, as the first
        // test shows.
        invest(LocalDate(2024, 1, 2), 10000.0, 72.9016, 137.174)
        val id = db.longs("SELECT tr_id FROM transactions").single()
        launch(AddTransactionActivity.editInvestmentIntent(app, id)) {
            waitFor("transaction") { it.text(R.id.et_amount) == "10,000" && it.text(R.id.actv_scheme).isNotEmpty() }
            saveAndWait(R.string.transaction_updated)
        }
        // Saving an unchanged edit keeps the stored 0.0 charges instead of recomputing stamp duty,
        // and the 137.174 units stay.
        assertEquals(listOf(0.0), db.doubles("SELECT tr_charges FROM transactions"))
        assertEquals(137.174, unitsInHand(sc), 1e-6)
    }
}
