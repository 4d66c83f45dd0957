/*
 * Click callback that opens AddTransactionActivity to edit a bonus, building the edit intent from
 * the row's amount each time it is invoked.
 */
package `in`.synoren.myportfolio.ui.stocks

import `in`.synoren.myportfolio.ui.stocks.TransactionsInStockState.BonusItem
import android.content.Context
import app.ui.common.TypedValue

internal class EditBonusClick(
    private val context: Context,
    private val item: TypedValue
) : () -> Unit {

    fun onClick() {
        // The launch uses the stored context, and the cast throws ClassCastException for anything
        // but a BonusItem.
        context.startActivity(
            AddTransactionActivity.intentFactory.createEditBonusIntent(
                context,
                (item as BonusItem).amount
            )
        )
    }

    override fun invoke() {
        onClick()
    }
}
