/*
 * Draws one row of a lazy transaction list by checking the runtime type of the item at the given
 * index and calling the matching Show function. For each row it wires the taps. A click starts
 * AddTransactionActivity with an intent built from the item's amount. A cross click writes an
 * (amount, flag) pair into the shared pendingDeleteState. On investment rows, a long click asks
 * the selector to toggle the missed status.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.ui.common.TypedValue
import ui.mutualfunds.TransactionsInSchemeModel

/**
 * pendingDeleteState is owned by the caller, and every cross click here overwrites its value with
 * a new pair.
 */
class LazyItemsContent(
    private val items: List<TypedValue>,
    private val isSelected: Boolean,
    private val context: Context,
    private val selector: TransactionsInSchemeModel,
    private val pendingDeleteState: MutableState<Pair<Long, Boolean>?>
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        scope.run {
            // An index outside items throws IndexOutOfBoundsException. Items of any other type
            // reach the empty else branch and draw nothing.
            when (val item = items[index]) {
                is TransactionsInSchemeState.GroupItem -> {
                    Showgroupitem(item)
                }
                is TransactionsInSchemeState.InvestmentItem -> {
                    // The delete flag is true only when sipId differs from -1L. So sipId 7 gives
                    // (amount, true), and sipId -1L gives (amount, false).
                    Showinvestmentitem(item, isSelected, onClick = {
                        context.startActivity(AddTransactionActivity.investmentIntent(context, item.amount))
                    }, onLongClick = {
                        selector.toggleTransactionStatusMissed(item.amount)
                    }, onCrossClick = {
                        pendingDeleteState.setPendingDeleteState(item.amount to (item.sipId != -1L))
                    })
                }
                is TransactionsInSchemeState.RedemptionItem -> {
                    // Here the flag comes from swpId in the same way: any value other than -1L
                    // gives true.
                    Showredemptionitem(item, isSelected, onClick = {
                        context.startActivity(AddTransactionActivity.redemptionIntent(context, item.amount))
                    }, onCrossClick = {
                        pendingDeleteState.setPendingDeleteState(item.amount to (item.swpId != -1L))
                    })
                }
                is TransactionsInSchemeState.DividendReinvestmentItem -> {
                    // Both dividend row types always pass false as the delete flag.
                    Showdividendreinvestmentitem(item, isSelected, onClick = {
                        context.startActivity(AddTransactionActivity.dividendReinvestmentIntent(context, item.amount))
                    }, onCrossClick = {
                        pendingDeleteState.setPendingDeleteState(item.amount to false)
                    })
                }
                is TransactionsInSchemeState.DividendPayoutItem -> {
                    // Unlike the other rows, dividend payout rows receive no isSelected value.
                    Showdividendpayoutitem(item, onClick = {
                        context.startActivity(AddTransactionActivity.dividendPayoutIntent(context, item.amount))
                    }, onCrossClick = {
                        pendingDeleteState.setPendingDeleteState(item.amount to false)
                    })
                }
                else -> {
                }
            }
        }
    }
}
