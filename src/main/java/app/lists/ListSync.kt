/*
 * Keeps six locally stored reference lists in step with the versions published in a remote JSON
 * index. sync fetches the index and compares each entry's version with the value stored in
 * PrefsStore. It downloads only the newer lists, hands them together to the database's
 * replaceDatabaseFiles, and then stores their new versions. needsSync and clearVersions read and
 * reset those same stored versions, so clearing one makes the next sync fetch that list again.
 * Downloaded files are temporary and are deleted when sync finishes, whatever the outcome.
 */
package app.lists

import android.content.Context
import app.format.downloadFile
import app.format.getClient
import app.format.json
import app.license.CrashLogger
import app.license.PrefsStore
import app.perf.PerfTraceFactory
import app.portfolio.getDatabase
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import okhttp3.Headers
import okhttp3.Request
import java.io.File
import java.io.IOException

class ListSync(val context: Context) {
    /**
     * Used only as the tag passed to CrashLogger when sync fails; no preferences are opened under
     * this name here.
     */
    private val prefsName = "Li.s"
    /**
     * Each key holds the version of one list that was last written into the database; a missing
     * key reads as 0.
     */
    private val schemesVersionKey = "client.schemes_list_version"
    private val schemesUpdatedCodesVersionKey = "client.schemes_updated_codes_list_version"
    private val stocksVersionKey = "client.stocks_list_version"
    private val stocksUpdatedSymbolsVersionKey = "client.stocks_updated_symbols_list_version"
    private val stockIndicesVersionKey = "client.stock_indices_list_version"
    private val sgbVersionKey = "client.sgb_list_version"

    /**
     * Shape of the index JSON decoded in sync; each entry's name is matched against fixed strings
     * such as "stocks_v2".
     */
    @Serializable
    data class ListsInfo(
        val lists: List<ListInfo>
    )

    /**
     * md5 is handed to downloadFile together with the list's URL; version is compared with, and
     * then stored under, the matching key.
     */
    @Serializable
    data class ListInfo(
        val name: String,
        val version: Int,
        var md5: String
    )
    /**
     * Index of list versions; the other URLs are the files fetched when their index entry is newer
     * than the stored version.
     */
    private val infoUrl = "https://data.example/api/lists/info_v1.json"
    private val schemesUrl = "https://data.example/api/lists/schemes_v1.csv"
    private val schemesUpdatedCodesUrl =
        "https://data.example/api/lists/schemes_updated_codes_v1.csv"
    private val stocksUrl = "https://data.example/api/lists/stocks_v2.csv"
    private val stocksUpdatedSymbolsUrl =
        "https://data.example/api/lists/stocks_updated_symbols_v1.csv"
    private val stockIndicesUrl = "https://data.example/api/lists/stock_indices_v1.csv"
    private val sgbUrl = "https://data.example/api/lists/sgb_v1.csv"

    /**
     * Each version getter builds a PrefsStore and reads again, so it reflects the latest apply,
     * and it returns 0 when the key is absent.
     */
    private val stocksUpdatedSymbolsVersion
        get() =
            PrefsStore(context).getInt(stocksUpdatedSymbolsVersionKey, 0)

    private val schemesUpdatedCodesVersion
        get() =
            PrefsStore(context).getInt(schemesUpdatedCodesVersionKey, 0)

    val schemesVersion
        get() =
            PrefsStore(context).getInt(schemesVersionKey, 0)

    val sgbVersion
        get() =
            PrefsStore(context).getInt(sgbVersionKey, 0)

    val stockIndicesVersion
        get() =
            PrefsStore(context).getInt(stockIndicesVersionKey, 0)

    val stocksVersion
        get() =
            PrefsStore(context).getInt(stocksVersionKey, 0)

    /**
     * True when any of the six lists has no stored version, for example on first run or after
     * clearVersions.
     */
    fun needsSync() =
        schemesVersion == 0
            || schemesUpdatedCodesVersion == 0
            || stocksVersion == 0
            || stocksUpdatedSymbolsVersion == 0
            || stockIndicesVersion == 0
            || sgbVersion == 0

    /**
     * With all false, only the two update lists lose their versions; with all true, every key is
     * removed. A removed version reads as 0, so the next sync downloads that list whenever its
     * published version is above 0.
     */
    fun clearVersions(all: Boolean) =
        PrefsStore(context).edit().apply {
            if (all) {
                remove(schemesVersionKey)
                remove(stocksVersionKey)
                remove(stockIndicesVersionKey)
                remove(sgbVersionKey)
            }
            remove(schemesUpdatedCodesVersionKey)
            remove(stocksUpdatedSymbolsVersionKey)
        }.apply()

    /**
     * Downloads every list whose published version is newer than the stored one
     * and swaps it into the database. Returns false if the sync failed.
     */
    suspend fun sync(): Boolean {
        // The trace is stopped only after the IO block returns, so it spans the index fetch, the
        // downloads and the database swap.
        val trace = PerfTraceFactory.startTrace("Lists.sync")
        val r = withContext(Dispatchers.IO) {
            // Collects every fetched file so that the finally block can delete them all, even if a
            // later step throws.
            val downloaded = mutableListOf<File>()
            try {
                val db = context.getDatabase()

                val client = getClient(context)

                // Failures to read or parse the index are logged with their own message and turned
                // into null. The elvis below converts that null into one IOException, so the outer
                // catch returns false.
                val listsInfo = try {
                    val headers = Headers.Builder().apply {
                        add(
                            "User-Agent",
                            "Mozilla/5.0 (X11; Linux x86_64; rv:126.0) Gecko/20100101 Firefox/126.0"
                        )
                    }.build()
                    FirebasePerfOkHttpClient.execute(
                        client.newCall(
                            Request.Builder().url(infoUrl).headers(headers).build()
                        )
                    ).use { response ->
                        if (!response.isSuccessful) {
                            // Non-2xx status codes end the fetch here, before any list is
                            // downloaded.
                            throw IOException("Unexpected response (${response.code})")
                        }
                        val body = response.body ?: throw IOException("Invalid response")
                        // kotlinx.serialization reports bad JSON as a subclass of
                        // IllegalArgumentException, which is why that type is caught below.
                        json.decodeFromString<ListsInfo>(body.source().readUtf8())
                    }
                } catch (e: IOException) {
                    CrashLogger.logError("cl.co", IOException("Couldn't get $infoUrl", e))
                    null
                } catch (e: IllegalArgumentException) {
                    CrashLogger.logError(
                        "cl.co",
                        IllegalArgumentException("Couldn't parse response from $infoUrl", e)
                    )
                    null
                } ?: throw IOException("Couldn't check for update.")

                // A list is fetched only when its entry exists and its version is strictly greater
                // than the stored one. With stored 3 and published 4, the list downloads; with
                // published 3, the value stays null and the current data is untouched.
                val schemesFile =
                    listsInfo.lists.find { it.name == "schemes_v1" }
                        ?.let { if (it.version > schemesVersion) it else null }
                        ?.let {
                            // getOrThrow rethrows the download failure, so one failed list aborts
                            // the whole sync and nothing is replaced or stored.
                            downloadFile(getClient(context), schemesUrl, it.md5)
                                .getOrThrow().also { downloaded += it }
                        }

                val schemesUpdatedCodes =
                    listsInfo.lists.find { it.name == "schemes_updated_codes_v1" }
                        ?.let {
                            if (it.version > schemesUpdatedCodesVersion) it else null
                        }
                        ?.let {
                            downloadFile(getClient(context), schemesUpdatedCodesUrl, it.md5)
                                .getOrThrow().also { downloaded += it }
                        }

                val stocksFile =
                    listsInfo.lists.find { it.name == "stocks_v2" }
                        ?.let { if (it.version > stocksVersion) it else null }
                        ?.let {
                            downloadFile(getClient(context), stocksUrl, it.md5)
                                .getOrThrow().also { downloaded += it }
                        }

                val stocksUpdatedSymbols =
                    listsInfo.lists.find { it.name == "stocks_updated_symbols_v1" }
                        ?.let {
                            if (it.version > stocksUpdatedSymbolsVersion) it else null
                        }
                        ?.let {
                            downloadFile(getClient(context), stocksUpdatedSymbolsUrl, it.md5)
                                .getOrThrow().also { downloaded += it }
                        }

                val stockIndicesFile =
                    listsInfo.lists.find { it.name == "stock_indices_v1" }
                        ?.let {
                            if (it.version > stockIndicesVersion) it else null
                        }
                        ?.let {
                            downloadFile(getClient(context), stockIndicesUrl, it.md5)
                                .getOrThrow().also { downloaded += it }
                        }

                // Same pattern as above, except the file is added to downloaded in a separate also
                // after the null check.
                val sgbFile =
                    listsInfo.lists.find { it.name == "sgb_v1" }
                        ?.let { if (it.version > sgbVersion) it else null }
                        ?.let { downloadFile(getClient(context), sgbUrl, it.md5).getOrThrow() }
                        ?.also { downloaded += it }

                // When nothing is newer, no replacement happens and sync still reports success.
                if (
                    schemesFile != null
                    || schemesUpdatedCodes != null
                    || stocksFile != null
                    || stocksUpdatedSymbols != null
                    || stockIndicesFile != null
                    || sgbFile != null
                ) {
                    // Lists that were not downloaded are passed as null, and all changed files are
                    // replaced in this single call.
                    db.replaceDatabaseFiles(
                        schemesFile,
                        schemesUpdatedCodes,
                        stocksFile,
                        stocksUpdatedSymbols,
                        stockIndicesFile,
                        sgbFile
                    )
                    // Versions are stored only after replaceDatabaseFiles returns, so if it
                    // throws, the old versions remain and the next sync retries. Each version
                    // comes from the same index that decided the download, and it is written only
                    // for lists whose file is non-null.
                    PrefsStore(context).edit().apply {
                        for (l in listsInfo.lists) {
                            when (l.name) {
                                "schemes_v1" -> if (schemesFile != null) {
                                    putInt(
                                        schemesVersionKey,
                                        l.version
                                    )
                                }

                                "schemes_updated_codes_v1" -> if (schemesUpdatedCodes != null) {
                                    putInt(
                                        schemesUpdatedCodesVersionKey,
                                        l.version
                                    )
                                }

                                "stocks_v2" -> if (stocksFile != null) {
                                    putInt(
                                        stocksVersionKey,
                                        l.version
                                    )
                                }

                                "stocks_updated_symbols_v1" -> if (stocksUpdatedSymbols != null) {
                                    putInt(
                                        stocksUpdatedSymbolsVersionKey,
                                        l.version
                                    )
                                }

                                "stock_indices_v1" -> if (stockIndicesFile != null) {
                                    putInt(
                                        stockIndicesVersionKey,
                                        l.version
                                    )
                                }
                                "sgb_v1" -> if (sgbFile != null) {
                                    putInt(sgbVersionKey, l.version)
                                }
                            }
                        }
                    }.apply()
                }
                // Reached both after a replacement and when every list was already current.
                true
            } catch (e: IOException) {
                CrashLogger.logError(prefsName, e)
                false
            } catch (e: RuntimeException) {
                CrashLogger.logError(prefsName, e)
                false
            } finally {
                // Every downloaded file is removed here: after replaceDatabaseFiles has returned, or
                // after a later download or the replacement has thrown.
                downloaded.forEach { it.delete() }
            }
        }
        trace.stop()
        // Returns the value computed on the IO dispatcher: true on success or when there was
        // nothing to do, and false after a logged failure.
        return r
    }
}
