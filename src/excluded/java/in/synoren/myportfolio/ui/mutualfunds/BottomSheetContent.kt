/*
 * Closes a bottom sheet from an icon button: a click launches a coroutine that animates the sheet
 * hidden, and when that job finishes, the dismiss callback runs only if the sheet is no longer
 * showing.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import shared.IconContents

@OptIn(ExperimentalMaterial3Api::class)
private class BottomSheetContent(
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val onDismiss: () -> Unit
) {
    /**
     * This runs as the completion handler for any outcome, including cancellation, and ignores the
     * throwable; the visibility check alone decides whether onDismiss fires.
     */
    private fun dismissIfNotCancelled(it: Throwable?) {
        if (!sheetState.isVisible) {
            onDismiss()
        }
    }

    // Hides the sheet, then reports the dismissal once it is no longer visible.
    private fun launchDismiss() {
        scope
            .launch { sheetState.hide() }
            .invokeOnCompletion(::dismissIfNotCancelled)
    }

    @Composable
    fun composeContent() {
        // Remembered on scope, sheetState and onDismiss, so the button keeps the same lambda
        // across recompositions until one of them changes.
        val onClick =
            remember(scope, sheetState, onDismiss) {
                {
                    launchDismiss()
                    Unit
                }
            }
        IconButton(onClick, content = IconContents.getIconLabelSeven())
    }
}
