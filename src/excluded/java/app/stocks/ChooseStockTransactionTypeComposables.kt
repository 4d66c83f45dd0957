/*
 * Keeps a single spacer lambda with a p_2 receiver that adds a fixed 8.dp gap, and its getter
 * returns that same instance each time.
 */
package app.stocks

import F.p_2
import androidx.compose.foundation.layout.E_2
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val spacerItem: @Composable p_2.() -> Unit = { Spacer(modifier = E_2.i(Modifier, 8.dp)) }

object ChooseStockTransactionTypeComposables {
    fun getSpacerItem(): @Composable p_2.() -> Unit {
        return spacerItem
    }
}
