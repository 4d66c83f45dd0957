package `in`.synoren.myportfolio.ui.preferences

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable

/**
 * The plain filled button of the contact-us screens.
 */
@Composable
fun SystemDefaultButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    Button(onClick = onClick, content = content)
}
