/*
 * Fetches the latest NAV for mutual fund schemes over HTTP and stores it in the app database.
 * fetchNavBundle requests one scheme code, decodes the JSON into Result and packs the date and NAV
 * pairs into a Bundle under fixed keys. It returns null when the request, the status or the
 * parsing fails, or when a field is missing. update handles one scheme id, and updateAll handles
 * every due scheme in up to four parallel groups. Both check the database content version first,
 * run on Dispatchers.IO and are wrapped in a performance trace.
 */
package app.mutualfunds

import android.content.Context
import android.os.Bundle
import app.license.CrashLogger
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.io.IOException
import okhttp3.Headers
import okhttp3.Request
import app.perf.PerfTraceFactory
import app.portfolio.getDatabase
import app.format.getClient
import app.format.json

/**
 * To fetch and update latest mutual fund navs
 */
object LatestNav {

    private fun fetchNavBundle(context: Context, schemeCode: String): Bundle? {
        val url = "https://mp.funds.example/api/mutual_funds/latest_nav_v1.php?scheme_code=$schemeCode"
        val client = getClient(context)
        val result = try {
            val headers = mapOf<String, String>()
            val headersBuilder = Headers.Builder()
                .add("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:126.0) Gecko/20100101 Firefox/126.0")
            for ((k, v) in headers) {
                headersBuilder.add(k, v)
            }
            val navReq = Request.Builder()
                .url(url)
                .headers(headersBuilder.build())
                .build()
            // The response is closed by use once the body has been read and decoded, including
            // when a non-success status throws.
            FirebasePerfOkHttpClient.execute(client.newCall(navReq))
                .use { resp ->
                    if (!resp.isSuccessful)
                        throw IOException("Unexpected response (${resp.code})")
                    val respBody = resp.body ?: throw IOException("Invalid response")
                    val body = respBody.source().readUtf8()
                    json.decodeFromString(Result.serializer(), body)
                }
        } catch (e: IOException) {
            CrashLogger.logError("cl.co", IOException("Couldn't get $url", e))
            null
        } catch (e: IllegalArgumentException) {
            CrashLogger.logError("cl.co", IllegalArgumentException("Couldn't parse response from $url", e))
            null
        }
        // A Bundle is built only when both the current date and the NAV are non-empty. The
        // previous pair is added only when both of its values are present, so callers may find the
        // sc_nav_prev keys absent.
        if (result != null &&
                result.navDate.isNullOrEmpty().not() &&
                result.nav.isNullOrEmpty().not()) {
            return Bundle().apply {
                putString("sc_nav_date", result.navDate)
                putString("sc_nav", result.nav)
                if (result.navPrevDate.isNullOrEmpty().not() && result.navPrev.isNullOrEmpty().not()) {
                    putString("sc_nav_prev_date", result.navPrevDate)
                    putString("sc_nav_prev", result.navPrev)
                }
            }
        }
        return null
    }

    suspend fun update(context: Context, schemeId: Long) : Boolean {
        val trace = PerfTraceFactory.startTrace("LatestNav.update")
        val result = withContext(Dispatchers.IO) {
            val contentVersion = DatabaseVersionFetcher.fetchDatabaseContentVersion(context)
            // A content version of -1 means the version could not be obtained, so nothing is
            // fetched and false is returned.
            if (contentVersion == -1L)
                return@withContext false
            val schemeCode = context.getDatabase().mutualFunds.getSchemeCode(schemeId) ?: return@withContext false
            // When the database reports no pending update for this scheme at this content version,
            // the network is skipped and the call counts as a success.
            if (!context.getDatabase().mutualFunds.hasSchemeUpdate(schemeCode, contentVersion))
                return@withContext true
            val bundle = fetchNavBundle(context, schemeCode) ?: return@withContext false
            // The Boolean from saveNavs becomes the value that update returns.
            context.getDatabase().mutualFunds.saveNavs(mapOf(schemeCode to bundle), contentVersion)
        }
        trace.stop()
        return result
    }

    suspend fun updateAll(context: Context, force: Boolean = false) : Boolean {
        val trace = PerfTraceFactory.startTrace("LatestNav.updateAll")
        val result = withContext(Dispatchers.IO) {
            // These recalculation and SIP/SWP/dividend steps run before the version check, so they
            // still happen when that check later returns false.
            context.getDatabase().ppf.recalculateAll()
            context.getDatabase().deposits.recalculateAll()
            MutualFund.processDueSip(context)
            MutualFund.processDueSwp(context)
            MutualFund.processIncompleteDividendTransactions(context)
            val contentVersion = DatabaseVersionFetcher.fetchDatabaseContentVersion(context, force)
            if (contentVersion == -1L)
                return@withContext false
            val due = context.getDatabase().mutualFunds.getSchemeCodesWithHoldings(contentVersion, null) +
                    (context.getDatabase().stocks.getHeldStockSymbols().let { context.getDatabase().mutualFunds.getSchemeCodesByIsin(it) })
            if (due.isEmpty())
                return@withContext true
            // Split the schemes into (at most) four groups fetched in parallel
            val partitions = due.chunked((due.size + 4 - 1) / 4)
            val bundles = LinkedHashMap<String, Bundle>().apply {
                partitions.map {
                    // Each group runs as a child of the withContext scope, so the groups fetch
                    // concurrently on the IO dispatcher. Within a group the codes are fetched one
                    // after another.
                    async {
                        HashMap<String, Bundle>().apply {
                            it.forEach {
                                fetchNavBundle(context, it)?.let { b ->
                                    put(it, b)
                                }
                            }
                        }
                    }
                }.forEach { putAll(it.await()) }
            }
            // The call succeeds only when the save succeeds and every due code produced a bundle.
            // A single failed fetch makes it return false, even though the other bundles were
            // saved.
            return@withContext (context.getDatabase().mutualFunds.saveNavs(bundles, contentVersion) && bundles.size == due.size)
        }
        trace.stop()
        return result
    }

    /**
     * Only scheme_code is required. The other fields default to null when the JSON omits them.
     */
    @Serializable
    private data class Result(
        @SerialName("scheme_code") val schemeCode: String,
        @SerialName("nav_date") val navDate: String? = null,
        @SerialName("nav") val nav: String? = null,
        @SerialName("nav_prev_date") val navPrevDate: String? = null,
        @SerialName("nav_prev") val navPrev: String? = null
    )
}
