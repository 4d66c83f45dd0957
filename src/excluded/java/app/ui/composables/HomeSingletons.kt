/*
 * Holds one composable lambda, built once, that shows the home action label as text in a
 * row-scoped slot.
 */
package app.ui.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.Strings

object HomeSingletons {
    val lambda1: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(Strings.homeAction))
        }
}
