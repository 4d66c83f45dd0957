/*
 * Walks the CSV import wizard from Settings to transactions in the database, once for a mutual
 * fund file and once for a PPF file. Shared fields tie the steps together: settings is launched as
 * the instance is built, and pickFile sets request, wizard and screen. mapColumn, menu and
 * exportInto all act on screen, so pickFile must come first in each test. Steps idle the main
 * looper or use awaitMain until the wizard has loaded what they need. exportInto returns the
 * visible summary lines after handing the wizard's result to Settings, whose completion arrives as
 * a local broadcast message.
 */
package `in`.synoren.myportfolio.ui.preferences

import `in`.synoren.myportfolio.ui.preferences
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.CursorAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.Preference
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import app.fileimport.ExportFragment
import app.fileimport.ImportViewModel
import app.license.LocalBroadcasts
import app.lists.ListSync
import app.portfolio.forgetDatabase
import app.portfolio.getDatabase
import app.portfolio.longs
import app.portfolio.strings
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
import `in`.synoren.myportfolio.R
import `in`.synoren.myportfolio.backup.v2.Backup
import `in`.synoren.myportfolio.backup.v2.readBackup
import `in`.synoren.myportfolio.importcsv.ImportCsvActivity
import `in`.synoren.myportfolio.ui.awaitMain
import `in`.synoren.myportfolio.ui.runOffMain
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import java.io.File
import java.nio.file.Paths

/** Settings → Import CSV: the wizard from a CSV file to its transactions in the chosen profile. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class ImportCsvTest {
    /**
     * Port 0 gives a free port; the property is set and the database forgotten before the fields
     * below use db or launch Settings.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val db get() = context.getDatabase()
    private val messages = mutableListOf<String>()
    private val receiver = LocalBroadcasts.MessageReceiver { messages += it }
        .also { LocalBroadcasts.register(context, it) }
    /**
     * Launched during construction, so each test's wizard is started from, and returns its result
     * to, this Settings instance.
     */
    private val settings = ActivityScenario.launch(MainPreferencesActivity::class.java)
    private lateinit var request: Intent
    /**
     * Set only in pickFile; stop() checks isInitialized so a test that fails before picking a file
     * still closes Settings and the server.
     */
    private lateinit var wizard: ActivityScenario<ImportCsvActivity>
    private lateinit var screen: ImportCsvActivity

    @After
    fun stop() {
        LocalBroadcasts.unregister(context, receiver)
        if (::wizard.isInitialized) wizard.close()
        settings.close()
        server.close()
    }

    /** Opens Import CSV from Settings, and answers the kind's document request with the file. */
    private fun pickFile(kind: Int, csv: String) {
        // The click starts the wizard for a result, and its intent is kept so the result can be
        // returned to Settings under the same request.
        settings.onActivity {
            it.preferences().findPreference<Preference>("pref_import_csv")!!.performClick()
            request = shadowOf(it).nextStartedActivityForResult.intent
        }
        wizard = ActivityScenario.launch(request)
        wizard.onActivity { screen = it }
        // kind is the id of the button for the file type, e.g. R.id.mutual_funds_button or
        // R.id.ppf_button.
        screen.findViewById<View>(kind)!!.performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Both tests write the same cache file name, so each call replaces its content.
        val file = File(context.cacheDir, "transactions.csv").apply { writeText(csv) }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Idling lets the wizard take in the picked file before columns are mapped.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Picks the file's column at position for the field, once the columns are read. */
    private fun mapColumn(field: Int, position: Int) {
        val view = screen.findViewById<AutoCompleteTextView>(field)!!
        // Waits until the dropdown has an entry at position; position 0 is the file's first
        // column.
        awaitMain { view.adapter != null && view.adapter.count > position }
        // As the dropdown's list calls it when an entry is tapped.
        view.onItemClickListener.onItemClick(ListView(screen), TextView(screen), position, position.toLong())
    }

    /**
     * Idles before and after so pending UI work runs on both sides; the assertion fails if the
     * item is not handled by the toolbar menu.
     */
    private fun menu(item: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.findViewById<MaterialToolbar>(R.id.toolbar)!!.menu.performIdentifierAction(item, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Chooses the profile in the summary, waits for its counts, exports and hands the result to Settings. */
    private fun exportInto(profile: String): List<String> {
        val spinner = screen.findViewById<Spinner>(R.id.spinner_portfolio)!!
        // Waits until the profile list has loaded the named profile.
        awaitMain { (0 until spinner.count).any { spinner.getItemAtPosition(it) == profile } }
        // The spinner tells its listener at its next layout (Robolectric's setSelection(int) would at once, with no view).
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == profile }, false)
        // The first profile is chosen as the list loads; the summary shown is the last choice's.
        val model = ViewModelProvider(screen)[ImportViewModel::class.java]
        // Confirms the summary belongs to the chosen profile by reading the backup file it holds
        // and comparing its single portfolio's name.
        awaitMain {
            model.summary.value?.file?.let { Backup.readBackup(context, Uri.fromFile(it)).portfolios.single().name } == profile
        }
        // Hidden lines are dropped, so the list has as many entries as the screen shows; the PPF
        // file shows one.
        val shown = listOf(R.id.tv_description_1, R.id.tv_description_2, R.id.tv_description_3)
            .map { screen.findViewById<TextView>(it)!! }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        // Export must finish the wizard before its result can be handed to Settings.
        menu(R.id.action_export)
        assertTrue(screen.isFinishing)
        settings.onActivity { shadowOf(it).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent) }
        awaitMain { "Import completed successfully" in messages }
        return shown
    }

    @Test
    fun importsMutualFundRowsIntoTheChosenProfile() {
        // Syncs the scheme lists first, so the name searches below have schemes to find.
        runOffMain { ListSync(context).sync() }
        runBlocking { db.portfolios.addPortfolio("Beta") }
        // single() fails unless exactly one portfolio is named Beta.
        val beta = db.longs("SELECT po_id FROM portfolios WHERE po_name = 'Beta'").single()
        // Four rows: the first two are valid, the second with a day-first date and a quoted amount
        // with a thousands comma; the last two, with an empty amount or n/a as NAV, become the one
        // skipped row and the one row with errors.
        pickFile(R.id.mutual_funds_button, """
            Scheme,Date,Amount,NAV,Units
            Sample Bluechip Fund Direct Growth,2024-01-15,10000,40,250
            Sample Flexi Cap Fund - Direct Plan,15/02/2024,"5,000",25,200
            Sample Flexi Cap Fund - Direct Plan,2024-03-01,,26,100
            Sample Flexi Cap Fund - Direct Plan,2024-04-01,2600,n/a,100
        """.trimIndent())
        // Columns are mapped in file order, so each field takes its index in the header: name 0,
        // date 1, amount 2, NAV 3, units 4.
        for ((position, field) in listOf(R.id.name_column, R.id.date_column, R.id.amount_column, R.id.nav_column, R.id.units_column).withIndex()) {
            mapColumn(field, position)
        }
        menu(R.id.next_action)

        // Each name's search starts from its longer words; the one scheme found is picked.
        val names = screen.findViewById<LinearLayout>(R.id.mappings_layout)!!
        assertEquals(listOf("Sample Bluechip Fund Direct Growth", "Sample Flexi Cap Fund - Direct Plan"),
            (0 until names.childCount).map { (names.getChildAt(it) as TextInputLayout).hint.toString() })
        for (index in 0 until names.childCount) {
            val search = names.getChildAt(index).findViewWithTag<AutoCompleteTextView>("actv")
            // Waits for the search cursor to hold exactly one match before choosing it at position
            // 0.
            awaitMain { (search.adapter as CursorAdapter).cursor?.count == 1 }
            search.onItemClickListener.onItemClick(null, null, 0, 0)
        }
        menu(R.id.action_search)

        // Two rows go in, one is skipped and one has errors.
        assertEquals(listOf("2 transactions to import", "1 row skipped", "1 row with errors"), exportInto("Beta"))
        // Each stored row shows the scheme code, the date as year-month-day and amount and units
        // as reals, so "5,000" becomes 5000.0 and the day-first date is reordered.
        assertEquals(listOf("119551 2024-01-15 10000.0 250.0", "120503 2024-02-15 5000.0 200.0"), db.strings(
            "SELECT sc_code || ' ' || tr_date || ' ' || tr_amount || ' ' || tr_units FROM transactions JOIN schemes ON sc_id = tr_sc_id WHERE tr_po_id = ? ORDER BY tr_date", beta))
    }

    @Test
    fun ppfRowsSkipTheNameStep() {
        // The first profile by position receives the rows; exportInto chooses it by its name.
        val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
        val name = db.strings("SELECT po_name FROM portfolios WHERE po_id = ?", po).single()
        // Two rows and no header line; the negative amount comes back positive with another type,
        // as the query below shows.
        pickFile(R.id.ppf_button, "05/04/2023,150000\n01/04/2024,-20000\n")
        // PPF rows have no scheme name, so the name column is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.name_column_layout)!!.visibility)
        mapColumn(R.id.date_column, 0)
        mapColumn(R.id.amount_column, 1)
        // Unchecking the header box keeps the first data row from being treated as a header.
        screen.findViewById<CheckBox>(R.id.first_row_is_header)!!.isChecked = false
        menu(R.id.next_action)

        // With no names to map, Next goes straight to the export step.
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.fragment_container) is ExportFragment)
        assertEquals(listOf("2 transactions to import"), exportInto(name))
        // The year-end interest that the PPF rules add is left out.
        assertEquals(listOf("2023-04-05 0 150000", "2024-04-01 2 20000"), db.strings(
            "SELECT tip_date || ' ' || tip_type || ' ' || tip_amount FROM transactions_in_ppf WHERE tip_po_id = ? AND tip_type <> 1 ORDER BY tip_date", po))
    }
}
