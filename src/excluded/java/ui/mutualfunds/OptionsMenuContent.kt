/*
 * Builds the category dropdown, with one item per options entry drawn by OptionTextItem. A click
 * goes to onOptionSelected, which stores the option as state.category and sets state.subcategory
 * to the first string of the pairs row at the same index. It then calls onDismiss and clears the
 * flag through setPlanMenuExpanded. options and pairs must line up by position, and each row of
 * pairs needs at least one entry.
 */
package ui.mutualfunds

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class OptionsMenuContent(
    private val options: Array<String>,
    private val state: ExploreMutualFundsState,
    private val pairs: Array<Array<String>>,
    private val onDismiss: () -> Unit,
    private val expanded: MutableState<Boolean>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ColumnScope.drawDropdownMenu() {
        val options = options
        val state = state
        val pairs = pairs
        val onDismiss = onDismiss
        val expanded = expanded
        var index = 0
        while (index < options.size) {
            // The index is copied into a val so each remembered handler captures its own position
            // rather than the loop counter, which keeps rising after the handler is created.
            val optionIndex = index
            var option = options[index]
            var onSelectClick = remember(state, option, pairs, optionIndex, onDismiss) {
                object : Function0<Unit> {
                    override fun invoke() {
                        onOptionSelected(state = state, option = option, pairs = pairs, index = optionIndex, onDismiss = onDismiss, expanded = expanded)
                    }
                }
            }
            DropdownMenuItem(onClick = onSelectClick, text = { OptionTextItem(option).renderText() }, contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding)
            index += 1
        }
    }

    companion object {
        /**
         * Public entry point to the same selection logic, for callers outside the composable menu.
         */
        fun selectOption(state: ExploreMutualFundsState, option: String, pairs: Array<Array<String>>, index: Int, onDismiss: () -> Unit, expanded: MutableState<Boolean>) {
            return onOptionSelected(state, option, pairs, index, onDismiss, expanded)
        }

        // Choosing a category also resets the subcategory to that category's first entry.
        private fun onOptionSelected(
            state: ExploreMutualFundsState,
            option: String,
            pairs: Array<Array<String>>,
            index: Int,
            onDismiss: () -> Unit,
            expanded: MutableState<Boolean>
        ) {
            state.category = option
            // Example: with pairs = [["A1","A2"],["B1"]] and index 1, subcategory becomes "B1"; an
            // empty row or an index past the end of pairs throws here.
            state.subcategory = pairs[index][0]
            onDismiss.invoke()
            setPlanMenuExpanded(expanded, false)
        }
    }
}
