package app.license

import android.content.Context
import app.lists.ListSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.syncListsCoroutine(context: Context): Boolean {
    return try {
        // An in-flight listSyncJob is reused, so overlapping callers await one update instead of
        // starting another.
        val job = BackgroundTasks.listSyncJob
            ?: async {
                ListSync(context).sync()
            }.also {
                BackgroundTasks.listSyncJob = it
            }
        job.await()
    } finally {
        // Cleared on success or failure, so the next call starts a new update.
        BackgroundTasks.listSyncJob = null
    }
}
