package app.mutualfunds

import android.content.Context
import app.format.formatIsoDate
import app.format.getLastWorkingDay
import app.format.isOnOrAfter
import app.format.today
import app.format.getClient
import app.format.json
import app.license.CrashLogger
import app.portfolio.getDatabase
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.Headers
import okhttp3.Request
import org.joda.time.LocalDate

/**
 * Downloads a fund's NAV history from 2010 to today and stores it in the local database, skipping
 * funds whose cache is already current. updateFund and updateFunds fetch the server content
 * version once and pass it to fetchAndStore for each fund.
 */
object HistoricalData {
    @Serializable
    private data class Result(
        @SerialName("scheme_code") val schemeCode: String,
        val navs: Map<String, String>,
        @SerialName("database_content_version") val databaseContentVersion: Long
    )

    /**
     * Outcome of one fund fetch; updateFunds counts Updated and Error and ignores Skipped.
     */
    enum class UpdateStatus { Skipped, Updated, Error }

    private fun fetchAndStore(context: Context, schemeCode: String, databaseContentVersion: Long, notify: Boolean = false): UpdateStatus {
        // A stored NAV dated on or after the last working day means the data is current, so no
        // request is made; a fund with no stored NAV falls through to the version check.
        context.getDatabase().mutualFunds.getLatestNavDate(schemeCode)?.let { lastNavDate ->
            if (lastNavDate isOnOrAfter getLastWorkingDay()) return CrashLogger.run { UpdateStatus.Skipped }
        }
        // Also skips when the cached version is at least the server's content version, so a
        // download only happens when the server has newer content.
        if (databaseContentVersion <= context.getDatabase().mutualFunds.getNavCacheUpdateVersion(schemeCode)) return CrashLogger.run { UpdateStatus.Skipped }
        val fromDate = LocalDate(2010, 1, 1).formatIsoDate()
        val toDate = today().formatIsoDate()
        val url = "https://portfolio-service.example/api/mutual_funds/historical_nav_v1.php?scheme_code=$schemeCode&from_date=$fromDate&to_date=$toDate"
        val client = getClient(context)
        // Stays null after any caught failure, which makes the method return Error.
        var result: Result? = null
        try {
            val headers = Headers.Builder()
                .add("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:126.0) Gecko/20100101 Firefox/126.0")
                .build()
            val request = Request.Builder().url(url).headers(headers).build()
            // use closes the response even when the status or body check throws.
            FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected response (${response.code})")
                // A missing body becomes an IOException, and a body that fails to decode raises an
                // IllegalArgumentException; both are caught below.
                result = response.body?.source()?.readUtf8()?.let { json.decodeFromString(Result.serializer(), it) } ?: throw IOException("Invalid response")
            }
        } catch (e: IOException) {
            CrashLogger.logError("cl.co", IOException("Couldn't get $url", e))
        } catch (e: IllegalArgumentException) {
            CrashLogger.logError("cl.co", IllegalArgumentException("Couldn't parse response from $url", e))
        }
        // Stores under the scheme code and content version returned by the server, not the ones
        // passed in.
        return (result?.run {
            context.getDatabase().mutualFunds.updateNavCache(this.schemeCode, navs, this.databaseContentVersion, notify)
            UpdateStatus.Updated
        }) ?: UpdateStatus.Error
    }

    suspend fun updateFund(context: Context, schemeCode: String, firstTime: Boolean = false): UpdateStatus = withContext(Dispatchers.IO) {
        // A result of -1 means the version could not be fetched, so no fund is requested.
        var databaseContentVersion = DatabaseVersionFetcher.fetchDatabaseContentVersion(context, firstTime)
        if (databaseContentVersion == -1L) UpdateStatus.Error else fetchAndStore(context, schemeCode, databaseContentVersion)
    }

    suspend fun updateFunds(context: Context, schemeCodes: List<String>, firstTime: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        // Needed because an empty list would give a chunk size of zero, which chunked rejects with
        // an exception.
        if (schemeCodes.isEmpty()) return@withContext true
        var databaseContentVersion = DatabaseVersionFetcher.fetchDatabaseContentVersion(context, firstTime)
        if (databaseContentVersion == -1L) return@withContext false
        // Split the funds into at most four chunks that are fetched in parallel
        val chunks = schemeCodes.chunked((schemeCodes.size + 3) / 4)
        // With 10 codes the chunk size is (10+3)/4 = 3, giving chunks of 3, 3, 3 and 1; with 5
        // codes the size is 2, giving only three chunks.
        val results = chunks.map { chunk ->
            async {
                var updated = 0
                var failed = 0
                for (code in chunk) {
                    when (fetchAndStore(context, code, databaseContentVersion, true)) {
                        UpdateStatus.Updated -> updated++
                        UpdateStatus.Error -> failed++
                        UpdateStatus.Skipped -> Unit
                    }
                }
                updated to failed
            }
        }
        var totalUpdated = 0
        var totalFailed = 0
        for (result in results) {
            // Awaiting each chunk in turn means the totals are complete only after every chunk has
            // finished.
            val resultPair = result.await()
            totalUpdated += resultPair.first
            totalFailed += resultPair.second
        }
        if (totalUpdated > 0) {
            // Dispatches one change for the whole batch, and only when at least one fund was
            // stored.
            context.getDatabase().dispatchChange(notifyBackup = false)
        }
        // Skipped funds do not count as failures.
        totalFailed == 0
    }
}
