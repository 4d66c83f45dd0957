/*
 * Shows a radio button with no click handler, selected only when option is 0.
 */
package `in`.synoren.myportfolio.ui

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable

class MenuOptionContent(val option: Int) {
    @Composable
    fun ShowContent() {
        RadioButton(
            if (option == 0) true else false,
            null
        )
    }
}
