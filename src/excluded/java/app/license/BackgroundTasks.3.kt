package app.license

import android.content.Context
import androidx.glance.appwidget.updateAll
import app.format.getExploreMfLastSyncTime
import app.format.now
import app.format.setExploreMfLastSyncTime
import app.mutualfunds.HistoricalData
import app.mutualfunds.LatestNav
import app.mutualfunds.MutualFund
import app.portfolio.getDatabase
import app.portfolio.glance.PortfolioStatusWidget
import app.portfolio.glance.StockPortfolioStatusWidget
import app.stocks2.StockHistoricalData
import com.google.firebase.perf.metrics.AddTrace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.Minutes

object BackgroundTasks {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or its other children.
     * Main.immediate confines the job maps below to the main thread, so they are used without
     * locks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Starting at zero means the first non-forced call is never skipped.
     */
    private var lastUpdateMillis = 0L

    private val navJobsById = hashMapOf<Long, Deferred<Boolean>>()
    private val historicalNavJobs = hashMapOf<String, Deferred<HistoricalData.UpdateStatus>>()
    private var stocksJob: Deferred<Boolean>? = null
    private var indicesJob: Deferred<Boolean>? = null
    private var mfNavJob: Deferred<Boolean>? = null
    private var mfPerformanceJob: Deferred<Boolean>? = null
    private val performanceJobsById = hashMapOf<Long, Deferred<Boolean>>()
    private var sgbJob: Deferred<Boolean>? = null
    private val navJobsByCode = hashMapOf<String, Deferred<StockHistoricalData.UpdateResult>>()

    private val fundJobsById = hashMapOf<Long, Deferred<Boolean>>()
    private var mfDataJob: Deferred<Boolean>? = null

    @AddTrace(name = "BackgroundTasks.updatePricesAsync")
    fun updatePricesAsync(
        context: Context,
        types: AssetType = AssetType.All,
        force: Boolean = false,
        fullSync: Boolean = false
    ) {
        scope.launch { updatePrices(context, types, force, fullSync) }
    }

    @AddTrace(name = "BackgroundTasks.updatePrices")
    suspend fun updatePrices(
        context: Context,
        types: AssetType = AssetType.All,
        force: Boolean = false,
        fullSync: Boolean = false
    ): Result<String> {
        // Unless forced, skip when prices were updated within the last five minutes
        if (!force && lastUpdateMillis >= now().minus(Minutes.minutes(5)).millis) {
            return Result.success("Skipped")
        }
        // Stamped before any update runs, so a failed run still blocks non-forced calls for five
        // minutes.
        lastUpdateMillis = now().millis
        var mfStatus = true
        var stocksStatus = true
        var sgbStatus = true

        if (types == AssetType.All || types == AssetType.MutualFunds) {
            mfStatus = mfUpdateNav(context, force)
        }
        if (types == AssetType.All || types == AssetType.Stocks) {
            stocksStatus = updateStocks(context, fullSync, force)
            // The stock widget refreshes right after stocks. The portfolio widget below refreshes
            // whatever types were chosen.
            StockPortfolioStatusWidget().updateAll(context)
        }
        if (types == AssetType.All || types == AssetType.SGBs) {
            sgbStatus = updateSgbs(context, force)
        }
        PortfolioStatusWidget().updateAll(context)
        // Groups not selected keep their initial true, so only a selected group that fails turns
        // the result into a failure.
        val r = if (mfStatus && stocksStatus && sgbStatus) {
            Result.success("Prices updated")
        } else {
            Result.failure(RuntimeException("Could not update prices"))
        }
        return r
    }

    private suspend fun updateStocks(context: Context, fullSync: Boolean, force: Boolean): Boolean {
        // The scope's Job in this context makes the block a child of the object's scope rather
        // than the caller's, so cancelling the caller does not cancel the update.
        return withContext(scope.coroutineContext) {
            val job = PriceUpdateJob(force, context, fullSync)
            stocksJob = job
            job.await()
        }
    }

    suspend fun updateIndices(context: Context): Boolean {
        return withContext(scope.coroutineContext) {
            val job = SyncListsCoroutine(context)
            indicesJob = job
            job.await()
        }
    }

    private suspend fun mfUpdateNav(context: Context, force: Boolean): Boolean {
        return withContext(scope.coroutineContext) {
            // A running job is reused as is, so force has no effect while one is in flight.
            val job = mfNavJob ?: if (force) {
                async { LatestNav.updateAll(context, true) }
            } else {
                async { LatestNav.updateAll(context) }
            }
            mfNavJob = job
            val status = job.await()
            mfNavJob = null
            status
        }
    }

    private suspend fun updateSgbs(
        context: Context,
        force: Boolean,
        perfUpdate: Boolean = false
    ): Boolean {
        return withContext(scope.coroutineContext) {
            PriceUpdateCoroutine(perfUpdate, context, force)
        }
    }


    suspend fun updateMfHistoricalNavsByCode(
        context: Context,
        code: String,
        force: Boolean = false
    ): Boolean {
        return withContext(scope.coroutineContext) {
            HistoricalUpdateJob(code, context, force)
        }
    }

    suspend fun updateNavForId(context: Context, id: Long, force: Boolean = false): Boolean {
        return withContext(scope.coroutineContext) {
            PriceUpdateByIdJob(id, context, force)
        }
    }

    suspend fun updateMfNavs(context: Context): Boolean {
        return withContext(scope.coroutineContext) {
            PerfCacheCoroutine(context)
        }
    }

    suspend fun updateMfNavById(context: Context, id: Long): Boolean {
        return withContext(scope.coroutineContext) {
            NavJobCoroutine(id, context)
        }
    }

    // SGB
    suspend fun updatePerformanceForId(context: Context, sgbId: Long, force: Boolean = false): Boolean {
        return withContext(scope.coroutineContext) {
            SgbPriceUpdateJob(sgbId, context, force)
        }
    }

    suspend fun updateSchemes(context: Context, force: Boolean = false): Boolean {
        return withContext(scope.coroutineContext) {
            UpdateStockIndicesCoroutine(force, context)
        }
    }

    suspend fun mfUpdateHistoricalNavs(context: Context, code: String, force: Boolean = false): Boolean {
        return withContext(scope.coroutineContext) {
            // Share a running update for the same code; drop it from the map once done
            return@withContext try {
                // getOrElse does not insert the new job; the next line stores it so concurrent
                // callers for this code can share it.
                var navJob = historicalNavJobs.getOrElse(code) {
                    async { HistoricalData.updateFund(context, code, force) }
                }
                historicalNavJobs[code] = navJob
                val result = navJob.await()
                // Every status other than Error counts as success.
                result != HistoricalData.UpdateStatus.Error
            } finally {
                historicalNavJobs.remove(code)
            }
        }
    }


    object Worker {
        suspend fun mfUpdatePerformanceDataCache(context: Context): Boolean {
            return withContext(Dispatchers.Default) {
                val lastSyncedAt = PrefsStore(context).getExploreMfLastSyncTime()
                val timeNow = now()
                // Latest expected sync point: today at 12:15, or the day before if that is still ahead
                var expected = timeNow.withTime(12, 15, 0, 0)
                if (timeNow.isBefore(expected)) {
                    expected = expected.minusDays(1)
                }
                val noDataInDb = context.getDatabase().mutualFundDao().hasFunds()
                val hasData = !noDataInDb
                // A null last sync time always triggers a refresh.
                val status = if (hasData && lastSyncedAt != null && !lastSyncedAt.isBefore(expected)) {
                    true
                } else {
                    val result = MutualFund.refreshNavData(context)
                    if (result) {
                        // Stores the expected point rather than the current time, so the next
                        // check compares against the same schedule.
                        PrefsStore(context).setExploreMfLastSyncTime(expected)
                        true
                    } else {
                        false
                    }
                }
                status
            }
        }
    }
}
