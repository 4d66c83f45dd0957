/*
 * Wraps a selection flag as a composable lambda that passes it unchanged, with null, to B1_2.a.
 */
package ui.mutualfunds

import Z.B1_2

import androidx.compose.runtime.Composable

private class FilterEnabled(private val selected: Boolean) : @Composable () -> Unit {
    @Composable override fun invoke() { renderContent() }

    @Composable
    private fun renderContent() {
        B1_2.a(selected, null)
    }
}
