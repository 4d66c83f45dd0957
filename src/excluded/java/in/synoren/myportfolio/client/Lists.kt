/*
 * Keeps local copies of five reference lists in step with a server: schemes, stocks, updated stock
 * symbols, stock indices and SGB. sync fetches a JSON index of names, versions and md5 values. It
 * downloads each CSV whose published version is greater than the one stored in preferences and
 * hands the files to the database helper for import. It then records the published versions and
 * deletes the files. Stored versions default to 0, so clearVersions makes the next sync fetch
 * those lists again.
 */
package `in`.synoren.myportfolio.client

import android.content.Context

import com.squareup.moshi.JsonClass

import database.getDatabaseHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import logging.Logger

import network.client
import network.downloadFile
import network.fetchJson

import tracing.startTrace

import util.getPrefs

import java.io.IOException

class Lists(val context: Context) {
    private val logTag = "Li.s"
    private val schemesVersionKey = "client.schemes_list_version"
    private val stocksVersionKey = "client.stocks_list_version"
    private val stocksUpdatedSymbolsVersionKey = "client.stocks_updated_symbols_list_version"
    private val stockIndicesVersionKey = "client.stock_indices_list_version"
    private val sgbVersionKey = "client.sgb_list_version"
    private val infoUrl = "https://mp.portfolio.example/api/lists/info_v1.json"
    private val schemesUrl = "https://mp.portfolio.example/api/lists/schemes_v1.csv"
    private val stocksUrl = "https://mp.portfolio.example/api/lists/stocks_v1.csv"
    private val stocksUpdatedSymbolsUrl = "https://mp.portfolio.example/api/lists/stocks_updated_symbols_v1.csv"
    private val stockIndicesUrl = "https://mp.portfolio.example/api/lists/stock_indices_v1.csv"
    private val sgbUrl = "https://mp.portfolio.example/api/lists/sgb_v1.csv"

    /**
     * True while any list has never been recorded (version 0). sync returns the negation, so its
     * result means every list has been imported at some point, not that this call changed
     * anything.
     */
    private val hasMissingVersion get() =
        schemesVersion == 0 || stocksVersion == 0 || stocksUpdatedSymbolsVersion == 0 ||
                stockIndicesVersion == 0 || sgbVersion == 0

    private val stocksUpdatedSymbolsVersion get() =
        context.getPrefs().getInt(stocksUpdatedSymbolsVersionKey, 0)

    /**
     * Each access reads preferences again, so these getters always reflect the last saved sync.
     */
    val schemesVersion get() = context.getPrefs().getInt(schemesVersionKey, 0)
    val stocksVersion get() = context.getPrefs().getInt(stocksVersionKey, 0)
    val stockIndicesVersion get() = context.getPrefs().getInt(stockIndicesVersionKey, 0)
    val sgbVersion get() = context.getPrefs().getInt(sgbVersionKey, 0)

    @JsonClass(generateAdapter = true)
    data class ListsInfo(val lists: List<ListInfo>)

    @JsonClass(generateAdapter = true)
    data class ListInfo(val name: String, val version: Int, var md5: String)

    /**
     * With all false only the updated-symbols version is removed, so only that list is fetched
     * again on the next sync. With all true all five go back to 0.
     */
    fun clearVersions(all: Boolean) {
        val prefs = context.getPrefs()
        val editor = prefs.edit()
        if (all) {
            editor.remove(schemesVersionKey)
            editor.remove(stocksVersionKey)
            editor.remove(stockIndicesVersionKey)
            editor.remove(sgbVersionKey)
        }
        editor.remove(stocksUpdatedSymbolsVersionKey)
        editor.apply()
    }

    // Downloads every list whose published version is newer than the stored one and imports them
    suspend fun sync(): Boolean {
        // The trace spans the whole IO block, including downloads and import, and is stopped once
        // the block returns.
        val trace = startTrace("Lists.sync")
        val result = withContext(Dispatchers.IO) {
            try {
                val databaseHelper = getDatabaseHelper(context)
                databaseHelper.getDatabase().open()
                // A null index becomes an IOException, so it takes the same logging path as
                // network failures and no list or version is touched.
                val listsInfo = client(context).fetchJson(infoUrl, ListsInfo::class.java) ?:
                    throw IOException("Couldn't check for update.")
                // A list absent from the index, or not newer than the stored version, yields null
                // and is skipped. For example, published 5 against stored 5 gives null, while 6
                // against 5 downloads.
                val schemesFile = listsInfo.lists.find { it.name == "schemes_v1" }?.let {
                    if (it.version > schemesVersion) client(context).downloadFile(schemesUrl, it.md5) else null
                }
                val stocksFile = listsInfo.lists.find { it.name == "stocks_v1" }?.let {
                    if (it.version > stocksVersion) client(context).downloadFile(stocksUrl, it.md5) else null
                }
                val stocksUpdatedSymbolsFile = listsInfo.lists.find {
                    it.name == "stocks_updated_symbols_v1" }?.let {
                    if (it.version > stocksUpdatedSymbolsVersion)
                        client(context).downloadFile(stocksUpdatedSymbolsUrl, it.md5) else null
                }
                val stockIndicesFile = listsInfo.lists.find { it.name == "stock_indices_v1" }?.let {
                    if (it.version > stockIndicesVersion) client(context).downloadFile(stockIndicesUrl, it.md5) else null
                }
                val sgbFile = listsInfo.lists.find { it.name == "sgb_v1" }?.let {
                    if (it.version > sgbVersion) client(context).downloadFile(sgbUrl, it.md5) else null
                }
                if (schemesFile == null && stocksFile == null && stocksUpdatedSymbolsFile == null &&
                    stockIndicesFile == null && sgbFile == null) {
                    Logger.info(logTag, "No update available")
                } else {
                    // Lists that were not downloaded are passed as null.
                    databaseHelper.importLists(schemesFile, stocksFile, stocksUpdatedSymbolsFile,
                        stockIndicesFile, sgbFile)
                    // Versions are saved only after importLists returns. If it throws, nothing is
                    // recorded and the next sync downloads the same lists again.
                    val prefs = context.getPrefs()
                    val editor = prefs.edit()
                    // Every entry in the index is written, including lists skipped this time, so
                    // each stored version becomes the published one. Names not matched here are
                    // ignored.
                    for (listInfo in listsInfo.lists) {
                        when (listInfo.name) {
                            "schemes_v1" -> editor.putInt(schemesVersionKey, listInfo.version)
                            "stocks_v1" -> editor.putInt(stocksVersionKey, listInfo.version)
                            "stocks_updated_symbols_v1" -> editor.putInt(stocksUpdatedSymbolsVersionKey,
                                listInfo.version)
                            "stock_indices_v1" -> editor.putInt(stockIndicesVersionKey, listInfo.version)
                            "sgb_v1" -> editor.putInt(sgbVersionKey, listInfo.version)
                        }
                    }
                    editor.apply()
                    // The downloaded CSVs are removed once they have been imported and their
                    // versions recorded.
                    schemesFile?.delete()
                    stocksFile?.delete()
                    stocksUpdatedSymbolsFile?.delete()
                    stockIndicesFile?.delete()
                    sgbFile?.delete()
                    Logger.info(logTag, "Updated")
                }
            } catch (e: IOException) {
                // IO and runtime failures are logged and swallowed, so sync never throws them and
                // its result falls back to the versions already stored.
                Logger.error(logTag, e)
            } catch (e: RuntimeException) {
                Logger.error(logTag, e)
            }
            // This runs after the try, so a failed sync still returns true if all five lists were
            // recorded by an earlier sync, and false if any is still 0.
            !hasMissingVersion
        }
        trace.stop()
        return result
    }
}
