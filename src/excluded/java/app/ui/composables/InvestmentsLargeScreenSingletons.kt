/*
 * Keeps three composable lambdas built once as object fields: two icons drawn with no content
 * description, so screen readers get no label, and a horizontal space one dp wide.
 */
package app.ui.composables

import T.a_2
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.ui.common.HorizontalSpace

object InvestmentsLargeScreenSingletons {
    val lambda1 = @Composable { Icon(W.n_2.a(a_2.a.a()), contentDescription = null) }

    val lambda2 =
        @Composable
        {
            HorizontalSpace(1.dp)
        }

    val lambda3 = @Composable { Icon(W.a_2.a(a_2.a.a()), contentDescription = null) }
}
