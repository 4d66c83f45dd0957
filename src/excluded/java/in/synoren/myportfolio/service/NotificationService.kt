/*
 * Refreshes portfolio data in the background, then posts either a summary or an error
 * notification, and arms a daily alarm that starts this service again. Each start sets all three
 * task bits in pendingTasks, takes a wake lock and, on Android O and later, goes foreground with a
 * progress notification. A coroutine runs the staleness check and then the data refresh, clearing
 * each pending bit and, on success, the matching errorFlags bit. When only the notify bit remains,
 * onUpdateComplete posts the result, re-arms the alarm on success, releases the wake lock and
 * stops the service.
 */
package `in`.synoren.myportfolio.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.IBinder
import android.os.PowerManager
import android.view.View
import android.widget.RemoteViews
import androidx.annotation.RequiresApi
import com.google.android.gms.tasks.Tasks
import `in`.synoren.myportfolio.R
import `in`.synoren.myportfolio.ui.MainActivity
import core.AppExecutors
import core.Logger
import core.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Random
import db.DatabaseHelper
import settings.notificationsEnabled
import settings.prefs
import settings.selectedPortfolioId
import util.DateUtils
import util.Formatters
import kotlin.math.abs

/**
 * The notification service runs in the background in response to various intents, like - [ACTION_NOTIFY].
 * It is also responsible for scheduling the summary notification - which is posted daily.
 */
class NotificationService : Service() {
    /**
     * Created in onCreate, so it must not be touched before that callback; it is acquired once per
     * run and released on both the error path and the success path of onUpdateComplete.
     */
    private lateinit var wakeLock: PowerManager.WakeLock

    /**
     * Dispatchers.Main.immediate keeps the coroutine on the main thread, the same thread as
     * onStartCommand, so pendingTasks and errorFlags are read and written from one thread; the
     * SupervisorJob stops one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Bit set of tasks still running in the current run; zero means the service is idle and may
     * accept a new start.
     */
    private var pendingTasks: Int = 0
    /**
     * Both update bits start set as failures, and a bit is cleared only when its task returns
     * true, so a task that returns false leaves its bit in place.
     */
    private var errorFlags = TASK_STALENESS or TASK_REFRESH

    private fun onUpdateComplete() {
        // if other tasks are in process, return and wait for them to complete
        if (pendingTasks != TASK_NOTIFY) return

        // check for update failures
        if (errorFlags != TASK_NONE) {
            // For example, if only the refresh returned false, errorFlags is 2 (TASK_REFRESH) and
            // that number is logged.
            Logger.df(LOG_TAG, "Update completed with error. %d", errorFlags)
            postErrorNotification(this)
            pendingTasks = TASK_NONE
            if (VERSION.SDK_INT >= VERSION_CODES.O)
                // Passing true also removes the progress notification posted by startForeground.
                stopForeground(true)
            if (wakeLock.isHeld) wakeLock.release()
            stopSelf()
            return
        }

        Logger.d(LOG_TAG, "Update completed with success. Preparing to show notification.")
        // The summary is posted through the main executor, and the complete listener fires on
        // success or failure, so the cleanup below runs even if building the summary throws.
        Tasks.call(AppExecutors.main()) { postSummaryNotification(this) }
          .addOnCompleteListener {
              pendingTasks = TASK_NONE
              // Only a successful run re-arms the daily alarm; the error path relies on the tap
              // intent of the error notification instead.
              scheduleNotification(this)

              if (VERSION.SDK_INT >= VERSION_CODES.O)
                  stopForeground(true)

              if (wakeLock.isHeld) wakeLock.release()
              stopSelf()
          }
    }

    override fun onCreate() {
        super.onCreate()
        wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK, "myportfolio:ns"
        )
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // While a run is in progress, any further start returns at once without starting new work.
        if (pendingTasks != TASK_NONE) return START_REDELIVER_INTENT
        // Sets all three bits, 1 | 2 | 4 = 7.
        pendingTasks = TASK_MASK

        // The timeout of 300000 ms (five minutes) lets the system drop the lock even if
        // onUpdateComplete never releases it.
        wakeLock.acquire(WAKE_LOCK_TIMEOUT)

        // On O and later the alarm starts this service through getForegroundService, so
        // startForeground must be called promptly after the start.
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            createChannel(this)

            @Suppress("DEPRECATION")
            val builder = Notification.Builder(this, CHANNEL_SUMMARY)
              .setSmallIcon(R.drawable.ic_mp_white)
              .setContentTitle(getString(R.string.app_name))
              .setProgress(0, 0, true)
              .setColor(getColor(R.color.mpColorPrimary))
            startForeground(NOTIFICATION_TASK_PROGRESS_ID, builder.build())
        }

        // The refresh runs only after the staleness check has finished, because both calls run one
        // after the other inside a single coroutine.
        scope.launch {
            // check if stale and update if needed
            if (Updater.checkStaleness(this@NotificationService))
                errorFlags = errorFlags and TASK_STALENESS.inv()
            // The pending bit is cleared whether or not the check succeeded, so onUpdateComplete
            // is still reached after a failure.
            pendingTasks = pendingTasks and TASK_STALENESS.inv()

            // refresh price data
            if (Updater.refreshData(this@NotificationService))
                errorFlags = errorFlags and TASK_REFRESH.inv()
            pendingTasks = pendingTasks and TASK_REFRESH.inv()

            onUpdateComplete()
        }

        return START_REDELIVER_INTENT
    }

    /**
     * Binding is not supported; the service is used only through start commands.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {
        private const val LOG_TAG = "se.NoSe"
        private const val ACTION_NOTIFY = "in.synoren.myportfolio.action.notify"
        private const val CHANNEL_SUMMARY = "PORTFOLIO_SUMMARY"
        private const val NOTIFICATION_TASK_PROGRESS_ID = 1001
        private const val NOTIFICATION_ERROR_ID = 1002
        private const val NOTIFICATION_SUMMARY_ID = 1002
        /**
         * Wake-lock timeout in milliseconds, equal to five minutes.
         */
        private const val WAKE_LOCK_TIMEOUT = 300000L
        /**
         * Hour of day, in 24-hour time, at which the alarm window opens.
         */
        private const val NOTIFICATION_HOUR = 9

        // bit flags tracking the update tasks
        private const val TASK_NONE = 0
        private const val TASK_STALENESS = 1
        private const val TASK_REFRESH = 2
        private const val TASK_NOTIFY = 4
        /**
         * Equals 7 and marks every task as pending at the start of a run.
         */
        private const val TASK_MASK = TASK_STALENESS or TASK_REFRESH or TASK_NOTIFY

        /**
         * Tapping this notification starts the service with an intent that carries no action;
         * onStartCommand never reads the intent, so the tap runs a full update again.
         */
        private fun postErrorNotification(context: Context) {
            val nm =
              context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
            var builder: Notification.Builder = Notification.Builder(context)
              .setSmallIcon(R.drawable.ic_mp_white)
              .setColor(context.resources.getColor(R.color.mpColorPrimary))
              .setContentTitle("Couldn't update values")
              .setContentText("Tap to try again")
              .setAutoCancel(true)
              .setShowWhen(false)
              .setContentIntent(
                PendingIntent.getService(context, 0, Intent(context, NotificationService::class.java), 0))

            // On O and later the notification must name an existing channel; older versions use a
            // priority instead.
            if (VERSION.SDK_INT >= VERSION_CODES.O) {
                createChannel(context)
                @Suppress("DEPRECATION")
                builder = builder.setChannelId(CHANNEL_SUMMARY)
            } else {
                @Suppress("DEPRECATION")
                builder.setPriority(Notification.PRIORITY_DEFAULT)
            }
            nm.notify(NOTIFICATION_ERROR_ID, builder.build())
        }

        /** Post a notification that contains a summary of transactions+trends - with an app icon. */
        private fun postSummaryNotification(context: Context) {
            // Before O a plain text notification is built; from O onward a custom RemoteViews
            // layout is used.
            if (VERSION.SDK_INT < VERSION_CODES.O)
                postLegacySummary(context)
            else
                postRemoteViewsSummary(context)
        }

        private fun postLegacySummary(context: Context) {
            val currencyFmt = Formatters.currency(true, 0)
            val intFmt = NumberFormat.getNumberInstance()
            intFmt.maximumFractionDigits = 0

            val portfolio = DatabaseHelper.getInstance(context).portfolioDao()
              .latestId(selectedPortfolioId(prefs(context)))
            // getColumnIndexOrThrow throws if a named column is absent from the cursor.
            val (trVx, trVpx, gainTrx) = DatabaseHelper.getInstance(context).summaryDao()
              .summaryRow(portfolio)
              .use { c ->
                  c.moveToFirst()
                  Triple(
                    c.getDouble(c.getColumnIndexOrThrow("tr_v_latest_value")),
                    c.getDouble(c.getColumnIndexOrThrow("tr_v_prev_value")),
                    c.getDouble(c.getColumnIndexOrThrow("tr_v_net_gain")))
              }
            val (stVx, stVpx, gainStx) = DatabaseHelper.getInstance(context).trendDao()
              .trendRow(portfolio)
              .use { c ->
                  c.moveToFirst()
                  Triple(
                    c.getDouble(c.getColumnIndexOrThrow("ts_v_latest_value")),
                    c.getDouble(c.getColumnIndexOrThrow("ts_v_prev_value")),
                    c.getDouble(c.getColumnIndexOrThrow("ts_v_net_gain")))
              }

            // Example: transaction values 1000 now and 900 before, trend values 500 and 500, give
            // vx 1500, vpx 1400 and changex 100, shown as "▲100".
            val vx = trVx + stVx
            val vpx = trVpx + stVpx

            val gainx = gainTrx + gainStx
            val changex = vx - vpx
            val icon = when {
                // With no change there is no arrow, so the content info shows only "0".
                changex == 0.0 -> ""
                changex > 0.0 -> "▲"
                else -> "▼"
            }

            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
            @Suppress("DEPRECATION")
            val builder = Notification.Builder(context)
              .setPriority(Notification.PRIORITY_DEFAULT)
              .setSmallIcon(R.drawable.ic_mp_white)
              .setColor(context.resources.getColor(R.color.mpColorPrimary))
              .setContentTitle(String.format(context.getString(R.string.net_worth_value), currencyFmt.format(vx)))
              .setContentText(String.format(context.getString(R.string.overall_gain_value), currencyFmt.format(gainx)))
              .setContentInfo(icon + intFmt.format(abs(changex)))
              .setAutoCancel(true)
              .setShowWhen(false)
              .setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), 0))

            nm.notify(NOTIFICATION_SUMMARY_ID, builder.build())
        }

        @RequiresApi(VERSION_CODES.O)
        private fun postRemoteViewsSummary(context: Context) {
            val currencyFmt = Formatters.currency(true, 0)
            val intFmt = NumberFormat.getNumberInstance()
            intFmt.maximumFractionDigits = 0

            // Each section of this layout is made visible below only when its latest value is
            // positive.
            val remoteViews = RemoteViews(context.packageName, R.layout.notification)

            val portfolio = DatabaseHelper.getInstance(context).portfolioDao()
              .latestId(selectedPortfolioId(prefs(context)))

            DatabaseHelper.getInstance(context).summaryDao().summaryRow(portfolio).use { c ->
                c.moveToFirst()
                val vx = c.getDouble(c.getColumnIndexOrThrow("tr_v_latest_value"))
                val changex = vx - c.getDouble(c.getColumnIndexOrThrow("tr_v_prev_value"))

                // A zero or negative total leaves this section untouched, and a change of exactly
                // zero sets no change text.
                if (vx > 0.0) {
                    remoteViews.setViewVisibility(R.id.llMfSummary, View.VISIBLE)
                    remoteViews.setCharSequence(R.id.tvMfValue, "setText", currencyFmt.format(vx))
                    if (changex > 0.0) {
                        remoteViews.setCharSequence(
                          R.id.tvMfValueChange,
                          "setText",
                          " ▲ ${intFmt.format(changex)}")
                        remoteViews.setTextColor(R.id.tvMfValueChange, context.resources.getColor(R.color.mpColorNotificationUp))
                    } else if (changex < 0.0) {
                        remoteViews.setCharSequence(
                          R.id.tvMfValueChange,
                          "setText",
                          " ▼ ${intFmt.format(abs(changex))}")
                        remoteViews.setTextColor(R.id.tvMfValueChange, context.resources.getColor(R.color.mpColorNotificationDown))
                    }
                }
            }
            // Same steps as the summary block above, applied to the trend row and the St views.
            DatabaseHelper.getInstance(context).trendDao().trendRow(portfolio).use { c ->
                c.moveToFirst()
                val vx = c.getDouble(c.getColumnIndexOrThrow("ts_v_latest_value"))
                val changex = vx - c.getDouble(c.getColumnIndexOrThrow("ts_v_prev_value"))

                if (vx > 0.0) {
                    remoteViews.setViewVisibility(R.id.llStSummary, View.VISIBLE)
                    remoteViews.setCharSequence(R.id.tvStValue, "setText", currencyFmt.format(vx))
                    if (changex > 0.0) {
                        remoteViews.setCharSequence(
                          R.id.tvStValueChange,
                          "setText",
                          " ▲ ${intFmt.format(changex)}")
                        remoteViews.setTextColor(R.id.tvStValueChange, context.resources.getColor(R.color.mpColorNotificationUp))
                    } else if (changex < 0.0) {
                        remoteViews.setCharSequence(
                          R.id.tvStValueChange,
                          "setText",
                          " ▼ ${intFmt.format(abs(changex))}")
                        remoteViews.setTextColor(R.id.tvStValueChange, context.resources.getColor(R.color.mpColorNotificationDown))
                    }
                }
            }

            @Suppress("DEPRECATION")
            val nm =
              context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
            // The channel must exist before notify is called on O and later; createChannel returns
            // early if it is already there.
            createChannel(context)

            @Suppress("DEPRECATION")
            val builder = Notification.Builder(context)
              .setChannelId(CHANNEL_SUMMARY)
              .setSmallIcon(R.drawable.ic_mp_white)
              .setColor(context.resources.getColor(R.color.mpColorPrimary))
              .setStyle(Notification.DecoratedCustomViewStyle())
              .setCustomContentView(remoteViews)
              .setAutoCancel(true)
              .setShowWhen(false)
              .setContentIntent(
                PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), 0)
              )

            nm.notify(NOTIFICATION_SUMMARY_ID, builder.build())
        }

        fun scheduleNotification(context: Context) {
            val alarmManager =
              context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return

            // Both branches build a PendingIntent with request code 0 and the same intent, so the
            // cancel call below matches the alarm set earlier.
            val pi = if (VERSION.SDK_INT >= VERSION_CODES.O)
                PendingIntent.getForegroundService(
                  context, 0,
                  createNotifyIntent(context),
                  0)
            else
                PendingIntent.getService(
                  context, 0,
                  createNotifyIntent(context),
                  0)

            if (notificationsEnabled(prefs(context))) {
                val now = DateUtils.now()
                // spread the daily alarm randomly over a few minutes
                val windowStart = now.withTime(NOTIFICATION_HOUR, 5, 0, 0)
                // Example: at 08:00 the window opens at 09:05, and a random offset of 7 gives
                // 09:12 today; at 10:00 the same offset gives 09:12 tomorrow. nextInt(20) returns
                // 0 to 19.
                var at = windowStart.plusMinutes(Random().nextInt(20))
                // If today's window has begun, the first trigger moves to tomorrow, because a past
                // trigger time would fire at once and a later minute today would fire twice.
                if (now.isAfter(windowStart)) at = at.plusDays(1)
                // RTC does not wake a sleeping device, and an inexact repeat lets the system shift
                // or batch the daily trigger.
                alarmManager.setInexactRepeating(
                  AlarmManager.RTC,
                  at.millis,
                  AlarmManager.INTERVAL_DAY,
                  pi)
                Logger.df(LOG_TAG, "Scheduled notification for %s", at)
            } else {
                alarmManager.cancel(pi)
            }
        }

        /**
         * The action makes the intent match the one used in scheduleNotification, although
         * onStartCommand does not branch on it.
         */
        fun createNotifyIntent(context: Context): Intent = Intent(
          context,
          NotificationService::class.java).setAction(ACTION_NOTIFY)

        @RequiresApi(VERSION_CODES.O)
        private fun createChannel(context: Context) {
            val nm =
              context.getSystemService(NotificationManager::class.java) ?: return
            // The channel is created only once; later calls return here and leave the existing
            // channel unchanged.
            if (nm.getNotificationChannel(CHANNEL_SUMMARY) != null) return

            nm.createNotificationChannel(
              NotificationChannel(
                CHANNEL_SUMMARY,
                context.getString(R.string.channel_portfolio_summary),
                NotificationManager.IMPORTANCE_DEFAULT))
        }
    }
}
