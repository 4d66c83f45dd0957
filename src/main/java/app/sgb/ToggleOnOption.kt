/*
 * Shows a radio button that is selected only when checked is true.
 */
package app.sgb

import androidx.compose.material.RadioButton
import androidx.compose.runtime.Composable

class ToggleOnOption(
    private val checked: Boolean,
) {
    @Composable
    fun renderToggleOn() {
        // The onClick is null, so the button handles no clicks itself.
        RadioButton(selected = checked, onClick = null)
    }
}
