/*
 * Extends the material bottom sheet behaviour by overriding onNestedScroll. The default scroll
 * handling runs first, and only then is an expanded sheet switched to collapsed.
 */
package `in`.synoren.myportfolio

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior

// Collapses the expanded sheet as soon as the nested content scrolls
class AutoCollapsibleBottomSheetBehaviour<V : View> : BottomSheetBehavior<V> {
    constructor() : super()

    /**
     * CoordinatorLayout uses this constructor when the behaviour is named in a layout through
     * layout_behavior.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: V,
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int,
        consumed: IntArray
    ) {
        // Calling super first lets the standard behaviour process the scroll before the state is
        // changed.
        super.onNestedScroll(
            coordinatorLayout, child, target, dxConsumed, dyConsumed,
            dxUnconsumed, dyUnconsumed, type, consumed
        )
        // Only the expanded state is changed. Collapsed, dragging, settling, half-expanded and
        // hidden sheets are left as they are.
        if (state == STATE_EXPANDED) {
            state = STATE_COLLAPSED
        }
    }
}
