/*
 * Click callback that opens AddTransactionActivity to edit a dividend, building the edit intent
 * from the row's amount each time it is invoked.
 */
package `in`.synoren.myportfolio.ui.stocks

import `in`.synoren.myportfolio.ui.stocks.TransactionsInStockState.DividendItem
import android.content.Context
import app.ui.common.TypedValue

internal class EditSplitClick(
    private val context: Context,
    private val item: TypedValue
) : () -> Unit {

    fun onClick() {
        // The launch uses the stored context, and the cast throws ClassCastException for anything
        // but a DividendItem.
        context.startActivity(
            AddTransactionActivity.intentFactory.createEditDividendIntent(
                context,
                (item as DividendItem).amount
            )
        )
    }

    override fun invoke() {
        onClick()
    }
}
