/*
 * Renders the explore list as an adaptive lazy grid inside a pull-to-refresh box, and draws
 * nothing while the state holds no items. drawContent remembers a grid-builder lambda and hands it
 * to LazyVerticalGrid. That builder calls buildGrid, which emits one keyed cell per item and then
 * one final item made from padding. Each row's click handler is bound to dispatchEvent of a
 * CityClickAction or RollingReturnsClickAction built from onNavigate and that item.
 */
package ui.mutualfunds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.pulltorefresh.PullToRefreshBoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import `in`.synoren.myportfolio.ui.Destination

/** The grid of return rows with the end-of-list spacer. */
internal class ExploreContent(
    private val state: ExploreMutualFundsState,
    private val gridState: LazyGridState,
    private val onNavigate: (Destination) -> Unit,
    private val padding: PaddingValues
) {
    /**
     * This is an extension on PullToRefreshBoxScope, so it can only be called from inside a
     * pull-to-refresh box's content. With an empty items list not even the final padding item is
     * emitted.
     */
    @Composable
    fun PullToRefreshBoxScope.drawContent() {
        if (state.items.isNotEmpty()) {
            // Remembering the builder keyed on state, onNavigate and padding keeps the same
            // content lambda across recompositions while those three are unchanged.
            val buildGrid: LazyGridScope.() -> Unit = remember<LazyGridScope.() -> Unit>(state, onNavigate, padding) {
                { buildGrid(state, onNavigate, padding, this) }
            }
            // Adaptive(320.dp) fits as many columns as allow at least 320dp each. For example,
            // about 700dp of width gives two columns and 1000dp gives three.
            LazyVerticalGrid(
                modifier = Modifier.fillMaxWidth(),
                state = gridState,
                columns = GridCells.Adaptive(minSize = 320.dp),
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                content = buildGrid
            )
        }
    }

    // Emits one row per item (trailing-return or rolling-return card) plus the end spacer.
    private fun buildGrid(
        state: ExploreMutualFundsState,
        onNavigate: (Destination) -> Unit,
        padding: PaddingValues,
        gridContentBuilder: LazyGridScope
    ) {
        val items = state.items
        gridContentBuilder.apply {
            // Keys come from each item's key, so they must be unique across items or the lazy grid
            // throws. contentType lets cells of the same item type reuse compositions.
            items(
                count = items.size,
                key = { index -> items[index].key },
                contentType = { index -> items[index].type }
            ) { index ->
                val item = items[index]
                // Items of any other type still occupy a grid cell, but that cell has no content.
                when (item) {
                    is ExploreMutualFundsState.TrailingReturnsItem -> {
                        val order = state.order
                        // The handler is remembered per onNavigate and item pair, so it is rebuilt
                        // only when one of them changes.
                        val onClick = remember(onNavigate, item) {
                            CityClickAction(onNavigate, item)::dispatchEvent
                        }
                        showTrList(item, order, onClick)
                    }
                    is ExploreMutualFundsState.RollingReturnsItem -> {
                        val onClick = remember(onNavigate, item) {
                            RollingReturnsClickAction(onNavigate, item)::dispatchEvent
                        }
                        rrListItem(item, onClick)
                    }
                    else -> {}
                }
            }
            // Added after all items, so it is always the last cell in the grid.
            item { FundListItem(padding = padding) }
        }
    }
}
