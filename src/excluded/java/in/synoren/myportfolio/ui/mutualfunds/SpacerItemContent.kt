/*
 * Renders a vertical gap in a lazy list item that is 8 dp taller than the given height, so 16 dp
 * yields 24 dp.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import common.VerticalSpace

private class SpacerItemContent(private val height: Dp) {
    @Composable
    fun spacerContent(
        lazyItemScope: LazyItemScope,
    ) {
        VerticalSpace(height + 8.dp)
    }
}
