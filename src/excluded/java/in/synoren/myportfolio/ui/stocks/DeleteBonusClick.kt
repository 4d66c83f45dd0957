/*
 * Click callback that, when invoked, passes a bonus row's amount to the shared u0_2 object.
 */
package `in`.synoren.myportfolio.ui.stocks

import `in`.synoren.myportfolio.ui.stocks.TransactionsInStockState.BonusItem
import app.ui.common.TypedValue
import e0.u0_2

internal class DeleteBonusClick(
    private val item: TypedValue,
    private val schemeDetails: u0_2
) : () -> Unit {

    fun onClick() {
        // The cast requires a BonusItem; any other item type throws ClassCastException.
        schemeDetails.setPendingIdValue((item as BonusItem).amount)
    }

    override fun invoke() {
        onClick()
    }
}
