/*
 * Holds one composable lambda that shows the localized please-wait text, inside a private object.
 */
package `in`.synoren.myportfolio.ui.preferences

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.Strings

private object ContactUsIssueDetectionComposables {
    val issueDetectionLambda = @Composable {
        Text(text = stringResource(Strings.please_wait))
    }
}
