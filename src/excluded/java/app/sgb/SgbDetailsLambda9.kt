/*
 * Composable lambda showing one Text with Strings.sgbDetailsActionTitle, identical in output to
 * SgbDetailsLambda12, resolved during composition.
 */
package app.sgb

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.Strings

internal object SgbDetailsLambda9 {
  public val content: @Composable () -> Unit = {
    Text(stringResource(Strings.sgbDetailsActionTitle))
  }
}
