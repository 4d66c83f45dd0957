/*
 * Shows a radio button that is selected only when checked is false.
 */
package app.sgb

import androidx.compose.material.RadioButton
import androidx.compose.runtime.Composable

class ToggleOffOption(
    private val checked: Boolean,
) {
    @Composable
    fun renderToggleOff() {
        // The onClick is null, so the button handles no clicks itself.
        RadioButton(selected = !checked, onClick = null)
    }
}
