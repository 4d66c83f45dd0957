/*
 * Shows one menu entry's string as a plain Material 3 Text.
 */
package ui.mutualfunds

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class FourthOptionText(
    private val text: String
) {
    @Composable
    fun renderText() {
        Text(text = text)
    }
}
