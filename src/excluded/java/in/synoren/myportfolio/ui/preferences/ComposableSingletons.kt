/*
 * Holds composable lambdas for the preferences screens: a title text, a back arrow icon and two
 * button labels. Each is stored once as a field, so callers reuse the same lambda instead of
 * building a new one on every composition.
 */
package `in`.synoren.myportfolio.ui.preferences

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import app.resources.Strings

internal object ComposableSingletons {

    /**
     * Renders the import-stocks title, cut off with an ellipsis when it is wider than the space
     * available.
     */
    val iconLambda1: @Composable () -> Unit = {
        Text(text = stringResource(Strings.importStocksTitle), overflow = TextOverflow.Ellipsis)
    }

    val arrowBackLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
    }

    val outlinedButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Strings.outlinedButtonLabel))
    }

    val buttonLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Strings.buttonLabel))
    }

}
