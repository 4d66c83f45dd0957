/*
 * Shows a radio button that is selected only when option equals 3.
 */
package app.sgb

import androidx.compose.material.RadioButton
import androidx.compose.runtime.Composable

class ThreeRadioOption(
    private val option: Int,
) {
    @Composable
    fun renderThreeRadio() {
        // The onClick is null, so the button handles no clicks itself.
        RadioButton(selected = option == 3, onClick = null)
    }
}
