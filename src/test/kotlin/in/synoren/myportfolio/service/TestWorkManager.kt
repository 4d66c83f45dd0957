package `in`.synoren.myportfolio.service

import android.content.Context
import android.os.Looper
import java.time.Duration
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

/**
 * WorkManager for this test's application, on a database in memory. Its instance is process-wide,
 * so the one the application started (or a previous test's) is replaced; and Robolectric's process
 * has no name, which WorkManager takes for a secondary process where it runs no work.
 */
fun freshWorkManager(context: Context): WorkManager {
    ShadowApplication.setProcessName(context.packageName)
    val configuration = Configuration.Builder().setDefaultProcessName(context.packageName).build()
    val executor = WorkManagerTaskExecutor(configuration.taskExecutor)
    WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, executor,
        WorkDatabase.create(context, executor.serialTaskExecutor, configuration.clock, true)))
    return WorkManager.getInstance(context)
}

/** Runs [request] through WorkManager and waits for its end, which it returns. */
fun WorkManager.runToEnd(request: OneTimeWorkRequest): WorkInfo.State {
    enqueue(request)
    val end = System.currentTimeMillis() + 20_000
    while (getWorkInfoById(request.id).get()?.state?.isFinished != true) {
        check(System.currentTimeMillis() < end) { "work did not finish" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    return getWorkInfoById(request.id).get()!!.state
}
