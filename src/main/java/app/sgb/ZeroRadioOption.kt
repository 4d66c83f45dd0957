/*
 * Shows a radio button that is selected only when option equals 0.
 */
package app.sgb

import androidx.compose.material.RadioButton
import androidx.compose.runtime.Composable

class ZeroRadioOption(
    private val option: Int,
) {
    @Composable
    fun renderZeroRadio() {
        // The onClick is null, so the button handles no clicks itself.
        RadioButton(selected = option == 0, onClick = null)
    }
}
