/*
 * Draws a RadioButton selected only when value equals 4; with onClick null, the button handles no
 * clicks.
 */
package app.stocks

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable

private class OverflowRadioCheck4(private val value: Int) {
    @Composable
    fun drawOption() {
        RadioButton(
            selected = value == 4,
            onClick = null,
        )
    }
}
