/*
 * Displays the given scheme's name as plain text in a composable.
 */
package ui.mutualfunds

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import mutualfund.SchemeInfo

/**
 * Title to be displayed.
 */
class TitleText(val schemeInfo: SchemeInfo) {
    @Composable
    operator fun invoke() {
        Text(schemeInfo.name)
    }
}
