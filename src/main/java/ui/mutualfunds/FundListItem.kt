/*
 * Draws a lazy-list item that passes the bottom value of padding, resolved by
 * calculateBottomPadding, to Space.
 */
package ui.mutualfunds

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.common.Space

class FundListItem(
    private val padding: PaddingValues
) {
    @Composable
    fun LazyItemScope.drawItem() {
        Space(padding.calculateBottomPadding())
    }
}
