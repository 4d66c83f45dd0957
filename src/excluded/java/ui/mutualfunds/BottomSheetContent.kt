/*
 * Wraps a click callback in a composable icon button that shows the scheme details navigation
 * icon.
 */
package ui.mutualfunds

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class BottomSheetContent(val onClick: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onClick, content = SchemeDetailsComposables.navigationIcon)
    }
}
