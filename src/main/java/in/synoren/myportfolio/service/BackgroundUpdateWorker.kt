/*
 * Keeps portfolio prices fresh through one periodic WorkManager job and posts at most one status
 * notification per working day. schedule enqueues the job under a unique name and stores its
 * period in minutes as input data. doWork uses widgets, the notification preference and the clock
 * to choose the period. It checks the database for stale mutual funds, stocks and SGBs, syncs and
 * updates prices when any are found, then checks again to decide on the notification. Finally it
 * reschedules only if the chosen period differs from the one it started with.
 */
package `in`.synoren.myportfolio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import app.format.formatDashDate
import app.format.getDefaultPreferences
import app.format.getLastWorkingDay
import app.format.isDailyNotificationEnabled
import app.format.isNonWorkingDay
import app.format.isOnOrAfter
import app.format.istZone
import app.format.laEnabled
import app.format.now
import app.format.portfolioStatusNotificationDate
import app.format.today

import app.license.BackgroundTasks
import app.license.PrefsStore

import app.portfolio.getDatabase

import app.portfolio.glance.PortfolioStatusWidget
import app.portfolio.glance.StockPortfolioStatusWidget

import app.resources.Colors
import app.resources.Drawables
import app.resources.Strings

import app.stocks2.StocksLatestPrices

import `in`.synoren.myportfolio.ui.MainActivity

import java.util.concurrent.TimeUnit

import org.joda.time.DateTime
import org.joda.time.LocalTime

class BackgroundUpdateWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Set when the worker is constructed, so one run uses the same day throughout. It is the last
     * working day, not necessarily the calendar date, and it is the date stored after a
     * notification.
     */
    private val today = getLastWorkingDay()
    /**
     * The market window runs from 9:00 to 18:30. hasPendingSince, hasPendingAtEndTime and the
     * period choice in doWork all measure against these two times.
     */
    private val startTime = LocalTime(9, 0)
    private val endTime = LocalTime(18, 30)

    /**
     * Creates the PORTFOLIO_STATUS channel with default importance the first time. Later calls
     * find it and do nothing, and a missing NotificationManager skips the step. Only the API 26+
     * path calls this.
     */
    private fun ensureNotificationChannel(context: Context) {
        val notificationManager =
            context.getSystemService(NotificationManager::class.java)
        if (notificationManager == null) {
            return
        }
        val channelId = "PORTFOLIO_STATUS"
        if (notificationManager.getNotificationChannel(channelId) == null) {
            val name: CharSequence = context.getString(Strings.portfolioStatusChannel)
            val channel = NotificationChannel(
                channelId,
                name,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * This gates the daily notification. It is true when any mutual fund, stock or SGB is held.
     */
    private val hasPendingWork: Boolean
        get() = hasPendingAlerts() || hasPendingReminders() || hasPendingOrders()

    /**
     * hasPendingAlerts, hasPendingOrders and hasPendingReminders each only test whether their
     * query returns anything, for mutual funds, SGBs and stocks respectively.
     */
    private fun hasPendingAlerts(): Boolean {
        val db = applicationContext.getDatabase()
        val sips =
            db.mutualFunds.getSchemeCodesWithHoldings(null, null)
        val has = sips.isNotEmpty()
        return has
    }

    private fun hasPendingOrders(): Boolean {
        val db = applicationContext.getDatabase()
        val pendingOrders =
            db.sgb.getAllSymbols()
        val has = pendingOrders.isNotEmpty()
        return has
    }

    private fun hasPendingReminders(): Boolean {
        val db = applicationContext.getDatabase()
        val reminders =
            db.stocks.getStocksToUpdate()
        val has = reminders.isNotEmpty()
        return has
    }

    /**
     * Runs the same mutual fund query as hasPendingAlerts but with today as the second argument. A
     * non-empty result makes doWork sync and update prices, and it blocks the notification.
     */
    private fun hasPendingPriceAlerts(): Boolean {
        val db = applicationContext.getDatabase()
        val sips =
            db.mutualFunds.getSchemeCodesWithHoldings(null, today)
        val has = sips.isNotEmpty()
        return has
    }

    private fun hasPendingAtEndTime(): Boolean {
        val db = applicationContext.getDatabase()
        // For example, this is today at 18:30 IST. An SGB whose price was last updated up to then
        // still counts as pending.
        val dateTime = today.toDateTime(endTime, istZone)
        // A symbol with no recorded update time also counts, because its null result is not true.
        val dates =
            db.sgb.getAllSymbols().filter { db.sgb.getSgbUpdateTime(it)?.isAfter(dateTime) != true }
        val pending = dates.isNotEmpty()
        return pending
    }

    /**
     * Picks a cutoff and reports whether any stock needs updating against it. With the default
     * ignoreTime, the cutoff is today at 18:30 IST. With ignoreTime false, a run at 08:00 still
     * uses 18:30 today, a run at 11:00 uses 11:00 minus the price refresh interval, and a run at
     * 17:00 uses 16:00.
     */
    private fun hasPendingSince(ignoreTime: Boolean = true): Boolean {
        val now = now()
        val before9 = ignoreTime ||
                now.isBefore(now.withTime(startTime))
        val dateTime: DateTime
        dateTime = if (before9) {
            // Before start, or time ignored: check from the end of today.
            today.toDateTime(endTime, istZone)
        } else {
            // Will set to 16:00 if after 16:00
            val afterWindow = now.isAfter(now.withTime(LocalTime(16, 0)))
            if (afterWindow) now.withTime(LocalTime(16, 0))
            else now.minus(StocksLatestPrices.getRefreshInterval())
        }
        val db = applicationContext.getDatabase()
        val stocks =
            db.stocks.getStocksToUpdate(dateTime)
        return stocks.isNotEmpty()
    }

    /**
     * Branches at API 26, where notification channels begin. Both paths post id 10001, so a new
     * notification replaces an earlier one that is still showing.
     */
    private fun showNotification(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            showLegacyNotification(context)
        } else {
            showChannelNotification(context)
        }
    }

    private fun showLegacyNotification(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        if (notificationManager == null) {
            return
        }

        // Tapping the notification opens MainActivity, and setAutoCancel then removes it.
        val resultIntent = Intent(context, MainActivity::class.java)
        val pending = PendingIntent.getActivity(
            context, 0,
            resultIntent, PendingIntent.FLAG_IMMUTABLE
        )
        val color = context.resources.getColor(Colors.notificationColor)
        val title = "Portfolio updated for " + today.formatDashDate() + "."
        val message = "Check portfolio status."
        val notification: Notification = Notification.Builder(context)
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setSmallIcon(Drawables.notificationIcon)
            .setColor(color)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setContentIntent(pending)
            .build()

        notificationManager.notify(10001, notification)
    }

    private fun showChannelNotification(context: Context) {
        val notificationManager =
            context.getSystemService(NotificationManager::class.java)
        if (notificationManager == null) {
            return
        }
        // The channel has to exist before a notification is posted to it, or API 26+ does not show
        // the notification.
        ensureNotificationChannel(context)
        val resultIntent = Intent(context, MainActivity::class.java)
        val pending = PendingIntent.getActivity(
            context, 0,
            resultIntent, PendingIntent.FLAG_IMMUTABLE
        )
        val color = context.resources.getColor(Colors.notificationColor, null)
        val channelId = "PORTFOLIO_STATUS"
        val title = "Portfolio updated for " + today.formatDashDate() + "."
        val message = "Check portfolio status."
        val notification: Notification =
            Notification.Builder(context, channelId)
                .setSmallIcon(Drawables.notificationIcon)
                .setColor(color)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(pending)
                .build()
        notificationManager.notify(10001, notification)
    }

    override suspend fun doWork(): ListenableWorker.Result {
        val securePrefs = PrefsStore(applicationContext)
        val laEnabled = securePrefs.laEnabled
        val widgetManager = GlanceAppWidgetManager(applicationContext)
        val mGlanceIds =
            widgetManager.getGlanceIds(PortfolioStatusWidget::class.java)
        // Widgets of either widget class count.
        val hasWidgets: Boolean = mGlanceIds.isNotEmpty() ||
                widgetManager.getGlanceIds(StockPortfolioStatusWidget::class.java)
                    .isNotEmpty()
        val prefs = getDefaultPreferences(applicationContext)
        val pushEnabled: Boolean = prefs.isDailyNotificationEnabled()
        // With laEnabled set and neither widgets nor daily notifications, the job cancels itself
        // and ends here.
        if (laEnabled && !hasWidgets && !pushEnabled) {
            WorkManager.getInstance(applicationContext)
                .cancelUniqueWork("BUW_V1")
            return ListenableWorker.Result.success()
        }
        // Check every hour outside market hours, on holidays or without widgets. Else every 15 min.
        val pushInterval: Boolean =
            !(hasWidgets
                    && !now().isBefore(today().toDateTime(startTime))
                    && !now().isAfter(today().toDateTime(endTime))
                    && !today().isNonWorkingDay())
        // True when held funds, stocks or SGBs are pending a price update.
        val updMfHist = hasPendingPriceAlerts()
                || hasPendingSince(pushInterval)
                || hasPendingAtEndTime()
        // fullSync follows pushInterval. A run outside the market window, on a non-working day or
        // without widgets does a full sync, and its hasPendingSince check uses the 18:30 cutoff
        // instead of the finer intraday one.
        if (updMfHist) {
            BackgroundTasks.syncLists(applicationContext)
            BackgroundTasks.updatePrices(
                applicationContext, fullSync = pushInterval
            )
        }
        // If daily notifications enabled and nothing is left to update, notify once a day.
        if (!hasPendingPriceAlerts()
            && !hasPendingSince()
            && !hasPendingAtEndTime()
            && hasPendingWork && pushEnabled
        ) {
            // The three stale checks run again after the update, with hasPendingSince using its
            // default 18:30 cutoff, so the notification only appears once nothing is left stale. A
            // stored date on or after today skips it, while a null date means it was never shown.
            // For example, if it was shown for Monday and Monday is checked again in the evening,
            // nothing is posted.
            val lastShown = PrefsStore(applicationContext).portfolioStatusNotificationDate
            if (lastShown == null || !(lastShown isOnOrAfter today)) {
                showNotification(applicationContext)
                // Stored right after posting, so a later run on the same working day sees it.
                PrefsStore(applicationContext).portfolioStatusNotificationDate = today
            }
        }

        // Set the interval after function complete.
        // Change interval only if new interval is different.
        val interval: Int
        // A true pushInterval selects the 60-minute period, whatever the name suggests.
        if (pushInterval) {
            interval = 60
        } else {
            interval = 15 // minutes
        }
        // PERIOD is read with a default of 0, so a run without it always reschedules. Otherwise
        // only a changed period calls schedule, which replaces the request, or cancels the job
        // when laEnabled is set.
        if (interval != inputData.getInt("PERIOD", 0)) schedule(
            applicationContext,
            interval
        )
        return ListenableWorker.Result.success()
    }

    companion object {
        /**
         * Looks only at the first WorkInfo under BUW_V1. Enqueued or running counts as scheduled,
         * while no work or any other state gives false. statuses.get() blocks the calling thread
         * until WorkManager answers.
         */
        fun isWorkScheduled(context: Context): Boolean {
            val instance = WorkManager.getInstance(context)
            val statuses = instance.getWorkInfosForUniqueWork("BUW_V1")
            var running = false
            val workInfoList: List<WorkInfo> =
                statuses.get()!!
            val workInfo = workInfoList.firstOrNull()
            val state = workInfo?.state
            if (state == WorkInfo.State.ENQUEUED ||
                state == WorkInfo.State.RUNNING
            ) running = true
            return running
        }

        /**
         * True only when the channel exists and its importance is set to none. A missing channel
         * or manager gives false.
         */
        fun isChannelBlocked(context: Context): Boolean {
            val nMgr =
                context.getSystemService(NotificationManager::class.java)
            if (nMgr != null) {
                val channel: NotificationChannel? = nMgr.getNotificationChannel("PORTFOLIO_STATUS")
                return channel != null &&
                        channel.importance == NotificationManager.IMPORTANCE_NONE
            }
            return false
        }

        /**
         * 15 minutes is WorkManager's minimum periodic interval, so the default is the shortest
         * period available.
         */
        fun schedule(context: Context, interval: Int = 15) {
            val secureDb = PrefsStore(context)
            val mLaEnabled = secureDb.laEnabled

            if (mLaEnabled) {
                // Do not start anything.
                // Ensure worker is disabled.
                WorkManager.getInstance(context)
                    .cancelUniqueWork("BUW_V1")
                return
            }
            // Each request waits 60 seconds before its first run and needs a network and a battery
            // that is not low. It carries its own period as PERIOD, so doWork can tell whether the
            // period changed.
            val request: PeriodicWorkRequest =
                PeriodicWorkRequest
                    .Builder(
                        BackgroundUpdateWorker::class.java, interval.toLong(), TimeUnit.MINUTES
                    )
                    .setInitialDelay(60, TimeUnit.SECONDS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).setRequiresBatteryNotLow(true).build())
                    .setInputData(Data.Builder().putInt("PERIOD", interval).build())
                    .build()
            // UPDATE keeps a single job under BUW_V1 and replaces its spec in place rather than
            // enqueueing a second one.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("BUW_V1", ExistingPeriodicWorkPolicy.UPDATE, request)
        }
    }
}
