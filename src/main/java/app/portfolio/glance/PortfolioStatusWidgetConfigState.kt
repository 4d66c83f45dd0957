/*
 * Loads portfolio uuid and name pairs from the database on the IO dispatcher and publishes them as
 * Compose state that the widget configuration screen observes.
 */
package app.portfolio.glance

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PortfolioStatusWidgetConfigState {
    var profiles by mutableStateOf(listOf<Profile>())
        private set

    suspend fun loadProfiles(context: Context) {
        val result = withContext(Dispatchers.IO) {
            val profiles = mutableListOf<Profile>()
            // use closes the cursor even if reading throws. getColumnIndexOrThrow throws if
            // po_uuid or po_name is absent from the query result.
            context.getDatabase().portfolios.queryPortfolioNames().use { cursor ->
                val uuidIndex = cursor.getColumnIndexOrThrow("po_uuid")
                val nameIndex = cursor.getColumnIndexOrThrow("po_name")
                while (cursor.moveToNext()) {
                    profiles.add(Profile(uuid = cursor.getString(uuidIndex), name = cursor.getString(nameIndex)))
                }
            }
            profiles
        }
        // The list is assigned in one step after withContext returns, so observers never see a
        // partly filled list. An empty cursor yields an empty list.
        profiles = result
    }

    /**
     * uuid doubles as the LazyColumn item key on the configuration screen.
     */
    class Profile(val uuid: String, val name: String)
}
