/*
 * Click callback that opens AddTransactionActivity to edit a sale, building the edit intent from
 * the row's amount each time it is invoked.
 */
package `in`.synoren.myportfolio.ui.stocks

import `in`.synoren.myportfolio.ui.stocks.TransactionsInStockState.SaleItem
import android.content.Context
import app.ui.common.TypedValue

internal class EditSellClick(
    private val context: Context,
    private val item: TypedValue
) : () -> Unit {

    fun onClick() {
        // The launch uses the stored context, and the cast throws ClassCastException for anything
        // but a SaleItem.
        context.startActivity(
            AddTransactionActivity.intentFactory.createEditSaleIntent(
                context,
                (item as SaleItem).amount
            )
        )
    }

    override fun invoke() {
        onClick()
    }
}
