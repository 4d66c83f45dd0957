/*
 * Runs a list sync once a day in the background through WorkManager. Each run calls
 * BackgroundTasks.syncLists and turns its boolean into the work result. enqueue registers the
 * periodic request under one unique name, so calling it again changes that request rather than
 * adding another.
 */
package `in`.synoren.myportfolio.service

import android.content.Context
import android.os.Build

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import app.license.BackgroundTasks

import java.util.concurrent.TimeUnit

class BackgroundListsUpdateWorker(
    context: Context,
    params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        // A false result from syncLists ends this run as failure. The 24-hour schedule still
        // decides the next run.
        val success = BackgroundTasks.syncLists(applicationContext)
        val result = if (success)
            ListenableWorker.Result.success()
        else
            ListenableWorker.Result.failure()
        return result
    }

    companion object {

        fun enqueue(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)

            // The device-idle constraint is only added on API 23 and above, so on older devices a
            // run waits only for a network and a battery that is not low.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                constraints.setRequiresDeviceIdle(true)
            }

            val request =
                PeriodicWorkRequest
                    .Builder(BackgroundListsUpdateWorker::class.java, 24, TimeUnit.HOURS)
                    .setConstraints(constraints.build())
                    .build()

            // UPDATE keeps a single job under BLUW_V1 and replaces its spec in place when one
            // already exists.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("BLUW_V1", ExistingPeriodicWorkPolicy.UPDATE, request)
        }
    }
}
