/*
 * Compose item content that draws the options bar for the one TransactionsInStockState it was
 * built with.
 */
package `in`.synoren.myportfolio.ui.stocks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class TransactionsItemContent(private val state: TransactionsInStockState) {

    @Composable
    fun content(scope: LazyItemScope) {
        drawOptionsBar(state)
    }
}
