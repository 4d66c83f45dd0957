/*
 * Runs the stock index update as a child coroutine shared through BackgroundTasks.indicesJob, so
 * overlapping callers await one update and get its Boolean result.
 */
package app.license

import android.content.Context
import `in`.synoren.myportfolio.client.stocks.StockIndexLatestValues
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.updateStockIndicesCoroutine(forceRefresh: Boolean, context: Context): Boolean {
    return try {
        // A forced refresh first waits for any running update, then starts its own so the values
        // are fetched anew.
        if (forceRefresh) {
            // Wait for existing job to finish if it exists
            BackgroundTasks.indicesJob?.await()

            // Start a new job for refresh
            val newJob = async {
                StockIndexLatestValues.update(context)
            }
            BackgroundTasks.indicesJob = newJob
            newJob.await()
        } else {
            // Reuse or create job
            val job = BackgroundTasks.indicesJob
                ?: async {
                    StockIndexLatestValues.update(context)
                }.also {
                    BackgroundTasks.indicesJob = it
                }

            job.await()
        }
    } finally {
        // This runs on success or failure, so the next call starts a new update.
        BackgroundTasks.indicesJob = null
    }
}
