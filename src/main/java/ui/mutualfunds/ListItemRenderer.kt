/*
 * Renders one lazy-list row by taking the TypedValue at the given index and choosing an entry
 * composable by its concrete type. While refreshing, general and archived rows are highlighted
 * when their id matches state.sortOption.id, headers are left out, and the config row's action
 * sets state.isRefreshing to true. Clicks pass the entry id to onSelect.
 */
package ui.mutualfunds

import androidx.compose.foundation.lazy.LazyItemScope

import app.ui.common.TypedValue

import androidx.compose.runtime.Composable

internal class ListItemRenderer(
    private val items: List<TypedValue>,
    private val refreshing: Boolean,
    private val state: MfInvestmentsState,
    private val onSelect: (Long) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = scope.renderItem(index)

    @Composable
    private fun LazyItemScope.renderItem(index: Int) {
        // The index must be a valid position in items.
        val entry = items[index]

        when (entry) {
            is MfInvestmentsState.GeneralItem -> {
                // Both conditions are needed: with refreshing false nothing is highlighted, even
                // when sortOption.id equals entry.id.
                val selected =
                    refreshing && state.sortOption.id == entry.id
                generalListItemEntry(
                    item = entry,
                    refreshing = refreshing,
                    highlighted = selected,
                    onClick = { onSelect(entry.id) }
                )
            }

            // Header items are only shown outside of refreshing mode
            is MfInvestmentsState.HeaderItem -> {
                if (!refreshing) headerItemEntry(entry) { onSelect(entry.id) }
            }

            is MfInvestmentsState.ArchivedFundItem -> {
                val selected =
                    refreshing && state.sortOption.id == entry.id
                archivedListItemEntry(
                    item = entry,
                    refreshing = refreshing,
                    highlighted = selected,
                    onClick = { onSelect(entry.id) }
                )
            }

            is MfInvestmentsState.GroupHeaderItem -> groupHeaderItemEntry(entry)
            is MfInvestmentsState.ConfigItem -> configItemEntry { state.isRefreshing = true }

            else -> Unit
        }
    }
}
