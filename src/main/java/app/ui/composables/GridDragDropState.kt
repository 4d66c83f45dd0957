/*
 * Tracks one drag-to-reorder gesture over a lazy grid. onDragStart picks the visible item under
 * the touch point and records its index and position. onDrag adds up the movement and reports a
 * swap through onMove when the dragged item's center lands on another visible item. When there is
 * no such item, it instead sends an edge-scroll distance on animatedOffset. onDragInterrupted
 * springs the item back to rest and clears the offsets. Items at index 0 or keyed -1000 are never
 * taken as drop targets.
 */
package app.ui.composables

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toOffset
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class GridDragDropState(
    val enabled: Boolean,
    private val state: LazyGridState,
    private val scope: CoroutineScope,
    private val onMove: (Int, Int) -> Unit,
) {
    var selectedIndex by mutableStateOf<Int?>(null)
        private set
    private var startOffset by mutableStateOf(Offset.Zero)
    private var currentOffset by mutableStateOf(Offset.Zero)

    // Bottom-right corner of the item
    private fun getItemCenter(item: LazyGridItemInfo) =
        item.offset + item.size

    /**
     * Bounds are inclusive, so a point on a shared edge matches both neighbours and find returns
     * whichever comes first.
     */
    private fun LazyGridItemInfo.contains(x: Int, y: Int): Boolean {
        val bottomRight = getItemCenter(this)
        return x in offset.x..bottomRight.x && y in offset.y..bottomRight.y
    }
    /**
     * False when nothing is selected, when the selected item has scrolled out of the visible
     * items, or when it is index 0 or keyed -1000.
     */
    val isDragging get() = findSelectedItem()?.let { it.index != 0 && it.key != -1000 } == true
    var targetIndex by mutableStateOf<Int?>(null)
        private set

    private fun findSelectedItem() = selectedIndex?.let { index ->
        state.layoutInfo.visibleItemsInfo.find { it.index == index }
    }

    /**
     * Example: after a start at slot (0,300) and 40px of downward drag, this gives
     * (0,300)+(0,40)-(0,300) = (0,40). After a swap the slot origin changes, so the result becomes
     * relative to the new slot.
     */
    fun getDragOffset(): Offset {
        val item = findSelectedItem() ?: return Offset.Zero
        val originPoint = item.offset.toOffset()
        return currentOffset + startOffset - originPoint
    }

    val animatedOffset = Channel<Float>()
    val animationState = Animatable(Offset.Zero, Offset.VectorConverter)

    fun onDrag(dragAmount: Offset) {
        startOffset += dragAmount
        val item = findSelectedItem() ?: return

        // This local shadows the field; the accumulated drag is read later as this.startOffset.
        val startOffset = item.offset.toOffset() + getDragOffset()
        val endOffset = startOffset + item.size.toSize()

        // Use center of item for comparison
        val candidate = startOffset + (endOffset - startOffset)/2f
        val (x, y) = candidate.let {
            it.x.toInt() to it.y.toInt()
        }

        val candidateItem = state.layoutInfo.visibleItemsInfo
            .find { candidateItem ->
                candidateItem.contains(x, y)
                        && item.index != candidateItem.index
            }
        if (candidateItem != null && candidateItem.index != 0 && candidateItem.key != -1000) {
            // Re-requests the current first visible index and offset, so moving that item does not
            // shift the scroll position.
            if (item.index == state.firstVisibleItemIndex || candidateItem.index == state.firstVisibleItemIndex)
                state.requestScrollToItem(state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset)
            onMove(item.index, candidateItem.index)
            // The selection follows the item to its new index, so later drags read the moved item.
            selectedIndex = candidateItem.index
        } else {
            // A positive drag gives how far the item's bottom is past the viewport end, for
            // example 1050-1000 = 50. A negative drag gives how far its top is before the start,
            // as a value of 0 or less.
            val difference = if (this.startOffset.y > 0) {
                (endOffset.y - state.layoutInfo.viewportEndOffset).coerceAtLeast(0f)
            }
            else if (this.startOffset.y < 0) {
                (startOffset.y - state.layoutInfo.viewportStartOffset).coerceAtMost(0f)
            }
            else 0f
            if (difference != 0f)
                // animatedOffset is a rendezvous channel, so trySend drops the value when no
                // receiver is waiting.
                animatedOffset.trySend(difference) // Signal to scroll by this much
        }
    }

    fun onDragInterrupted() {
        if (selectedIndex != null) {
            targetIndex = selectedIndex
            // Read before the reset below, because getDragOffset needs selectedIndex and both
            // offsets.
            val animateTo = getDragOffset()
            scope.launch {
                animationState.snapTo(animateTo)
                animationState.animateTo(
                    Offset.Zero,
                    spring(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = Offset.VisibilityThreshold)
                )

                // targetIndex holds the dropped index only while the spring runs.
                targetIndex = null
            }
        }
        startOffset = Offset.Zero
        selectedIndex = null
        currentOffset = Offset.Zero
    }

    fun onDragStart(offset: Offset) {
        state.layoutInfo.apply {
            val x = offset.x.toInt()
            val y = offset.y.toInt()
            val item = visibleItemsInfo.find { item ->
                item.contains(x, y)
            }
            if (item != null) {
                selectedIndex = item.index
                currentOffset = item.offset.toOffset()
            }
        }
    }
}

/**
 * Adding a size to an offset gives the bottom-right corner that contains uses.
 */
private operator fun IntOffset.plus(size: IntSize): IntOffset =
    IntOffset(x + size.width, y + size.height)

private operator fun Offset.plus(size: Size): Offset =
    Offset(x + size.width, y + size.height)
