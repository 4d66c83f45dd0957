/*
 * Builds the subcategory dropdown from the pairs row whose position matches state.category in
 * names. Each entry of that row becomes an item drawn by SecondaryOptionText. A click stores the
 * entry as state.subcategory, calls onDismiss and clears the flag through
 * setSubcategoryMenuExpanded. OptionsMenuContent sets subcategory to the first entry of the same
 * row whenever the category changes.
 */
package ui.mutualfunds

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SecondaryOptionsMenu(
    private val pairs: Array<Array<String>>,
    private val names: Array<String>,
    private val state: ExploreMutualFundsState,
    private val onDismiss: () -> Unit,
    private val expanded: MutableState<Boolean>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ColumnScope.drawDropdownMenu() {
        // names and pairs must share positions; if state.category is not in names, indexOf returns
        // -1 and the row lookup below throws.
        var pairs = pairs
        var names = names
        // Entries belonging to the currently selected category.
        var arrayOfString = pairs[names.indexOf(state.category)]
        var i2 = 0
        var length = arrayOfString.size
        while (i2 < length) {
            var str = arrayOfString[i2]
            var onDismiss = onDismiss
            var expanded = expanded
            // Cached per state, str and onDismiss, so items that have not changed keep the same
            // click lambda across recompositions.
            var onSelectClick = remember(state, str, onDismiss) {
                object : Function0<Unit> {
                    override fun invoke() {
                        var state = state
                        var str = str
                        var it = onDismiss
                        var expanded = expanded
                        state.subcategory = str
                        it.invoke()
                        setSubcategoryMenuExpanded(expanded, false)
                    }
                }
            }
            DropdownMenuItem(onClick = onSelectClick, text = { SecondaryOptionText(str).renderText() }, contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding)
            i2++
        }
    }
}
