package ui.mutualfunds

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Draws the exposed-dropdown trailing arrow, open or closed as isCategoryMenuExpanded reports for
 * the given expanded state, which ThirdOptionsMenu clears after a pick.
 */
class ThirdIconSlot(
    private val expanded: MutableState<Boolean>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun renderIcon() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = isCategoryMenuExpanded(expanded))
    }
}
