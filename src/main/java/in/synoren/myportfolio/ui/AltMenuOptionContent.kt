/*
 * Shows a radio button with no click handler, selected only when option is 1.
 */
package `in`.synoren.myportfolio.ui

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable

class AltMenuOptionContent(val option: Int) {
    @Composable
    fun ShowContent() {
        RadioButton(
            if (option == 1) true else false,
            null
        )
    }
}
