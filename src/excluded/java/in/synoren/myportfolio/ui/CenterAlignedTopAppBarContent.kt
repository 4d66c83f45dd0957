/*
 * Fills a top app bar row with a menu bound to the selected profile index. Choosing an entry saves
 * the new index through profiles and context. The add action only sets the shared processing flag
 * to true.
 */
package `in`.synoren.myportfolio.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CenterAlignedTopAppBarContent(val profiles: ProfilesState, val context: Context, val processing: MutableState<Boolean>) {
    @Composable
    fun RowScope.ShowTopAppBarContent() {
        TopAppBarMenu(
            profiles.selectedIndex,
            { applyProfileChange(it) },
            { openAddProfileDialog() }
        )
    }

    private fun openAddProfileDialog() {
        processing.value = true
    }

    private fun applyProfileChange(newValue: Int) {
        profiles.saveSelectedIndex(context, newValue)
    }
}
