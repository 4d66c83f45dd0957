/*
 * Composable lambda showing one Text whose string, Strings.sgbDetailsAlternativeLabel, is resolved
 * from resources during each composition.
 */
package app.sgb

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.Strings

internal object SgbDetailsLambda15 {
  public val content: @Composable () -> Unit = {
    Text(stringResource(Strings.sgbDetailsAlternativeLabel))
  }
}
