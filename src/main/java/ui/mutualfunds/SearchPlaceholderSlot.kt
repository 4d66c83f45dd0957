/*
 * Shows the given text as the search field placeholder, using default Text styling.
 */
package ui.mutualfunds

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The search-field placeholder text. */
private class SearchPlaceholderSlot(private val text: String) {
    @Composable
    fun drawPlaceholder() {
        Text(text = text)
    }
}
