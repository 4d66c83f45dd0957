/*
 * A composable lambda that passes B1_2.a true only when option equals 0, plus null.
 */
package ui.mutualfunds

import Z.B1_2

import androidx.compose.runtime.Composable

private class FilterOptionZero(private val option: Int) : @Composable () -> Unit {
    @Composable override fun invoke() { renderContent() }

    @Composable
    private fun renderContent() {
        B1_2.a(option == 0, null)
    }
}
