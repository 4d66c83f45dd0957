/*
 * Drives MainPreferencesActivity's settings jobs under Robolectric: file backup and restore,
 * tradebook import, CSV export of each kind, theme, daily notification and screen lock. Each
 * instance starts a BackendServer on a free port, points the app at it and forgets the database.
 * It also registers a local broadcast receiver into messages and launches the activity, all while
 * fields are built, so the screen exists before the test body runs. Outcomes are read from the
 * messages, from files in the backup directory and from database queries. waitFor pumps the main
 * looper until a condition holds, and the compose rule drives the Compose import screen.
 */
package `in`.synoren.myportfolio.ui.preferences

import `in`.synoren.myportfolio.ui.preferences
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.format.setLaEnabled
import app.license.LocalBroadcasts
import app.license.PrefsStore
import app.portfolio.DepositTable
import app.portfolio.Deposits
import app.portfolio.PortfolioDatabase
import app.portfolio.PpfTransactionDao.PpfTransactionType
import app.portfolio.SchemesTable
import app.portfolio.StockDao
import app.portfolio.forgetDatabase
import app.portfolio.doubles
import app.portfolio.getDatabase
import app.portfolio.longs
import app.portfolio.strings
import com.google.android.material.R as MaterialR
import `in`.synoren.myportfolio.backup.v2.Backup
import `in`.synoren.myportfolio.backup.v2.getBackupDirectory
import `in`.synoren.myportfolio.ui.waitForText
import kotlinx.coroutines.runBlocking
import org.apache.commons.csv.CSVFormat
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.backend.BackendServer
import java.io.File
import java.nio.file.Paths

/** The settings jobs through MainPreferencesActivity, as Tools starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class MainPreferencesTest {
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()); forgetDatabase() }
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Re-read on each use, so after a restore the queries go to whatever getDatabase gives then.
     */
    private val db: PortfolioDatabase get() = context.getDatabase()
    private val messages = mutableListOf<String>()
    private val receiver = LocalBroadcasts.MessageReceiver { messages += it }
        .also { LocalBroadcasts.register(context, it) }
    /**
     * Launched during construction and closed in stop().
     */
    private val scenario = ActivityScenario.launch(MainPreferencesActivity::class.java)

    /**
     * Empty rule, since the Compose content belongs to the import screen launched inside a test.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun stop() {
        LocalBroadcasts.unregister(context, receiver)
        scenario.close()
        server.close()
    }

    private fun activity(): MainPreferencesActivity {
        var a: MainPreferencesActivity? = null
        scenario.onActivity { a = it }
        return a!!
    }

    private fun fragment() = activity().preferences()

    /**
     * Throws if the key is not on the screen.
     */
    private fun click(key: String) = fragment().findPreference<Preference>(key)!!.performClick()

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            assertTrue("timed out waiting for $what; messages $messages", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun names() = db.strings("SELECT po_name FROM portfolios ORDER BY po_position")

    /** Answers the document request the screen made last with the given file. */
    private fun answerWith(file: File): Intent {
        // Takes the newest unanswered request, so it must follow the click that started it; the
        // intent is returned so the caller can check its action.
        val started = shadowOf(activity()).nextStartedActivityForResult
        shadowOf(activity()).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return started.intent
    }

    @Test
    fun backUpToAFileThenRestoreReplacesTheData() {
        runBlocking { db.portfolios.addPortfolio("Alpha") }
        // The backup runs in the background and reports through a broadcast.
        click("pref_backup")
        waitFor("backup") { "Backup file created successfully" in messages }
        // The name is mp-backup-, two six-digit groups and .mpb2; single() fails if the directory
        // holds none or more than one.
        val file = Backup.getBackupDirectory().listFiles()!!.single { it.name.matches(Regex("mp-backup-\\d{6}-\\d{6}\\.mpb2")) }

        // Beta is added after the backup, so the restore must remove it.
        runBlocking { db.portfolios.addPortfolio("Beta") }
        click("pref_restore")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answerWith(file).action)
        waitFor("restore") { "Restore completed successfully" in messages }
        assertTrue("Alpha" in names())
        assertFalse("Beta" in names())
        // The screen shows the outcome in its snackbar.
        waitFor("snackbar") { activity().findViewById<android.widget.TextView>(MaterialR.id.snackbar_text)?.text == "Restore completed successfully" }
    }

    /** A broker's tradebook read by the import screen, whose backup file Settings then imports. */
    @Test
    fun importOfATradebookAddsItsTradesAsStoredByTheForm() {
        // Two TCS trades: a buy of 4 at 3200.50, then a sell of 1 at 3300.
        val csv = File(context.cacheDir, "tradebook.csv")
        csv.writeText("symbol,isin,trade_date,segment,trade_type,quantity,price\n" +
            "TCS,INE467B01029,2024-01-10,EQ,buy,4,3200.50\nTCS,INE467B01029,2024-03-15,EQ,sell,1,3300\n")
        // Names before the import, to check that it adds exactly one portfolio.
        val before = names()
        click("pref_import_csv_zerodha")
        val request = shadowOf(activity()).nextStartedActivityForResult
        // launchActivityForResult keeps the screen's result for Settings, which receives it under
        // the request's own intent; use closes the scenario afterwards.
        ActivityScenario.launchActivityForResult<ImportStocksCsvActivity>(request.intent).use { screen ->
            compose.onNode(hasClickAction() and hasText("Select tradebook CSV files")).performClick()
            // The button's document request is answered with the CSV file.
            screen.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent,
                Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv))) }
            compose.waitForText("2 transactions found")
            compose.onNodeWithText("Import").performClick()
            shadowOf(activity()).receiveResult(request.intent, screen.result.resultCode, screen.result.resultData)
        }
        waitFor("import") { "Import completed successfully" in messages }
        assertEquals(before.size + 1, names().size)
        // The sale: amount 1 × 3300 and gain 3300 - 3200.50, as the stock form stores them.
        assertEquals(3300.0, db.doubles("SELECT ts_amount FROM transactions_in_stocks WHERE ts_type = 1").single(), 0.001)
        assertEquals(99.5, db.doubles("SELECT ts_net_gain FROM transactions_in_stocks WHERE ts_type = 1").single(), 0.001)
    }

    @Test
    fun exportsEachKindToCsv() = runBlocking {
        // One record of each kind goes into the first profile, so every export has a row.
        val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
        val sc = SchemesTable.insert(db.database, 1, "Sample Bluechip Fund", "119551")
        db.mutualFunds.addInvestment(po, sc, LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0)
        db.stocks.addPurchase(po, StockDao.getIdBySymbol(db.database, "RELIANCE", add = true), "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
        db.ppf.insertTransaction(po, PpfTransactionType.Deposit, LocalDate(2022, 4, 3), 100000)
        db.deposits.saveDeposit(Deposits.DepositRecord(0, po, DepositTable.DepositType.FD, 100000, 100000, 7.0, 3, true, 1,
            DepositTable.TenureUnit.Years, LocalDate(2023, 1, 1), LocalDate(2024, 1, 1), "", 0.0, 0.0, 0.0, 0.0,
            "Sample Bank", "1", "Me", "", ""))
        // Each pair is a file name prefix and a text the file must contain; list order matches the
        // dialog's positions 0 to 3.
        val expected = listOf("mp-mf" to "Sample Bluechip Fund", "mp-st" to "RELIANCE", "mp-ppf" to "100000", "mp-deposits" to "Sample Bank")
        for ((index, pair) in expected.withIndex()) {
            click("pref_export_csv")
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.listView.performItemClick(null, index, index.toLong())
            // Messages are counted, not just found, because each pass adds one: the n-th pass
            // waits for n.
            waitFor("CSV ${pair.first}") { messages.count { it == "CSV file created successfully" } == index + 1 }
            // The trailing dash keeps one kind's prefix from matching another's file, and single()
            // fails on more than one match.
            val csv = Backup.getBackupDirectory().listFiles()!!.single { it.name.startsWith(pair.first + "-") && it.name.endsWith(".csv") }
            assertTrue(csv.readText(), pair.second in csv.readText())
        }
    }

    @Test
    fun aStockExportReadsBackAProfileNamedWithACommaAsOneField() = runBlocking {
        // The comma in the name must be quoted in the CSV to read back as one field.
        db.portfolios.addPortfolio("Smith, Jones")
        val po = db.longs("SELECT po_id FROM portfolios WHERE po_name = 'Smith, Jones'").single()
        db.stocks.addPurchase(po, StockDao.getIdBySymbol(db.database, "RELIANCE", add = true), "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
        click("pref_export_csv")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        waitFor("CSV mp-st") { "CSV file created successfully" in messages }
        val csv = Backup.getBackupDirectory().listFiles()!!.single { it.name.startsWith("mp-st-") && it.name.endsWith(".csv") }
        // The last record is the stock row; column 0 holds the profile, 1 the symbol and 4 the
        // date.
        val row = CSVFormat.DEFAULT.parse(csv.reader()).use { it.records.last() }
        assertEquals(listOf("Smith, Jones", "RELIANCE", "2024-01-02"), listOf(row[0], row[1], row[4]))
    }

    @Test
    fun themeSettingIsAppliedToTheScreen() {
        // Setting the value persists it; waitFor asks for the activity anew each round, since the
        // screen may be recreated.
        fragment().findPreference<ListPreference>("pref_theme")!!.value = "Dark"
        waitFor("recreated in dark") {
            // uiMode is masked to its night bits before the comparison.
            activity().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }
        fragment().findPreference<ListPreference>("pref_theme")!!.value = "Light"
        waitFor("recreated in light") {
            activity().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO
        }
    }

    @Test
    fun dailyNotificationSchedulesTheUpdateAndAsksForThePermission() {
        // Only a subscriber (la false, which only a test may set) gets the update worker.
        PrefsStore(context).setLaEnabled(false)
        val app = shadowOf(context)
        // With the permission granted, turning the switch on only schedules the work.
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val switch = { fragment().findPreference<SwitchPreference>("pref_daily_notification")!! }
        switch().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(switch().isChecked)
        // BUW_V1 is the unique work name the switch schedules under.
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("BUW_V1").get()
        assertEquals(WorkInfo.State.ENQUEUED, infos.single().state)

        // With the permission denied, switching off and on again makes the screen request it.
        app.denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        switch().performClick()
        switch().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity()).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun screenshotsStayAllowedWhileTheScreenLockIsOff() {
        // The screen's own preferences, so edits here reach its change listeners.
        val prefs = fragment().preferenceManager.sharedPreferences!!
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        // With the screen lock off, writing false is turned back to true once the looper idles.
        prefs.edit().putBoolean("pref_allow_screenshot", false).commit(); idle()
        assertTrue(prefs.getBoolean("pref_allow_screenshot", false))

        // Once the lock is on, the false value stays.
        fragment().findPreference<SwitchPreference>("pref_use_screen_lock")!!.performClick(); idle()
        prefs.edit().putBoolean("pref_allow_screenshot", false).commit(); idle()
        assertFalse(prefs.getBoolean("pref_allow_screenshot", true))

        // Turning the lock off again sets screenshots back to allowed.
        fragment().findPreference<SwitchPreference>("pref_use_screen_lock")!!.performClick(); idle()
        assertTrue(prefs.getBoolean("pref_allow_screenshot", false))
        assertEquals("25.0.3.r", fragment().findPreference<Preference>("pref_about_version")!!.summary)
    }
}
