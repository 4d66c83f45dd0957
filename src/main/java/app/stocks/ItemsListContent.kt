/*
 * Draws the row at a given index of a lazy list, choosing a composable by the runtime type of
 * items[index]. The click actions built for each row pass the row's id to onSelect, and the config
 * row's action sets stocks.includeOutdated.
 */
package app.stocks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ItemsListContent(
    private val items: List<Any>,
    private val selectionMode: Boolean,
    private val stocks: StockInvestments,
    private val onSelect: (Long) -> Unit,
) {
    @Composable
    fun drawItem(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws, and any item type not matched below draws nothing.
        when (val item = items[index]) {
            is StockInvestments.GeneralItem -> {
                // Selection highlighting applies only in selection mode and matches
                // sortOrder.id against the item's id.
                val selected = selectionMode && stocks.sortOrder.id == item.id
                generalListItem(
                    item = item,
                    selectionMode = selectionMode,
                    selected = selected,
                    onClick = TransactionClickAction(onSelect, item),
                )
            }
            is StockInvestments.HeaderItem -> {
                // Headers are hidden in selection mode, so a header can't be clicked while
                // selecting.
                if (!selectionMode) {
                    headerItem(item, HeaderClickAction(onSelect, item))
                }
            }
            is StockInvestments.ArchivedFundItem -> {
                // Archived rows use the same id-based selection match as general rows.
                val selected = selectionMode && stocks.sortOrder.id == item.id
                archivedListItem(
                    item = item,
                    selectionMode = selectionMode,
                    selected = selected,
                    onClick = SplitClickAction(onSelect, item),
                )
            }
            is StockInvestments.GroupHeaderItem -> {
                // Group headers get no click action at all.
                groupHeaderItem(item)
            }
            is StockInvestments.ConfigItem -> {
                // The config row is drawn in both modes.
                configItem(ToggleAction(stocks))
            }
            else -> {}
        }
    }
}
