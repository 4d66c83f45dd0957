/*
 * Picks the search field's leading slot from the focus flag. While focused, it shows a button that
 * sets the flag to false. Otherwise it shows a button with the given icon that calls onClick.
 */
package ui.mutualfunds

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector

/** The search-field leading icon: unfocuses the field while focused, otherwise runs [onClick]. */
private class SearchFieldSlot(
    private val onClick: () -> Unit,
    private val focused: MutableState<Boolean>,
    private val icon: ImageVector
) {
    @Composable
    fun drawSearchField() {
        if (focused.isSearchFocused()) {
            // Remembered without keys, so the lambda keeps capturing the focused object from the
            // first composition.
            val clearQuery = remember {
                {
                    focused.setSearchFocused(false)
                    // The trailing Unit makes the lambda's type () -> Unit, whatever
                    // setSearchFocused returns.
                    Unit
                }
            }
            IconButton(onClick = clearQuery) { ExploreMutualFundsComposables.Progress() }
        } else {
            IconButton(onClick = onClick) {
                Icon(imageVector = icon, contentDescription = null)
            }
        }
    }
}
