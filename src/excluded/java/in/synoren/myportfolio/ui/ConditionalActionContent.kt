/*
 * Shows an icon button with the shared action icon only when show is true, and otherwise emits
 * nothing.
 */
package `in`.synoren.myportfolio.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import app.ui.composables.ProfileLambdas

@Composable
fun ConditionalActionContent(show: Boolean, onClick: () -> Unit) {
    if (show) {
        IconButton(onClick, content = ProfileLambdas.instance.actionIconContent)
    }
}
