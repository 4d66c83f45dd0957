/*
 * Suspends the calling coroutine while the given Material 3 sheet state animates the sheet hidden,
 * so it must run in a coroutine.
 */
package ui.mutualfunds

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

/**
 * Hides the adjust-for-split bottom sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
suspend fun HideSheetCoroutine(sheetState: SheetState) {
    sheetState.hide()
}
