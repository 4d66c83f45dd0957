/*
 * Supplies composable lambdas for a profile dialog: the title text from the app's string
 * resources, and a cancel label from the platform's own strings.
 */
package app.ui.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.Strings

object AddProfileDialogSingletons {
    val lambda1 =
        @Composable
        {
            Text(stringResource(Strings.addProfileDialogTitle))
        }

    val lambda2: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(android.R.string.cancel))
        }
}
