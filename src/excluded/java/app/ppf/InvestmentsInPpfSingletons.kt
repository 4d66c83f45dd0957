/*
 * Holds four fixed composable lambdas that show investment-related content: one icon and three
 * text labels. Each is built once, when the object is first used, so every caller gets the same
 * lambda instance.
 */
package app.ppf

import W.o_2
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.Strings

internal object InvestmentsInPpfSingletons {
    /**
     * Lambda 1
     */
    val lambda1 = @Composable {
        // The null contentDescription marks this icon as decorative, so accessibility services
        // skip it.
        Icon(
            imageVector = o_2.a(Icons.Default),
            contentDescription = null
        )
    }

    /**
     * Lambda 2
     */
    val lambda2 = @Composable {
        // This lambda has no RowScope receiver, so it fits a plain composable slot. The last two
        // lambdas can only run inside a row.
        Text(text = stringResource(Strings.investmentsActionText))
    }

    /**
     * Lambda 3
     */
    val lambda3: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Strings.investmentsFirstButtonText))
    }

    /**

     * Lambda 4
     */
    val lambda4: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(Strings.investmentsSecondButtonText)
        )
    }
}
