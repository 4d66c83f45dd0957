/*
 * Shows the given scheme info's name as one Material 3 Text element.
 */
package ui.mutualfunds

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import mutualfund.SchemeInfo

class TitleSlot(
    private val schemeInfo: SchemeInfo
) {
    @Composable
    fun render() {
        Text(text = schemeInfo.name)
    }
}
