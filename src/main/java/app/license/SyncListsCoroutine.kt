package app.license

import android.content.Context
import app.lists.ListSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.syncListsCoroutine(context: Context): Boolean {
    return try {
        // An in-flight stocksJob is reused, so overlapping callers await one update instead of
        // starting another.
        val job = BackgroundTasks.stocksJob
            ?: async {
                ListSync(context).sync()
            }.also {
                BackgroundTasks.stocksJob = it
            }
        job.await()
    } finally {
        // Cleared on success or failure, so the next call starts a new update.
        BackgroundTasks.stocksJob = null
    }
}
