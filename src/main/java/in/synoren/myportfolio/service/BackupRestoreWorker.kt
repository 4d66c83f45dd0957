/*
 * Runs a mutual-fund CAS import as background WorkManager work and reports the result to the user.
 * enqueueImport packs the document URI, password, profile id and a notification flag into input
 * Data and enqueues one unique request, and doWork reads that Data back to choose what to run.
 * importCas copies the document into a cache file, uploads it as a multipart form, imports the
 * parsed Backup into the database and returns a status string in the output Data. doWork then
 * shows that status as a system notification or sends it as a local broadcast, matching the choice
 * made when the work was enqueued, while getForegroundInfo supplies an indeterminate progress
 * notification if the work runs in the foreground.
 */
package `in`.synoren.myportfolio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.format.getClient
import app.format.postJson
import app.license.CrashLogger
import app.license.LocalBroadcasts
import app.portfolio.getDatabase
import app.resources.Colors
import app.resources.Drawables
import app.resources.Strings
import `in`.synoren.myportfolio.backup.v2.Backup
import `in`.synoren.myportfolio.ui.MainActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.buffer
import okio.sink
import app.format.openForReading

class BackupRestoreWorker(appContext: Context, params: WorkerParameters)
    : CoroutineWorker(appContext, params) {

    /**
     * Stored by name under WORK_TYPE_KEY and turned back into a constant with valueOf, so renaming
     * a constant changes which queued work can still be decoded.
     */
    enum class WorkType {
        ImportMutualFundCas
    }

    companion object {
        /**
         * Serves as the notification channel id, the tag that hasNoActiveWork queries and the
         * unique work name, so all three stay tied together.
         */
        private const val CHANNEL_ID = "Backup/Restore"

        private const val WORK_TYPE_KEY = "WORK"

        private const val PDF_URI_KEY = "URI"
        private const val PDF_PASSWORD_KEY = "PASSWORD"
        private const val PROFILE_UUID = "PROFILE_UUID"

        private const val SHOW_NOTIFICATION_KEY = "SHOW_NOTIFICATION"

        /**
         * Output Data key for the user-facing message that doWork turns into a notification or
         * broadcast.
         */
        private const val STATUS_KEY = "STATUS"

        /**
         * Returns true when no work with this tag is enqueued, running or blocked, which means a
         * new import would not be swallowed by the KEEP policy in enqueueImport.
         */
        fun hasNoActiveWork(context: Context): Boolean {
            val workQuery = WorkQuery.Builder.fromTags(listOf(CHANNEL_ID))
                .addStates(listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED))
                .build()
            // get() waits on the returned future, so this call blocks the calling thread until
            // WorkManager answers.
            val workInfos = WorkManager.getInstance(context).getWorkInfos(workQuery).get()
            return workInfos == null || workInfos.isEmpty()
        }

        fun enqueueImport(context: Context, uri: Uri, password: String, profileUuid: String, showNotification: Boolean) {
            val inputData = Data.Builder()
                .putString(WORK_TYPE_KEY, WorkType.ImportMutualFundCas.name)
                .putString(PDF_URI_KEY, uri.toString())
                .putString(PDF_PASSWORD_KEY, password)
                .putString(PROFILE_UUID, profileUuid)
                .putBoolean(SHOW_NOTIFICATION_KEY, showNotification)
                .build()
            // The request is expedited while quota allows and runs as ordinary work once quota is
            // exhausted. The tag lets hasNoActiveWork find it.
            val request = OneTimeWorkRequest.Builder(BackupRestoreWorker::class.java)
                .setInputData(inputData)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag(CHANNEL_ID)
                .build()

            val workManager = WorkManager.getInstance(context)
            // With KEEP, a second call while an import is still pending or running is ignored, but
            // the toast or broadcast below is still sent.
            workManager.enqueueUniqueWork(CHANNEL_ID, ExistingWorkPolicy.KEEP, request)

            val message = context.getString(Strings.importStarted)
            // The same flag chooses the channel here and for the final status in doWork: a toast
            // when notifications are wanted, otherwise an in-app broadcast.
            if (showNotification)
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            else
                LocalBroadcasts.sendMessage(context, message)
        }
    }

    /**
     * Creates the channel only when it is missing, so calling this before each notification costs
     * little. Without a NotificationManager it does nothing.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val notificationManager = applicationContext.getSystemService(NotificationManager::class.java)
            ?: return
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            val name = applicationContext.getString(Strings.backupRestoreChannelName)
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns failure for a missing URI or profile, an unreadable document or an unparsed
     * response, and success otherwise. Each of these results carries a STATUS_KEY message for
     * doWork to show.
     */
    private fun importCas(): ListenableWorker.Result {
        val context = applicationContext
        val uri = inputData.getString(PDF_URI_KEY)?.let { Uri.parse(it) }
            ?: return ListenableWorker.Result.failure(workDataOf(STATUS_KEY to context.getString(Strings.invalidFile)))
        val password = inputData.getString(PDF_PASSWORD_KEY) ?: ""
        val profileUuid = inputData.getString(PROFILE_UUID)
            ?: return ListenableWorker.Result.failure(workDataOf(STATUS_KEY to context.getString(Strings.missingProfile)))

        // Copy the selected PDF into the cache so that it can be uploaded
        val tempFile = File.createTempFile("import", ".pdf", context.cacheDir)
        // If the copy fails, the partly written cache file is deleted before failure is returned.
        try {
            uri.openForReading(context).use { bufferedSource ->
                tempFile.sink().buffer().use { bufferedSink ->
                    bufferedSink.writeAll(bufferedSource)
                }
            }
        } catch (e: Exception) {
            CrashLogger.logError("BRW", e)
            tempFile.delete()
            return ListenableWorker.Result.failure(workDataOf(STATUS_KEY to context.getString(Strings.importFailed)))
        }
        // The form carries the PDF under "cas" with the temp file's name, plus "password" and
        // "profile_uuid".
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("cas", tempFile.name,
                tempFile.asRequestBody("application/pdf".toMediaType())
            )
            .addFormDataPart("password", password)
            .addFormDataPart("profile_uuid", profileUuid)
            .build()
        // A null result means the response could not be turned into a Backup. The finally block
        // deletes the temp file on every path, including that early return and any exception from
        // postJson, which is not caught here.
        val backup = try {
            postJson(getClient(context),
                "https://service.example/api/mutual_funds/parse_cas_v1.php",
                body,
                Backup::class.java
            ) ?: return ListenableWorker.Result.failure(workDataOf(STATUS_KEY to context.getString(Strings.casParseFailed)))
        } finally {
            tempFile.delete()
        }

        val database = context.getDatabase()
        // This runs on the IO dispatcher because doWork calls importCas inside
        // withContext(Dispatchers.IO).
        database.importBackup(backup)
        val message = context.getString(Strings.importSuccessful)
        return ListenableWorker.Result.success(workDataOf(STATUS_KEY to message))
    }

    override suspend fun doWork(): ListenableWorker.Result {
        // All blocking file, network and database work happens on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // The enum name stored by enqueueImport selects the branch; with a single constant the
            // when is exhaustive.
            val workType = WorkType.valueOf(inputData.getString(WORK_TYPE_KEY) ?: "")
            when (workType) {
                WorkType.ImportMutualFundCas -> {
                    val status = importCas()
                    // When the flag is missing, the status is sent as a broadcast.
                    val showNotification = inputData.getBoolean(SHOW_NOTIFICATION_KEY, false)
                    val message = status.outputData.getString(STATUS_KEY)
                    if (message != null) {
                        val title = applicationContext.getString(Strings.importMutualFundCas)
                        if (showNotification)
                            // Id 10003 differs from the 10002 used by the progress notification,
                            // so the result gets its own slot.
                            showNotification(10003, title, message)
                        else
                            LocalBroadcasts.sendMessage(applicationContext, message)
                    }
                    // The Result is returned unchanged, so WorkManager records success or failure
                    // together with the status text.
                    status
                }
            }
        }
    }

    /**
     * Called by WorkManager when the work has to run as a foreground service. It shows an
     * indeterminate progress notification under id 10002.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val workType = WorkType.valueOf(inputData.getString(WORK_TYPE_KEY) ?: "")
        return when (workType) {
            WorkType.ImportMutualFundCas -> {
                val title = applicationContext.getString(Strings.importMutualFundCas)
                ForegroundInfo(10002, buildProgressNotification(title))
            }
        }
    }

    /**
     * Tapping the notification opens MainActivity. FLAG_IMMUTABLE prevents the receiver from
     * changing the pending intent.
     */
    private fun showNotification(notificationId: Int, title: String, message: String) {
        val context = applicationContext
        val intent = Intent(context, MainActivity::class.java)
        // From API 26 a notification must name an existing channel, so the channel is created
        // first. Older releases use a priority and the color lookup without a theme instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
            val notificationManager =
                context.getSystemService(NotificationManager::class.java) ?: return
            val notification = Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(Drawables.notificationIcon)
                .setColor(context.resources.getColor(Colors.notificationColor, null))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE))
                .build()
            notificationManager.notify(notificationId, notification)
        }
        else {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
            val notification = Notification.Builder(context)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setSmallIcon(Drawables.notificationIcon)
                .setColor(context.resources.getColor(Colors.notificationColor))
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE))
                .build()
            notificationManager.notify(notificationId, notification)
        }
    }

    private fun buildProgressNotification(title: String): Notification {
        val notification =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel()
                // setProgress(0, 0, true) draws an indeterminate bar, because the import never
                // reports measured progress.
                Notification.Builder(applicationContext, CHANNEL_ID)
                    .setSmallIcon(Drawables.notificationIcon)
                    .setColor(applicationContext.resources.getColor(Colors.notificationColor, null))
                    .setContentTitle(title)
                    .setContentText(applicationContext.getString(Strings.inProgress))
                    .setProgress(0, 0, true)
                    .build()
            }
            else {
                Notification.Builder(applicationContext)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setSmallIcon(Drawables.notificationIcon)
                    .setColor(applicationContext.resources.getColor(Colors.notificationColor))
                    .setContentTitle(title)
                    .setContentText(applicationContext.getString(Strings.inProgress))
                    .setProgress(0, 0, true)
                    .build()
            }
        return notification
    }
}
