package ui.mutualfunds

import `in`.synoren.myportfolio.ui.Destination
import app.ui.common.TypedValue

/**
 * Click callback that navigates to the performance details of a rolling-returns item.
 */
internal class StateClickAction(
    private val onEvent: (Destination) -> Unit,
    private val item: TypedValue
) {
    /**
     * item must be a RollingReturnsItem, or the cast throws ClassCastException.
     */
    fun dispatchSelection() {
        onEvent(Destination.MfPerformanceDetails(id = (item as ExploreMutualFundsState.RollingReturnsItem).id))
    }
}
