/*
 * Shows a radio button that is selected only when option equals 2.
 */
package app.sgb

import androidx.compose.material.RadioButton
import androidx.compose.runtime.Composable

class SelectedRadioOption(
    private val option: Int,
) {
    @Composable
    fun renderSelectedRadio() {
        // The onClick is null, so the button handles no clicks itself.
        RadioButton(selected = option == 2, onClick = null)
    }
}
