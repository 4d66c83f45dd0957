/*
 * Click callback that opens AddTransactionActivity to edit a purchase, building the edit intent
 * from the row's amount each time it is invoked.
 */
package `in`.synoren.myportfolio.ui.stocks

import `in`.synoren.myportfolio.ui.stocks.TransactionsInStockState.PurchaseItem
import android.content.Context
import app.ui.common.TypedValue

internal class EditBuyClick(
    private val context: Context,
    private val item: TypedValue
) : () -> Unit {

    fun onClick() {
        // The launch uses the stored context, and the cast throws ClassCastException for anything
        // but a PurchaseItem.
        context.startActivity(
            AddTransactionActivity.intentFactory.createEditPurchaseIntent(
                context,
                (item as PurchaseItem).amount
            )
        )
    }

    override fun invoke() {
        onClick()
    }
}
