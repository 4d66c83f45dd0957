/*
 * Draws an icon button whose content is the text Action and which invokes the supplied onClick
 * callback.
 */
package ui.mutualfunds

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ActionSlot(
    private val onClick: () -> Unit
) {
    @Composable
    fun render() {
        IconButton(onClick = onClick) { Text(text = "Action") }
    }
}
