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
import app.format.setLaEnabled
import app.license.PrefsStore
import app.portfolio.SchemesTable
import app.portfolio.freshDatabase
import app.portfolio.longs
import `in`.synoren.myportfolio.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The daily notification of the price worker run through WorkManager, and what schedules it. */
@RunWith(RobolectricTestRunner::class)
class BackgroundUpdateWorkerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = freshDatabase()
    private val workManager = freshWorkManager(context)
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /** A fund held in the first profile whose NAV is of the last working day: nothing to update. */
    @Before
    fun holdAnUpToDateFund() = runBlocking {
        val po = db.longs("SELECT po_id FROM portfolios ORDER BY po_position").first()
        val sc = SchemesTable.insert(db.database, 1, "Sample Bluechip Fund", "119551")
        db.ledger.addInvestment(po, sc, LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0)
        db.database.execSQL("UPDATE schemes SET sc_nav_date = ?", arrayOf(getLastWorkingDay().formatIsoDate()))
    }

    private fun settings(la: Boolean, dailyNotification: Boolean) {
        PrefsStore(context).setLaEnabled(la)
        getDefaultPreferences(context).edit { putBoolean("pref_daily_notification", dailyNotification) }
    }

    private fun runWorker() {
        workManager.runToEnd(OneTimeWorkRequest.from(BackgroundUpdateWorker::class.java))
    }

    @Test
    fun postsTheDailyNotificationOnceADay() {
        settings(la = false, dailyNotification = true)
        runWorker()
        val notification = notifications.single()
        assertEquals("PORTFOLIO_STATUS", notification.channelId)
        assertEquals("Portfolio updated for ${getLastWorkingDay().formatDashDate()}.",
            notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Check portfolio status.", notification.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(notification.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component?.className)
        assertTrue(BackgroundUpdateWorker.isWorkScheduled(context))

        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runWorker()
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun postsNothingWhenTheSettingIsOff() {
        settings(la = false, dailyNotification = false)
        runWorker()
        assertTrue(notifications.isEmpty())
    }

    private fun boot() {
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The manifest's BootReceiver schedules the worker, which limited access keeps off. */
    @Test
    fun bootSchedulesTheWorkerOnlyWithoutLimitedAccess() {
        settings(la = true, dailyNotification = true)
        boot()
        assertFalse(BackgroundUpdateWorker.isWorkScheduled(context))

        settings(la = false, dailyNotification = true)
        boot()
        assertTrue(BackgroundUpdateWorker.isWorkScheduled(context))
    }
}
