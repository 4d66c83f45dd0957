/*
 * Fills an exposed dropdown menu with one item per entry of options, each drawn through
 * FourthOptionText. Picking an item writes that string to state.order, calls onDismiss, then
 * clears the expanded flag through setPeriodMenuExpanded so the menu closes.
 */
package ui.mutualfunds

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class FourthOptionsMenu(
    private val options: Array<String>,
    private val state: ExploreMutualFundsState,
    private val onDismiss: () -> Unit,
    private val expanded: MutableState<Boolean>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ColumnScope.drawDropdownMenu() {
        var length = options.size
        var index = 0
        while (index < length) {
            var element = options[index]
            // Remembered per state, element and onDismiss, so recomposition reuses the same
            // handler object instead of building a new one on each pass.
            var onSelectClick = remember(state, element, onDismiss) {
                object : Function0<Unit> {
                    override fun invoke() {
                        var state = state
                        var value = element
                        var it = onDismiss
                        var expanded = expanded
                        // order is set before onDismiss runs, so the dismiss callback already sees
                        // the newly chosen value.
                        state.order = value
                        it.invoke()
                        setPeriodMenuExpanded(expanded, false)
                    }
                }
            }
            DropdownMenuItem(onClick = onSelectClick, text = { FourthOptionText(element).renderText() }, contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding)
            index += 1
        }
    }
}
