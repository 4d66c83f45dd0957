/*
 * Picks the search field's trailing slot from the focus flag and the filter text. While the field
 * is focused or the filter is non-empty, it shows an IconButton whose click sets the filter to an
 * empty string. Otherwise it shows a plain search icon.
 */
package ui.mutualfunds

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The search-field trailing slot: the search icon, or a clear button while focused or filtering. */
internal class SearchClearSlot(
    private val state: ExploreMutualFundsState,
    private val focused: MutableState<Boolean>
) {
    @Composable
    fun drawClearButton() {
        if (focused.isSearchFocused() || state.filter.length > 0) {
            val clearQueryAction = remember(state) { { clearQueryAction(state) } }
            // The button is enabled only while the filter has text, so a focused field with no
            // text shows a disabled button.
            IconButton(
                onClick = clearQueryAction,
                enabled = state.filter.length > 0
            ) { ExploreMutualFundsComposables.Icon() }
        } else {
            Icon(imageVector = Icons.Default.Search, contentDescription = null)
        }
    }

    private fun clearQueryAction(state: ExploreMutualFundsState) {
        state.setFilter("")
    }
}
