/*
 * Keeps up to ten recent mutual fund search terms, newest first, stored as JSON in the default
 * preferences. Callers load it, use withSearchTerm to get an updated copy, and then save that
 * copy.
 */
package ui.mutualfunds

import android.content.Context
import androidx.core.content.edit
import app.format.getDefaultPreferences
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
internal data class RecentSearches(val list: List<String> = emptyList()) {
    companion object {
        fun load(context: Context): RecentSearches {
            // If the preference is absent, the JSON of an empty list is decoded instead.
            val default = Json.encodeToString(serializer(), RecentSearches())
            val json = context.getDefaultPreferences().getString("pref_recent_mf_searches", default) ?: default
            return Json.decodeFromString(serializer(), json)
        }
    }

    fun withSearchTerm(searchTerm: String): RecentSearches {
        val list = list.toMutableList()
        // Matching ignores case, so searching "Axis" after "axis" leaves only "Axis", at the
        // front.
        list.removeAll { it.compareTo(searchTerm, true) == 0 }
        list.add(0, searchTerm)
        return RecentSearches(
            list.take(10)
        )
    }

    fun save(context: Context) {
        context.getDefaultPreferences().edit {
            putString("pref_recent_mf_searches", Json.encodeToString(serializer(), this@RecentSearches))
        }
    }

}
