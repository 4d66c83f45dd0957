/*
 * Draws one row of a lazy list: it looks up the item at the given index and picks a composable by
 * the item's runtime type. Clickable rows get small action objects that pass the item's id to
 * onSelect when invoked. The config row gets an action that sets the view model's loading flag.
 */
package app.sgb

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.common.TypedValue

class ItemsRenderer(
    private val items: List<TypedValue>,
    private val enabled: Boolean,
    private val viewModel: SgbInvestmentsState,
    private val onSelect: (Long) -> Unit,
) {
    @Composable
    fun renderItems(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items.
        val item = items[index]
        // Any item type not matched below renders nothing.
        when (item) {
            is SgbInvestmentsState.GeneralItem -> {
                // Active only while enabled and the id equals selectedId.
                val selected = enabled && viewModel.sortOrder.selectedId == item.id
                generalListItem(
                    item = item,
                    enabled = enabled,
                    isActive = selected,
                    onClick = SelectEntryAction(onSelect, item),
                )
            }
            is SgbInvestmentsState.HeaderItem -> {
                // Header rows are drawn only while enabled is false, and nothing is emitted
                // otherwise.
                if (!enabled) headerItem(item, SelectGroupAction(onSelect, item))
            }
            is SgbInvestmentsState.ArchivedFundItem -> {
                // Same rule as general items: with enabled false no archived row is ever active.
                val selected = enabled && viewModel.sortOrder.selectedId == item.id
                archivedListItem(
                    item = item,
                    enabled = enabled,
                    isActive = selected,
                    onClick = SelectItemAction(onSelect, item),
                )
            }
            is SgbInvestmentsState.GroupHeaderItem -> groupHeaderItem(item)
            is SgbInvestmentsState.ConfigItem ->
                configItem(EnableAllAction(viewModel))
            else -> {}
        }
    }
}
