/*
 * Runs BackgroundUpdateWorker through a fresh WorkManager with Joda's clock fixed at 19:00 IST on
 * 15 Dec 2026. It checks the notifications the worker posts and whether it stays scheduled. Before
 * each test a mutual fund is held whose NAV is dated the last working day. settings writes the
 * limited-access flag and the daily-notification preference, and runWorker enqueues one run and
 * waits for it to end. Fields start in order: the server's URL property and the fixed clock are
 * set before the database and WorkManager are built.
 */
package `in`.synoren.myportfolio.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import app.format.formatDashDate
import app.format.formatIsoDate
import app.format.getDefaultPreferences
import app.format.getLastWorkingDay
import app.format.istZone
import app.format.setLaEnabled
import app.license.PrefsStore
import app.portfolio.SchemesTable
import app.portfolio.StockDao
import app.portfolio.freshDatabase
import app.portfolio.longs
import `in`.synoren.myportfolio.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import java.nio.file.Paths

/**
 * The daily notification of the price worker run through WorkManager, and what schedules it, at
 * 19:00 IST on the stand-in's last day of data (Tuesday 2026-12-15), after its 18:30 cut-off.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundUpdateWorkerTest {
    /**
     * Port 0 picks a free port; the property points the app's backend calls at this server.
     */
    private val server = BackendServer(0, Paths.get("stubs/backend"))
        .also { System.setProperty("myportfolio.backend.url", it.url()) }
    /**
     * An init block placed between fields runs in declaration order, so the clock is fixed before
     * context, db and workManager are created.
     */
    init { DateTimeUtils.setCurrentMillisFixed(DateTime(2026, 12, 15, 19, 0, istZone).millis) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = freshDatabase()
    /**
     * freshWorkManager replaces the process-wide instance, so work from earlier tests is not seen
     * here.
     */
    private val workManager = freshWorkManager(context)
    /**
     * A getter, so each read lists the notifications posted so far.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /** A fund held in the first profile whose NAV is of the last working day: nothing to update. */
    @Before
    fun holdAnUpToDateFund() = runBlocking {
        val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
        // The scheme row the investment below refers to.
        val sc = SchemesTable.insert(db.database, 1, "Sample Bluechip Fund", "119551")
        db.mutualFunds.addInvestment(po, sc, LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0)
        // With no WHERE, every schemes row gets the last working day's ISO date.
        db.database.execSQL("UPDATE schemes SET sc_nav_date = ?", arrayOf(getLastWorkingDay().formatIsoDate()))
    }

    @After
    fun stop() {
        server.close()
        DateTimeUtils.setCurrentMillisSystem()
    }

    /**
     * Tests call this before the worker run or the boot broadcast reads these values.
     */
    private fun settings(la: Boolean, dailyNotification: Boolean) {
        PrefsStore(context).setLaEnabled(la)
        getDefaultPreferences(context).edit { putBoolean("pref_daily_notification", dailyNotification) }
    }

    private fun runWorker() {
        // Blocks until the work reaches a finished state; that state is not checked here.
        workManager.runToEnd(OneTimeWorkRequest.from(BackgroundUpdateWorker::class.java))
    }

    /** With a stock held too, the worker fetches its close from the stand-in, which leaves nothing pending. */
    @Test
    fun postsTheDailyNotificationOnceADay() {
        runBlocking { db.stocks.addPurchase(db.longs("SELECT po_id FROM portfolios").first(),
            StockDao.getIdBySymbol(db.database, "RELIANCE", add = true), "2024-01-02", 1000.0, 0.0, 100.0, 10.0) }
        settings(la = false, dailyNotification = true)
        runWorker()
        // single() fails if no notification, or more than one, was posted.
        val notification = notifications.single()
        assertEquals("PORTFOLIO_STATUS", notification.channelId)
        assertEquals("Portfolio updated for ${getLastWorkingDay().formatDashDate()}.",
            notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Check portfolio status.", notification.extras.getString(Notification.EXTRA_TEXT))
        // Tapping the notification must start MainActivity.
        val tap = shadowOf(notification.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component?.className)
        assertTrue(BackgroundUpdateWorker.isWorkScheduled(context))

        // Clears the first notification so the second run is judged alone. An empty list then
        // shows no second post on the same day.
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runWorker()
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun postsNothingWhenTheSettingIsOff() {
        settings(la = false, dailyNotification = false)
        runWorker()
        // The data is current here too, so the preference alone decides.
        assertTrue(notifications.isEmpty())
    }

    private fun boot() {
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is delivered on the main looper; idling it runs the receiver before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The manifest's BootReceiver schedules the worker, which limited access keeps off. */
    @Test
    fun bootSchedulesTheWorkerOnlyWithoutLimitedAccess() {
        settings(la = true, dailyNotification = true)
        boot()
        // With limited access on, the boot leaves nothing scheduled in this fresh WorkManager.
        assertFalse(BackgroundUpdateWorker.isWorkScheduled(context))

        settings(la = false, dailyNotification = true)
        boot()
        assertTrue(BackgroundUpdateWorker.isWorkScheduled(context))
    }
}
