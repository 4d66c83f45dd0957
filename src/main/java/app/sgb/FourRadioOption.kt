/*
 * Shows a radio button that is selected only when option equals 4.
 */
package app.sgb

import androidx.compose.material.RadioButton
import androidx.compose.runtime.Composable

class FourRadioOption(
    private val option: Int,
) {
    @Composable
    fun renderFourRadio() {
        // The onClick is null, so the button handles no clicks itself.
        RadioButton(selected = option == 4, onClick = null)
    }
}
