/*
 * Builds the draggable profiles grid shown inside a box. PullToRefreshContent draws nothing unless
 * there are profiles. Otherwise it creates the grid state and a drag-and-drop state whose moves
 * reorder profiles on the given coroutine scope, then fills a LazyVerticalGrid through buildGrid.
 * buildGrid emits one cell per profile, keyed by id and spanned by itemSpan, followed by a fixed
 * end spacer.
 */
package `in`.synoren.myportfolio.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.ui.composables.GridDragDropState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProfilesPullRefreshContent(
    private val profilesState: ProfilesState,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onSelect: (Destination) -> Unit,
    private val onIdSelect: (Long) -> Unit,
    private val onLongPress: (Long) -> Unit,
    private val result: MutableState<Pair<Boolean, Profile>>,
    private val pendingId: MutableLongState
) {

    @Composable
    fun BoxScope.PullToRefreshContent() {
        with(profilesState) {
            // Skipped entirely when the list is empty or alwaysTrueState's current value is false,
            // so in that case no grid or drag state is remembered.
            if (profiles.isNotEmpty() && alwaysTrueState.current) {
                val gridState = rememberLazyGridState()
                // The second argument is true only while selectedIndex is 1. Each onMove launches
                // its own coroutine in scope, so the drag gesture does not wait for the move to be
                // stored.
                val dragState = rememberGridDragDropState(
                    gridState,
                    selectedIndex == 1,
                    onMove = { from, to -> scope.launch { collectDragScroll(context, from, to) } }
                )
                // Adaptive columns fit as many columns of at least 360 dp as the width allows. For
                // example, an 800 dp grid minus 16 dp of padding leaves 784 dp, and (784 + 8) /
                // (360 + 8) rounds down to two columns. dragContainer attaches the drag gestures
                // to the whole grid.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(360.dp),
                    modifier = dragContainer(Modifier.fillMaxSize(), dragState),
                    state = gridState,
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    buildGrid(dragState, onSelect, onIdSelect, onLongPress, result, pendingId)
                }
            }
        } // with
    } // PullToRefreshContent

    private fun LazyGridScope.buildGrid(
        dragState: GridDragDropState,
        onSelectAction: (Destination) -> Unit,
        onIdAction: (Long) -> Unit,
        onLongAction: (Long) -> Unit,
        result: MutableState<Pair<Boolean, Profile>>,
        pendingId: MutableLongState
    ) {
        with(profilesState) {
            // Keys come from itemKey, so every profile id must be unique across the list, since a
            // lazy grid rejects duplicate keys.
            items(
                count = profiles.size,
                key = ItemKeyLambda(::itemKey, profiles),
                span = ItemSpanLambda({ _, item -> itemSpan(item) }, profiles),
                contentType = ItemContentTypeLambda(profiles)
            ) { index ->
                ItemsIndexedContent(
                    profiles,
                    dragState,
                    onSelectAction,
                    onIdAction,
                    onLongAction,
                    result,
                    pendingId
                ).renderItem(this, index)
            } // items
            // fixed trailing item after the profiles
            item(key = -1000) { ListEndSpacer() }
        } // with
    } // buildGrid

    /**
     * The index is ignored. Keying by profile id keeps each cell's remembered state with its
     * profile when a drag reorders the list.
     */
    private fun itemKey(index: Int, item: ProfilesState.ProfileListItem) = item.id
    /**
     * A consolidated item takes the rest of the current line, for example the whole row when it
     * starts a fresh line in a two-column grid; any other item takes one column.
     */
    private fun LazyGridItemSpanScope.itemSpan(item: ProfilesState.ProfileListItem) =
        GridItemSpan(if (item.isConsolidated) maxCurrentLineSpan else 1)

} // ProfilesPullRefreshContent
