/*
 * Renders one row of a lazy transactions list by looking up the item at a position and picking a
 * drawing function by its type. Purchase, sale, bonus and dividend rows each get two new callbacks
 * on every call: an edit callback holding the context and a delete callback holding the shared
 * u0_2 object. Group rows get no callbacks. The flag is forwarded to the purchase, sale and bonus
 * draws only.
 */
package `in`.synoren.myportfolio.ui.stocks

import `in`.synoren.myportfolio.ui.stocks.TransactionsInStockState.BonusItem
import `in`.synoren.myportfolio.ui.stocks.TransactionsInStockState.DividendItem
import `in`.synoren.myportfolio.ui.stocks.TransactionsInStockState.GroupItem
import `in`.synoren.myportfolio.ui.stocks.TransactionsInStockState.PurchaseItem
import `in`.synoren.myportfolio.ui.stocks.TransactionsInStockState.SaleItem
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.common.TypedValue
import e0.u0_2

class ItemsContentLambda(
    private val items: List<TypedValue>,
    private val flag: Boolean,
    private val context: Context,
    private val schemeDetails: u0_2
) {

    // Draws the row matching the type of the item at the given position; other types draw nothing.
    @Composable
    fun itemContent(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException unless index lies in 0 until items.size.
        val item = items[index]
        when (item) {
            is GroupItem -> drawGroupItem(item)
            is PurchaseItem -> drawPurchaseItem(
                item,
                flag,
                EditBuyClick(context, item),
                DeleteBuyClick(item, schemeDetails)
            )

            is SaleItem -> drawSaleItem(
                item,
                flag,
                EditSellClick(context, item),
                DeleteSellClick(item, schemeDetails)
            )

            is BonusItem -> drawBonusItem(
                item,
                flag,
                EditBonusClick(context, item),
                DeleteBonusClick(item, schemeDetails)
            )

            is DividendItem -> drawDividendItem(
                item,
                EditSplitClick(context, item),
                DeleteSplitClick(item, schemeDetails)
            )
        }
    }
}
