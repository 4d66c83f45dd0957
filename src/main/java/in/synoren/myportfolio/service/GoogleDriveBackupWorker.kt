/*
 * Keeps a daily periodic backup to the Google Drive app-data folder scheduled or cancelled,
 * depending on whether isBackupDue finds a backup due for the stored last-backup time. schedule
 * cancels the unique work when no backup is due and otherwise enqueues it with KEEP. Each run
 * repeats the due check, signs in silently, builds a Drive client limited to the app-data scope,
 * hands it to DriveBackupHelper and then records the current time as the new backup time.
 */
package `in`.synoren.myportfolio.service

import android.os.Build
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.drive.backup.DriveBackupHelper
import app.drive.backup.GoogleSignInHelper
import app.format.getDefaultPreferences
import app.format.googleDriveBackupTime
import app.format.isBackupDue
import app.format.now
import app.license.CrashLogger
import app.license.PrefsStore
import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import app.format.driveTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.tasks.await

class GoogleDriveBackupWorker(context: Context, params: WorkerParameters)
    : CoroutineWorker(context, params) {

    companion object {
        fun schedule(context: Context) {
            val prefsStore = PrefsStore(context)
            val backupTime = prefsStore.googleDriveBackupTime
            val preferences = context.getDefaultPreferences()
            // When no backup is due, the periodic work is cancelled rather than left scheduled.
            if (!preferences.isBackupDue(backupTime)) {
                val workManager = WorkManager.getInstance(context)
                workManager.cancelUniqueWork("google_drive_backup")
                return
            }
            val constraintsBuilder = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
            // The device-idle constraint exists only from API 23, so older devices run the backup
            // whenever a network is connected.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                constraintsBuilder.setRequiresDeviceIdle(true)
            // Runs at most once a day, with the first run no sooner than 15 minutes after
            // enqueueing.
            val request =
                PeriodicWorkRequestBuilder<GoogleDriveBackupWorker>(1, TimeUnit.DAYS)
                    .setInitialDelay(15, TimeUnit.MINUTES)
                    .setConstraints(constraintsBuilder.build())
                    .build()

            val workManager = WorkManager.getInstance(context)
            // KEEP leaves an existing schedule and its timing untouched, so repeated calls do not
            // push the next run back.
            workManager.enqueueUniquePeriodicWork("google_drive_backup",
                ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }

    override suspend fun doWork(): Result {
        // Every failure is logged and answered with retry rather than failure, so WorkManager
        // tries the backup again.
        try {
            return backup()
        }
        catch (e: ApiException) {
            // A silent sign-in failure arrives here through await as an ApiException, and its
            // status code is added to the log message.
            CrashLogger.logError("GoDrBaWo", e, "Backup failed due to API exception (${e.statusCode})")
            return Result.retry()
        }
        catch (e: Exception) {
            CrashLogger.logError("GoDrBaWo", e, "Backup failed")
            return Result.retry()
        }
    }

    private suspend fun backup(): Result {
        val prefsStore = PrefsStore(applicationContext)
        val backupTime = prefsStore.googleDriveBackupTime
        val preferences = applicationContext.getDefaultPreferences()
        // Checked again at run time; when no backup is due, the run ends with success and does
        // nothing.
        if (!preferences.isBackupDue(backupTime)) {
            return Result.success()
        }
        val signIn = GoogleSignInHelper.getSignInClient(applicationContext).silentSignIn().await()
        val credential = GoogleAccountCredential.usingOAuth2(applicationContext,
            setOf(DriveScopes.DRIVE_APPDATA))
        // The silently signed-in account authorizes the Drive requests made through this
        // credential.
        credential.selectedAccount = signIn.account
        val driveService = Drive.Builder(driveTransport(), GsonFactory(), credential)
            .build()
        val backupHelper = DriveBackupHelper(driveService)
        backupHelper.backup(applicationContext)
        // The time is stored only after backup returns without throwing, so a failed run leaves
        // the backup still due for the retry.
        PrefsStore(applicationContext).googleDriveBackupTime = now()
        return Result.success()
    }
}
