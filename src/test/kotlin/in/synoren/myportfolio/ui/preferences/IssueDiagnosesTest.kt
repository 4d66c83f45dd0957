/*
 * Runs each IssueDiagnosis against a fresh database and a BackendServer whose URL goes into
 * BACKEND_URL_PROPERTY, and checks the state and text it ends with. verdict() runs diagnose off
 * the main thread and pairs the resulting state with the diagnosis text. The tests change the
 * app's state between calls through the database, PrefsStore's la flag, default preferences,
 * scheduled work and online(). stop() closes the server and cancels all work, so nothing scheduled
 * here runs into a later test.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.Context
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import app.format.BACKEND_URL_PROPERTY
import app.format.getDefaultPreferences
import app.format.setLaEnabled
import app.license.PrefsStore
import app.portfolio.SchemesTable
import app.portfolio.StockDao
import app.portfolio.freshDatabase
import app.portfolio.longs
import `in`.synoren.myportfolio.service.BackgroundUpdateWorker
import `in`.synoren.myportfolio.ui.preferences.IssueDiagnosis.DiagnosisState
import `in`.synoren.myportfolio.ui.preferences.IssueDiagnosis.DiagnosisState.InProgress
import `in`.synoren.myportfolio.ui.preferences.IssueDiagnosis.DiagnosisState.IssueFound
import `in`.synoren.myportfolio.ui.preferences.IssueDiagnosis.DiagnosisState.NoIssueFound
import `in`.synoren.myportfolio.ui.runOffMain
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer
import java.nio.file.Paths

/** Each diagnosis's verdict from the app's real state and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class IssueDiagnosesTest {
    /**
     * Port 0 gives a free port; the property is set before db is created, since fields initialize
     * in order.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend")).also { System.setProperty(BACKEND_URL_PROPERTY, it.url()) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * freshDatabase gives each test instance its own database, and po is its first profile by
     * position.
     */
    private val db = freshDatabase()
    private val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()

    /** Also drops the work scheduled here, whose delayed start would post to a later test's main looper. */
    @After
    fun stop() {
        server.close()
        // result.get() blocks until the cancel is done.
        WorkManager.getInstance(context).cancelAllWork().result.get()
    }

    private fun verdict(diagnosis: IssueDiagnosis): Pair<DiagnosisState, String> {
        // Blocks until diagnose returns, then reads state and diagnosis from the same object.
        runOffMain { diagnosis.diagnose(context) }
        return diagnosis.state to diagnosis.diagnosis
    }

    /**
     * Each call builds a new diagnosis in InProgress with empty texts, so no earlier result is
     * carried over.
     */
    private fun navDiagnosis() = MutualFundNavOutOfDateIssueDiagnosis(InProgress, "", "")

    @Test
    fun theNavDiagnosisChecksTheNetworkThenTheServerThenTheNavs() = runBlocking {
        val sc = SchemesTable.insert(db.database, 1, "Sample Bluechip Fund", "119551")
        db.mutualFunds.addInvestment(po, sc, LocalDate(2024, 1, 2), 1000.0, 0.0, 10.0, 100.0)
        // Before online() the network check fails, and that is the only verdict given.
        assertEquals(IssueFound to "The network has no internet access.", verdict(navDiagnosis()))
        online()
        assertEquals(NoIssueFound to "NAVs are up to date.", verdict(navDiagnosis()))
        // Closing the server makes the next check fail at the server step; stop() closes it again.
        server.close()
        navDiagnosis().let {
            assertEquals(IssueFound to "Could not connect to the server.", verdict(it))
            // briefDiagnosis carries the same text for this outcome.
            assertEquals("Could not connect to the server.", it.briefDiagnosis)
        }
    }

    @Test
    fun theStockPriceDiagnosisUpdatesThePricesAndNamesTheStocksLeft() = runBlocking {
        online()
        db.stocks.addPurchase(po, StockDao.getIdBySymbol(db.database, "RELIANCE", add = true), "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
        // The same object is run twice, so its state is always the last diagnose call's.
        val stock = StockPriceOutOfDateIssueDiagnosis(InProgress, "", "")
        assertEquals(NoIssueFound to "Stock prices were updated.", verdict(stock))
        // A second, unpriceable symbol turns the verdict to IssueFound, and the brief text names
        // it.
        db.stocks.addPurchase(po, StockDao.getIdBySymbol(db.database, "DELISTED", add = true), "2024-01-02", 1000.0, 0.0, 100.0, 10.0)
        assertEquals(IssueFound to "Stock prices could not be updated.", verdict(stock))
        assertTrue("DELISTED" in stock.briefDiagnosis)
    }

    @Test
    fun theDailyNotificationNeedsASubscriptionTheSettingAndTheScheduledWorker() {
        fun daily() = DailyNotificationNotShownIssueDiagnosis(InProgress, "", "")
        // Before setLaEnabled(false) the diagnosis reports no subscription; after it, each further
        // requirement is checked in turn.
        assertEquals(NoIssueFound to "No subscription: the daily notification needs one.", verdict(daily()))
        PrefsStore(context).setLaEnabled(false)
        assertEquals(NoIssueFound to "The daily notification is turned off in Settings.", verdict(daily()))
        // With the setting on but nothing scheduled, the missing worker is the issue found.
        getDefaultPreferences(context).edit { putBoolean("pref_daily_notification", true) }
        assertEquals(IssueFound to "The background update is not scheduled.", verdict(daily()))
        // Scheduling the background update worker meets the last requirement.
        BackgroundUpdateWorker.schedule(context)
        assertEquals(NoIssueFound to "The daily notification is set up correctly.", verdict(daily()))
    }

    @Test
    fun widgetAndSubscriptionDiagnosesReadTheLicenceFlag() {
        fun widget() = WidgetNotUpdatingIssueDiagnosis(InProgress, "", "")
        fun subscription() = SubscriptionNotApplyingIssueDiagnosis(InProgress, "", "")
        // Both verdicts change once setLaEnabled(false) is called; the widget then needs the
        // background update, which this test never schedules.
        assertEquals(NoIssueFound to "No subscription: widgets are updated only with one.", verdict(widget()))
        assertEquals(NoIssueFound to "No subscription found.", verdict(subscription()))
        PrefsStore(context).setLaEnabled(false)
        assertEquals(IssueFound to "The background update is not scheduled.", verdict(widget()))
        assertEquals(NoIssueFound to "No issue found.", verdict(subscription()))
    }

    @Test
    fun notFoundIssuesRefreshTheListsAndAskForDetails() {
        online()
        // These diagnoses are used as objects rather than constructed, so verdict reads whatever
        // state they hold after this call.
        assertEquals(IssueFound, verdict(MutualFundNotFoundIssueDiagnosis).first)
        // The not-found diagnosis refreshes the lists, so the schemes table is no longer empty
        // afterwards.
        assertTrue(db.longs("SELECT COUNT(*) FROM schemes").single() > 0)
        assertEquals(IssueFound, verdict(StockNotFoundIssueDiagnosis).first)
        assertEquals(IssueFound to "Please describe the issue.", verdict(OtherIssueDiagnosis))
    }
}
