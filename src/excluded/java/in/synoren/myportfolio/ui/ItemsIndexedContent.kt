/*
 * Renders one grid cell for the profile at a given index. renderItem looks up the item and wraps
 * it in draggableItem, tied to the drag state shared by every cell. draggableItem supplies the
 * modifier and selected flag, which are handed to a fresh ProfileItemContent.
 */
package `in`.synoren.myportfolio.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import app.ui.composables.GridDragDropState

class ItemsIndexedContent(
    private val items: List<ProfilesState.ProfileListItem>,
    private val dragState: GridDragDropState,
    private val onSelect: (Destination) -> Unit,
    private val onIdSelect: (Long) -> Unit,
    private val onLongPress: (Long) -> Unit,
    private val result: MutableState<Pair<Boolean, Profile>>,
    private val pendingId: MutableLongState
) {

    @Composable
    fun renderItem(scope: LazyGridItemScope, index: Int) {
        val profile = items[index]
        with (scope) {
            // A new ProfileItemContent is built each time this cell composes; it only holds the
            // callbacks and states passed in here, so nothing is kept between compositions.
            draggableItem(dragState, index) { modifier, selected ->
                ProfileItemContent(
                    profile = profile,
                    onSelect = onSelect,
                    onIdSelect = onIdSelect,
                    onLongPress = onLongPress,
                    result = result,
                    pendingId = pendingId
                ).invoke(
                    modifier = modifier,
                    selected = selected
                )
            }
        }
    } // renderItem

} // ItemsIndexedContent
