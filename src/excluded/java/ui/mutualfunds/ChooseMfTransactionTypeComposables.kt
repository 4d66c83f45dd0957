/*
 * Holds one composable lambda that renders TransactionInPpfTable.Spacer with a modifier built from
 * Modifier and 8.dp, for use between lazy list items.
 */
package ui.mutualfunds

import androidx.compose.foundation.layout.E_2
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import layout.TransactionInPpfTable

/** Composable lambdas shared by the mutual fund transaction type chooser. */
internal object ChooseMfTransactionTypeComposables {
    /**
     * The LazyItemScope receiver lets this value be passed directly as the content of a lazy list
     * item, where it draws only the spacer.
     */
    val itemSpacer: @Composable (LazyItemScope.() -> Unit) = {
        TransactionInPpfTable.Spacer(
            E_2.i(
                Modifier,
                8.dp
            )
        )
    }
}
