package app.license

import android.content.Context
import app.lists.ListSync
import app.stocks2.StockHistoricalData
import app.stocks2.StocksLatestPrices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

object BackgroundTasks {
    private var mfPerformanceJob: Deferred<Boolean>? = null
    private val performanceJobsById = HashMap<Long, Deferred<Boolean>>()
    private val navJobsByCode = HashMap<String, Deferred<StockHistoricalData.UpdateResult>>()
    private val fundJobsById = HashMap<Long, Deferred<Boolean>>()

    private suspend fun syncListsFetch(context: Context) = ListSync(context).sync()

    // Callers asking for the same id share one running job.
    private suspend fun CoroutineScope.priceUpdateByIdJob(
        id: Long, context: Context, force: Boolean
    ): Boolean {
        return try {
            val job = performanceJobsById[id] ?: async {
                StocksLatestPrices.updateById(context, id, force)
            }.also { performanceJobsById[id] = it }

            job.await()
        } finally {
            // Runs for every caller, so the first one to return clears the entry and a request
            // arriving afterwards starts a new job.
            performanceJobsById.remove(id)
        }
    }

    private suspend fun CoroutineScope.priceUpdateJob(
        primary: Boolean, context: Context, retry: Boolean
    ): Boolean {
        return try {
            // A non-primary request joins whichever update is running, primary or not, instead of
            // starting its own.
            if (!primary) {
                (mfPerformanceJob ?: async {
                    StocksLatestPrices.update(context, retry, primary)
                }.also { mfPerformanceJob = it }).await()
            } else {
                // Let a running update finish, then always start a fresh one.
                mfPerformanceJob?.await()
                async {
                    StocksLatestPrices.update(context, retry, primary)
                }.also { mfPerformanceJob = it }.await()
            }
        } finally {
            // Cleared on success or exception, so a later call never awaits a finished job.
            mfPerformanceJob = null
        }
    }

    private suspend fun CoroutineScope.historicalUpdateJob(
        symbol: String, context: Context, force: Boolean
    ): Boolean {
        return try {
            // Requests for the same symbol share one job until one caller returns.
            val job = navJobsByCode[symbol] ?: async {
                StockHistoricalData.updateSymbol(context, symbol, force)
            }.also { navJobsByCode[symbol] = it }

            val result = job.await()
            // Only an Error result counts as failure; every other UpdateResult returns true.
            result != StockHistoricalData.UpdateResult.Error
        } finally {
            navJobsByCode.remove(symbol)
        }
    }

    private suspend fun CoroutineScope.sgbPriceUpdateJob(
        id: Long, context: Context, force: Boolean
    ): Boolean {
        return try {
            // Same sharing rule as the price update, keyed by id.
            val job = fundJobsById[id] ?: async {
                priceAltJob(context, id, force)
            }.also { fundJobsById[id] = it }

            job.await()
        } finally {
            fundJobsById.remove(id)
        }
    }
}
