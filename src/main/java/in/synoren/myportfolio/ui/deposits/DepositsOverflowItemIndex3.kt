/*
 * Draws a radio button with a null onClick, shown selected only when index equals 3.
 */
package `in`.synoren.myportfolio.ui.deposits

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable

internal class DepositsOverflowItemIndex3(private val index: Int) {
    @Composable
    fun render() {
        RadioButton(selected = index == 3, onClick = null)
    }
}
