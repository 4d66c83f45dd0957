/*
 * Holds fixed composable lambdas, each built once, for a screen to use as its slot content. They
 * are a title text, an info icon with no content description, an empty slot, confirm and cancel
 * labels and a message text, and each one reads its string from resources when composed.
 */
package app.ui.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.Strings

/**
 * Singleton to hold the composable lambdas used in the investments screen
 */
internal object ComposableSingletons {
    val lambda1: @Composable () -> Unit = { Text(stringResource(Strings.titleText)) }
    val lambda2: @Composable () -> Unit = { Icon(Icons.Default.Info, contentDescription = null) }
    val lambda3: @Composable () -> Unit = { }
    /**
     * This lambda and the next take a RowScope receiver, so they fit slots whose content is laid
     * out in a row.
     */
    val lambda4: @Composable RowScope.() -> Unit = { Text(stringResource(Strings.confirmText)) }
    val lambda5: @Composable RowScope.() -> Unit = { Text(stringResource(android.R.string.cancel)) }
    val lambda6: @Composable () -> Unit = { Text(stringResource(Strings.messageText)) }
}
