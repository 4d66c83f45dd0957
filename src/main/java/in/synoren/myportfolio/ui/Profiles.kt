/*
 * Holds the portfolio list used for profile switching and records whether more than one portfolio
 * has content. load reads the sort order from preferences and queries the portfolios in that order
 * on the IO dispatcher. It then builds the list row by row. The lookup and neighbour methods work
 * only on that in-memory list.
 */
package `in`.synoren.myportfolio.ui

import android.content.Context
import app.format.getDefaultPreferences
import app.format.getPortfolioSortOrder
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class Profiles(val list: List<Profile> = emptyList(), val hasMultipleActive: Boolean = false) {

    val count = list.size
    val hasProfiles get() = list.isNotEmpty()

    fun findById(id: Long) = list.find { it.id == id }

    fun findByUuid(uuid: String) = list.find { it.uuid == uuid }

    fun take(n: Int) = list.take(n)

    fun first() = list.firstOrNull()

    // Wraps around to the first profile after the last one
    fun nextAfter(id: Long): Profile? {
        // For ids [3, 5, 8], id 8 sits at index 2, which is size - 1, so the result wraps to 3. An
        // id that is not in the list yields null.
        val currentIndex = list.indexOfFirst { it.id == id }
        if (currentIndex == -1) return null
        return if (currentIndex == list.size - 1) list.firstOrNull() else list[currentIndex + 1]
    }

    // Wraps around to the last profile before the first one
    fun previousBefore(id: Long): Profile? {
        // For ids [3, 5, 8], id 3 sits at index 0, so the result wraps to 8.
        val currentIndex = list.indexOfFirst { it.id == id }
        if (currentIndex == -1) return null
        return if (currentIndex == 0) list.lastOrNull() else list[currentIndex - 1]
    }

    companion object {
        suspend fun load(context: Context) = withContext(Dispatchers.IO) {
            val prefs = getDefaultPreferences(context)
            val sortOrder = prefs.getPortfolioSortOrder()
            val db = context.getDatabase()
            val cursor = db.portfolios.queryPortfolioList(sortOrder)
            // use closes the cursor even if a column lookup throws, and the block's last value,
            // the Profiles, is what load returns.
            cursor.use {
                val list = mutableListOf<Profile>()
                // Throws IllegalArgumentException if the query result lacks this column.
                val profileIndex = cursor.getColumnIndexOrThrow("po_id")
                val profileUuidIndex = cursor.getColumnIndexOrThrow("po_uuid")
                val profileNameIndex = cursor.getColumnIndexOrThrow("po_name")
                val stocksIndex = cursor.getColumnIndexOrThrow("po_sc_count")
                val sttIndex = cursor.getColumnIndexOrThrow("po_st_count")

                var activeProfiles = 0
                while (cursor.moveToNext()) {
                    val profileId = cursor.getLong(profileIndex)
                    val profileName = cursor.getString(profileNameIndex)
                    val profileUuid = cursor.getString(profileUuidIndex)
                    list += Profile(profileId, profileName, profileUuid)
                    // A portfolio counts as active when either count column is positive. For
                    // example, counts (2,0), (0,0) and (0,1) give two active rows, so
                    // hasMultipleActive is true.
                    if (cursor.getInt(stocksIndex) > 0 || cursor.getInt(sttIndex) > 0) activeProfiles++
                }
                Profiles(list, activeProfiles > 1)
            }
        }
    }
}
