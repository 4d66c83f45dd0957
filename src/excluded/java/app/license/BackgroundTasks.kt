package app.license

import app.mutualfunds.LatestNav
import app.stocks2.StocksLatestPrices
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Each slot holds at most one pending job, so callers that overlap await the same result instead
 * of fetching twice.
 */
object BackgroundTasks {
    private var mfDataDeferred: Deferred<Boolean>? = null
    private var mfDataDeferred1: Deferred<Boolean>? = null

    /**
     * The job runs in the caller's scope, so cancelling that scope also cancels it for every
     * caller sharing it.
     */
    private suspend fun CoroutineScope.doUpdatePrice(
        force: Boolean,
        context: Context,
        after: Boolean
    ): Boolean {
        try {
            if (!force) {
                if (mfDataDeferred == null) {
                    mfDataDeferred = async {
                        StocksLatestPrices.update(context, after, force)
                    }
                }
                return mfDataDeferred!!.await()
            } else {
                // Force
                mfDataDeferred?.await() // Wait for current operation before
                // A forced run starts only after any pending job finishes, so two updates never
                // run at once.
                mfDataDeferred = async { StocksLatestPrices.update(context, after, force) }
                return mfDataDeferred!!.await()
            }
        } finally {
            // Runs for every caller, so the first to return clears the slot and the next call
            // starts a new job.
            mfDataDeferred = null
        }
    }

    private suspend fun doUpdatePriceAlt(
        context: Context,
        mfId: Long,
        force: Boolean
    ): Boolean {
        return StocksLatestPrices.updateSgbById(context, mfId, force)
    }

    private var sgbDeferred: Deferred<Boolean>? = null

    private suspend fun CoroutineScope.doUpdateFundPerformanceJsonCaches(context: Context): Boolean {
        try {
            if (sgbDeferred == null) {
                sgbDeferred = async {
                    PerfCacheFetcher.updateMfPerformanceDataCache(context)
                }
            }
            return sgbDeferred!!.await()
        } finally {
            sgbDeferred = null
        }
    }

    private var mfNavDeferred: Deferred<Boolean>? = null

    private suspend fun CoroutineScope.doUpdateNav(force: Boolean, context: Context): Boolean {
        try {
            if (!force) {
                if (mfNavDeferred == null) {
                    // Unforced calls use the fallback fetch, while forced calls use MfNavFetch.
                    mfNavDeferred = async { MfNavFetchFallback(context) }
                }
                return mfNavDeferred!!.await()
            } else {
                // Force
                mfNavDeferred?.await() // Wait for current operation before
                mfNavDeferred = async { MfNavFetch(context) }
                return mfNavDeferred!!.await()
            }
        } finally {
            mfNavDeferred = null
        }
    }

    /**
     * Keyed by fund id, so updates for different ids run independently.
     */
    private val navByColDef = HashMap<Long, Deferred<Boolean>>()
    private suspend fun CoroutineScope.doUpdateNavById(context: Context, mfColId: Long): Boolean {
        try {
            var def = navByColDef[mfColId]
            if (def == null) {
                def = async { LatestNav.updateSince(context, mfColId) }
                navByColDef[mfColId] = def
            }
            return def.await()
        } finally {
            navByColDef.remove(mfColId)
        }
    }
}
