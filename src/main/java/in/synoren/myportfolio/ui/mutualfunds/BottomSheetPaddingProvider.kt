/*
 * Supplies bottom sheet content padding of 0 dp on every side: the start is set explicitly and the
 * rest by default.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

private object BottomSheetPaddingProvider {
    @Composable
    fun bottomSheetPadding(): PaddingValues = PaddingValues(start = 0.dp)
}
