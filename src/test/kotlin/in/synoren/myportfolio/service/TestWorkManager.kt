package `in`.synoren.myportfolio.service

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

/**
 * WorkManager for this test's application. Its instance is process-wide, so the one a previous
 * test's application started is replaced; and Robolectric's process has no name, which WorkManager
 * takes for a secondary process where it runs no work.
 */
fun freshWorkManager(context: Context): WorkManager {
    ShadowApplication.setProcessName(context.packageName)
    WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().setDefaultProcessName(context.packageName).build()))
    return WorkManager.getInstance(context)
}

/** Runs [request] through WorkManager and waits for its end. */
fun WorkManager.runToEnd(request: OneTimeWorkRequest) {
    enqueue(request)
    val end = System.currentTimeMillis() + 20_000
    while (getWorkInfoById(request.id).get()?.state?.isFinished != true) {
        check(System.currentTimeMillis() < end) { "work did not finish" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
