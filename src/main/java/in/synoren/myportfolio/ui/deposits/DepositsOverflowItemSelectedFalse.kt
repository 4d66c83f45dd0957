/*
 * Draws a radio button with a null onClick, shown selected when selected is false.
 */
package `in`.synoren.myportfolio.ui.deposits

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable

internal class DepositsOverflowItemSelectedFalse(private val selected: Boolean) {
    @Composable
    fun render() {
        RadioButton(selected = !selected, onClick = null)
    }
}
