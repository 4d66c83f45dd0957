/*
 * Click callback that, when invoked, passes a dividend row's amount to the shared u0_2 object.
 */
package `in`.synoren.myportfolio.ui.stocks

import `in`.synoren.myportfolio.ui.stocks.TransactionsInStockState.DividendItem
import app.ui.common.TypedValue
import e0.u0_2

internal class DeleteSplitClick(
    private val item: TypedValue,
    private val schemeDetails: u0_2
) : () -> Unit {

    fun onClick() {
        // The cast requires a DividendItem; any other item type throws ClassCastException.
        schemeDetails.setPendingIdValue((item as DividendItem).amount)
    }

    override fun invoke() {
        onClick()
    }
}
