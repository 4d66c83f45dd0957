/*
 * Refreshes prices and navs for mutual funds, stocks and SGBs, plus list sync, stock indices and
 * historical data, all run under one object-wide scope on the main dispatcher. Each public suspend
 * function enters that scope's context with withContext and hands off to a private helper. The
 * helper keeps the running Deferred in a field, or in a map keyed by id, symbol or code, so
 * overlapping callers await one job, and a finally block clears the entry. updatePrices throttles
 * itself to one run per five minutes unless forced, runs the selected asset types in turn, then
 * refreshes the Glance widgets.
 */
package app.license

import android.content.Context
import androidx.glance.appwidget.updateAll
import app.format.exploreMfLastSyncTime
import app.format.now
import app.lists.ListSync
import app.mutualfunds.HistoricalData
import app.mutualfunds.LatestNav
import app.mutualfunds.MutualFund
import app.portfolio.getDatabase
import app.portfolio.glance.PortfolioStatusWidget
import app.portfolio.glance.StockPortfolioStatusWidget
import app.stocks2.StockHistoricalData
import app.stocks2.StocksLatestPrices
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
     * SupervisorJob keeps one failed child from cancelling the scope or its other jobs, and
     * Main.immediate runs at once without re-dispatch when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Epoch millis of the last updatePrices run that was not skipped; starting at 0 means the
     * first call is never throttled.
     */
    private var lastUpdateMillis = 0L

    private val navJobsById = hashMapOf<Long, Deferred<Boolean>>()
    /**
     * Running historical nav updates keyed by fund code, shared by updateMfHistoricalNavsByCode.
     */
    private val historicalNavJobs = hashMapOf<String, Deferred<HistoricalData.UpdateStatus>>()
    internal var listSyncJob: Deferred<Boolean>? = null
    internal var indicesJob: Deferred<Boolean>? = null
    /**
     * Running update started by mfUpdateNav, or null when none is in flight.
     */
    private var mfNavJob: Deferred<Boolean>? = null
    /**
     * Running full stock price update for priceUpdateJob; reset to null when it ends.
     */
    private var stockPriceJob: Deferred<Boolean>? = null
    private val stockPriceJobsById = hashMapOf<Long, Deferred<Boolean>>()
    private var sgbJob: Deferred<Boolean>? = null
    /**
     * Running historical data updates keyed by stock symbol, used by historicalUpdateJob.
     */
    private val historyJobsBySymbol = hashMapOf<String, Deferred<StockHistoricalData.UpdateResult>>()

    private val sgbPriceJobsById = hashMapOf<Long, Deferred<Boolean>>()
    private var mfDataJob: Deferred<Boolean>? = null

    @AddTrace(name = "BackgroundTasks.updatePricesAsync")
    fun updatePricesAsync(
        context: Context,
        types: AssetType = AssetType.All,
        force: Boolean = false,
        fullSync: Boolean = false
    ) {
        // The Result from updatePrices is dropped here, so failures are not reported to the
        // caller.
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
        // The stamp is taken before any update runs, so a call arriving during a long update is
        // skipped, and a failed run still counts. Example: a run at 10:00 skips unforced calls
        // until 10:05, since at 10:04 the threshold is 9:59.
        lastUpdateMillis = now().millis
        // Types not requested stay true, so they cannot make the result fail.
        var mfStatus = true
        var stocksStatus = true
        var sgbStatus = true

        // Funds, stocks and SGBs run one after another, each awaited before the next starts.
        if (types == AssetType.All || types == AssetType.MutualFunds) {
            mfStatus = mfUpdateNav(context, force)
        }
        if (types == AssetType.All || types == AssetType.Stocks) {
            stocksStatus = updateStocks(context, fullSync, force)
            // The stock widget is refreshed only when stocks were requested, while the portfolio
            // widget below is refreshed on every non-skipped run.
            StockPortfolioStatusWidget().updateAll(context)
        }
        if (types == AssetType.All || types == AssetType.SGBs) {
            sgbStatus = updateSgbs(context, force)
        }
        PortfolioStatusWidget().updateAll(context)
        // A single false status turns the whole result into a failure.
        return if (mfStatus && stocksStatus && sgbStatus) {
            Result.success("Prices updated")
        } else {
            Result.failure(RuntimeException("Could not update prices"))
        }
    }

    private suspend fun updateStocks(context: Context, fullSync: Boolean, force: Boolean): Boolean {
        return withContext(scope.coroutineContext) {
            priceUpdateJob(force, context, fullSync)
        }
    }

    suspend fun syncLists(context: Context): Boolean {
        return withContext(scope.coroutineContext) {
            syncListsCoroutine(context)
        }
    }

    private suspend fun mfUpdateNav(context: Context, force: Boolean): Boolean {
        return withContext(scope.coroutineContext) {
            // A running job is joined whatever force is, so a forced call arriving mid-update gets
            // the unforced result.
            val job = mfNavJob ?: if (force) {
                async { LatestNav.updateAll(context, true) }
            } else {
                async { LatestNav.updateAll(context) }
            }
            mfNavJob = job
            try {
                job.await()
            } finally {
                // Cleared once any awaiting caller finishes, so the next call starts a new update.
                mfNavJob = null
            }
        }
    }

    private suspend fun updateSgbs(
        context: Context,
        force: Boolean,
        perfUpdate: Boolean = false
    ): Boolean {
        return withContext(scope.coroutineContext) {
            doUpdateSgbPrices(perfUpdate, context, force)
        }
    }


    suspend fun updateStockHistoricalData(
        context: Context,
        symbol: String,
        force: Boolean = false
    ): Boolean {
        return withContext(scope.coroutineContext) {
            historicalUpdateJob(symbol, context, force)
        }
    }

    suspend fun updateStockPriceById(context: Context, id: Long, force: Boolean = false): Boolean {
        return withContext(scope.coroutineContext) {
            priceUpdateByIdJob(id, context, force)
        }
    }

    suspend fun updateMfPerformanceCaches(context: Context): Boolean {
        return withContext(scope.coroutineContext) {
            doUpdateFundPerformanceJsonCaches(context)
        }
    }

    suspend fun updateMfNavById(context: Context, id: Long): Boolean {
        return withContext(scope.coroutineContext) {
            doUpdateNavById(context, id)
        }
    }

    // SGB
    suspend fun updateSgbPriceById(context: Context, sgbId: Long, force: Boolean = false): Boolean {
        return withContext(scope.coroutineContext) {
            sgbPriceUpdateJob(sgbId, context, force)
        }
    }

    suspend fun updateStockIndices(context: Context, force: Boolean = false): Boolean {
        return withContext(scope.coroutineContext) {
            updateStockIndicesCoroutine(force, context)
        }
    }

    suspend fun updateMfHistoricalNavsByCode(context: Context, code: String, force: Boolean = false): Boolean {
        return withContext(scope.coroutineContext) {
            // Share a running update for the same code; drop it from the map once done
            return@withContext try {
                // getOrElse does not insert into the map, so the new job is stored explicitly on
                // the next line.
                var navJob = historicalNavJobs.getOrElse(code) {
                    async { HistoricalData.updateFund(context, code, force) }
                }
                historicalNavJobs[code] = navJob
                val result = navJob.await()
                // Any status other than Error counts as success.
                result != HistoricalData.UpdateStatus.Error
            } finally {
                historicalNavJobs.remove(code)
            }
        }
    }


    object Worker {
        /**
         * Runs on Dispatchers.Default. Example: at 10:00 the expected point is yesterday at 12:15,
         * and at 13:00 it is today at 12:15. The refresh is skipped when performance data exists
         * and the last sync is at or after that point.
         */
        suspend fun mfUpdatePerformanceDataCache(context: Context): Boolean {
            return withContext(Dispatchers.Default) {
                val lastSyncedAt = PrefsStore(context).exploreMfLastSyncTime
                val timeNow = now()
                // Latest expected sync point: today at 12:15, or the day before if that is still ahead
                var expected = timeNow.withTime(12, 15, 0, 0)
                if (timeNow.isBefore(expected)) {
                    expected = expected.minusDays(1)
                }
                val noDataInDb = context.getDatabase().mutualFunds.isPerformanceDataEmpty()
                val hasData = !noDataInDb
                val status = if (hasData && lastSyncedAt != null && !lastSyncedAt.isBefore(expected)) {
                    true
                } else {
                    val result = MutualFund.refreshNavData(context)
                    if (result) {
                        // The expected point is stored, not the current time, so the next refresh
                        // falls due at the following day's 12:15.
                        PrefsStore(context).exploreMfLastSyncTime = expected
                        true
                    } else {
                        false
                    }
                }
                status
            }
        }
    }

    /**
     * Shared pending SGB update for doUpdateSgbPrices; null when idle.
     */
    private var sgbPriceDeferred: Deferred<Boolean>? = null
    private var mfDataDeferred1: Deferred<Boolean>? = null

    /**
     * When force is false, callers share sgbPriceDeferred. When it is true, any running update is
     * awaited and a new one is always started. The third argument goes to
     * StocksLatestPrices.updateSgb as given.
     */
    private suspend fun CoroutineScope.doUpdateSgbPrices(
        force: Boolean,
        context: Context,
        after: Boolean
    ): Boolean {
        try {
            if (!force) {
                if (sgbPriceDeferred == null) {
                    sgbPriceDeferred = async {
                        StocksLatestPrices.updateSgb(context, after, force)
                    }
                }
                return sgbPriceDeferred!!.await()
            } else {
                // Force
                sgbPriceDeferred?.await() // Wait for current operation before
                sgbPriceDeferred = async { StocksLatestPrices.updateSgb(context, after, force) }
                return sgbPriceDeferred!!.await()
            }
        } finally {
            // Clearing in finally lets the next call start fresh after success, an error or
            // cancellation.
            sgbPriceDeferred = null
        }
    }

    private suspend fun doUpdateSgbPriceById(
        context: Context,
        sgbId: Long,
        force: Boolean
    ): Boolean {
        return StocksLatestPrices.updateSgbById(context, sgbId, force)
    }

    private var mfPerformanceDeferred: Deferred<Boolean>? = null

    /**
     * Allows only one performance cache refresh at a time. Callers that overlap all receive the
     * same Worker result.
     */
    private suspend fun CoroutineScope.doUpdateFundPerformanceJsonCaches(context: Context): Boolean {
        try {
            if (mfPerformanceDeferred == null) {
                mfPerformanceDeferred = async {
                    Worker.mfUpdatePerformanceDataCache(context)
                }
            }
            return mfPerformanceDeferred!!.await()
        } finally {
            mfPerformanceDeferred = null
        }
    }

    private var mfNavDeferred: Deferred<Boolean>? = null

    /**
     * Follows the same join-or-restart pattern as doUpdateSgbPrices, with LatestNav.updateAll as
     * the work.
     */
    private suspend fun CoroutineScope.doUpdateNav(force: Boolean, context: Context): Boolean {
        try {
            if (!force) {
                if (mfNavDeferred == null) {
                    // Unforced calls may take a cached content version, forced calls fetch it anew.
                    mfNavDeferred = async { LatestNav.updateAll(context) }
                }
                return mfNavDeferred!!.await()
            } else {
                // Force
                mfNavDeferred?.await() // Wait for current operation before
                mfNavDeferred = async { LatestNav.updateAll(context, true) }
                return mfNavDeferred!!.await()
            }
        } finally {
            mfNavDeferred = null
        }
    }

    /**
     * Running single nav updates keyed by the id passed to doUpdateNavById.
     */
    private val navByColDef = HashMap<Long, Deferred<Boolean>>()
    private suspend fun CoroutineScope.doUpdateNavById(context: Context, mfColId: Long): Boolean {
        try {
            var def = navByColDef[mfColId]
            if (def == null) {
                def = async { LatestNav.update(context, mfColId) }
                navByColDef[mfColId] = def
            }
            return def.await()
        } finally {
            // The entry is removed as soon as the first awaiter returns, so a call that comes
            // later starts its own update.
            navByColDef.remove(mfColId)
        }
    }

    private suspend fun syncListsFetch(context: Context) = ListSync(context).sync()

    /**
     * Starts a list sync on the object's scope and returns at once, so the database rebuild that
     * calls it never waits on the network. forceResetStockVersion drops the stored list versions
     * first (ListSync.clearVersions(true)), so the stock list is downloaded and imported again.
     */
    fun scheduleSync(context: Context, forceResetStockVersion: Boolean = false) {
        scope.launch {
            if (forceResetStockVersion) ListSync(context).clearVersions(true)
            syncListsFetch(context)
        }
    }

    // Callers asking for the same id share one running job.
    private suspend fun CoroutineScope.priceUpdateByIdJob(
        id: Long, context: Context, force: Boolean
    ): Boolean {
        return try {
            // The new job is stored in also, before anything suspends, so a caller arriving later
            // finds and awaits it.
            val job = stockPriceJobsById[id] ?: async {
                StocksLatestPrices.updateById(context, id, force)
            }.also { stockPriceJobsById[id] = it }

            job.await()
        } finally {
            stockPriceJobsById.remove(id)
        }
    }

    private suspend fun CoroutineScope.priceUpdateJob(
        force: Boolean, context: Context, fullSync: Boolean
    ): Boolean {
        return try {
            // An unforced request joins whichever update is running, forced or not, instead of
            // starting its own.
            if (!force) {
                (stockPriceJob ?: async {
                    StocksLatestPrices.update(context, fullSync, force)
                }.also { stockPriceJob = it }).await()
            } else {
                // Let a running update finish, then always start a fresh one.
                stockPriceJob?.await()
                async {
                    StocksLatestPrices.update(context, fullSync, force)
                }.also { stockPriceJob = it }.await()
            }
        } finally {
            // The field is reset on every exit, so a failed or cancelled update does not block
            // later calls.
            stockPriceJob = null
        }
    }

    private suspend fun CoroutineScope.historicalUpdateJob(
        symbol: String, context: Context, force: Boolean
    ): Boolean {
        return try {
            val job = historyJobsBySymbol[symbol] ?: async {
                StockHistoricalData.update(context, symbol, force)
            }.also { historyJobsBySymbol[symbol] = it }

            val result = job.await()
            // Any result other than Error is reported as true.
            result != StockHistoricalData.UpdateResult.Error
        } finally {
            historyJobsBySymbol.remove(symbol)
        }
    }

    private suspend fun CoroutineScope.sgbPriceUpdateJob(
        id: Long, context: Context, force: Boolean
    ): Boolean {
        return try {
            // Callers for the same SGB id share one doUpdateSgbPriceById run until the first
            // awaiter removes the entry.
            val job = sgbPriceJobsById[id] ?: async {
                doUpdateSgbPriceById(context, id, force)
            }.also { sgbPriceJobsById[id] = it }

            job.await()
        } finally {
            sgbPriceJobsById.remove(id)
        }
    }
}
