/*
 * Draws a RadioButton that inverts checked, so checked = true shows unselected; it takes no
 * clicks.
 */
package app.stocks

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable

private class OverflowRadioUnchecked(private val checked: Boolean) {
    @Composable
    fun drawOption() {
        RadioButton(
            selected = !checked,
            onClick = null,
        )
    }
}
