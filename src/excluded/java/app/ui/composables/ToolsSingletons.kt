/*
 * Supplies the tools screen's label text and icon as composable lambdas, built once and reused by
 * every caller.
 */
package app.ui.composables

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.R

// Composable lambdas shared by the tools screen.
internal object ToolsSingletons {
    val labelText: @Composable () -> Unit = {
        Text(stringResource(R.string.tools_label))
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    val labelIcon: @Composable () -> Unit = {
        Icon(
            W.q_2.a(T.a_2.a.a()), contentDescription = null
        )
    }
}
