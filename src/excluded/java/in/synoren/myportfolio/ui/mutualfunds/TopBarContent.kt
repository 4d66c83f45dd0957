/*
 * Shows a top bar back icon button that calls onBack directly when clicked.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import shared.IconContents

private class TopBarContent(private val onBack: () -> Unit) {
    @Composable
    fun composeTopBar() {
        IconButton(onBack, content = IconContents.getBackIconTwo())
    }
}
