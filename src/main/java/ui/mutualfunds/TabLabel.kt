/*
 * Renders a tab's title on a single line and ends overflowing text with an ellipsis. invoke just
 * delegates to the private Label.
 */
package ui.mutualfunds

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

class TabLabel(val text: String) {
    @Composable
    operator fun invoke() {
        Label()
    }

    @Composable
    private fun Label() {
        Text(text, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
