/*
 * Holds a TransactionsInSchemeState so that a lazy list item can draw the options bar from it.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TransactionItemContent(private val state: TransactionsInSchemeState) {
    @Composable
    fun renderItem(scope: LazyItemScope) {
        Showoptionsbar(state)
    }
}
