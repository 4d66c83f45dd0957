package ui.mutualfunds

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.Strings

/**
 * Typed as a RowScope lambda so it can be passed directly as a button's content.
 */
object SummaryComposables {
    // Label content of a text button in the fund summary
    val content: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Strings.summaryAction))
    }
}
