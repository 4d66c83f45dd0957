/*
 * Draws a RadioButton selected only when value equals 1; with onClick null, the button handles no
 * clicks.
 */
package app.stocks

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable

private class OverflowSortOption1(private val value: Int) {
    @Composable
    fun drawOption() {
        RadioButton(
            selected = value == 1,
            onClick = null,
        )
    }
}
