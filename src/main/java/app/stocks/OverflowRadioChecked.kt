/*
 * Draws a RadioButton selected exactly when checked is true; its null onClick means it takes no
 * clicks.
 */
package app.stocks

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable

private class OverflowRadioChecked(private val checked: Boolean) {
    @Composable
    fun drawOption() {
        RadioButton(
            selected = checked,
            onClick = null,
        )
    }
}
