package `in`.synoren.myportfolio.service

import Y2.F_2
import Y2.O_2
import Y2.d_2
import Y2.h_2
import Y2.w_2

import android.content.Context
import android.os.Build

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import app.license.BackgroundTasks

import java.util.concurrent.TimeUnit

class BackgroundListsUpdateWorker(
    context: Context,
    params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        // A false result from updateIndices ends this run as failure. The 24-hour schedule still
        // decides the next run.
        val success = BackgroundTasks.updateIndices(applicationContext)
        val result = if (success)
            ListenableWorker.Result.success()
        else
            ListenableWorker.Result.failure()
        return result
    }

    companion object {

        fun enqueue(context: Context) {
            val constraints = d_2.a_2()
                .b(w_2.CONNECTED)
                .c(true)

            // This extra constraint is added only on API 23 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                constraints.e(true)
            }

            val request =
                F_2
                    .a_2(BackgroundListsUpdateWorker::class.java, 24, TimeUnit.HOURS)
                    .i(constraints.a())
                    .b()

            // "BLUW_V1" is kept apart from "BUW_V1", so this daily list update is scheduled
            // independently of the price worker.
            O_2.a.a(context)
                .e("BLUW_V1", h_2.UPDATE, request)
        }
    }
}
