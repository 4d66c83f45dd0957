/*
 * Supplies two RowScope composable lambdas, usable as row-based slot content such as a button's,
 * showing fixed English labels for reporting issues and suggesting ideas.
 */
package `in`.synoren.myportfolio.ui.preferences

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ContactUsHomeScreenComposables {
    val reportIssueButtonContent: (@Composable RowScope.() -> Unit) = {
        Text(text = "Report an issue")
    }

    val suggestIdeaButtonContent : (@Composable RowScope.() -> Unit) = {
        Text(text = "Suggest an idea")
    }
}
