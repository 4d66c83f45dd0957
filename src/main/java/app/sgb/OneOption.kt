/*
 * Shows a radio button that is selected only when option equals 1.
 */
package app.sgb

import androidx.compose.material.RadioButton
import androidx.compose.runtime.Composable

class OneOption(
    private val option: Int,
) {
    @Composable
    fun renderOneOption() {
        // The onClick is null, so the button handles no clicks itself.
        RadioButton(selected = option == 1, onClick = null)
    }
}
