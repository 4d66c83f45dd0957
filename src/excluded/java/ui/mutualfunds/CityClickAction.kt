package ui.mutualfunds

import `in`.synoren.myportfolio.ui.Destination
import app.ui.common.TypedValue

/**
 * Click callback that navigates to the performance details of a trailing-returns item.
 */
internal class CityClickAction(
    private val onEvent: (Destination) -> Unit,
    private val item: TypedValue
) {
    /**
     * item must be a TrailingReturnsItem, or the cast throws ClassCastException.
     */
    fun dispatchEvent() {
        onEvent(Destination.MfPerformanceDetails(id = (item as ExploreMutualFundsState.TrailingReturnsItem).id))
    }
}
