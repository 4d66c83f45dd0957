/*
 * Draws the exposed-dropdown trailing arrow, open or closed as isPlanMenuExpanded reports for the
 * given expanded state, which OptionsMenuContent clears through setPlanMenuExpanded.
 */
package ui.mutualfunds

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class TrailingIconSlot(
    private val expanded: MutableState<Boolean>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun renderContent() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = isPlanMenuExpanded(expanded))
    }
}
