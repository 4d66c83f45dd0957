/*
 * Draws a radio button with a null onClick, shown selected only when index equals 0.
 */
package `in`.synoren.myportfolio.ui.deposits

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable

internal class DepositsOverflowItemIndex0(private val index: Int) {
    @Composable
    fun render() {
        RadioButton(selected = index == 0, onClick = null)
    }
}
