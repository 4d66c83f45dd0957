package `in`.synoren.myportfolio.ui.deposits

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable

@Suppress("UnnecessaryVariable")
internal class DepositsOverflowItemSelectedTrue(private val selected: Boolean) {
    @Composable
    fun render() {
        val selected = selected
        val showSelectedIcon = selected
        // onClick is null, so this button only shows state and takes no clicks itself.
        RadioButton(selected = showSelectedIcon, onClick = null)
    }
}
