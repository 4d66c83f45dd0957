/*
 * Keeps one composable lambda that draws an 8 dp spacer as a lazy-list item, created once and
 * shared by every use.
 */
package app.ui.deposits

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
    val chooseDepositTypeLambda: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.height(8.dp)) }

}
