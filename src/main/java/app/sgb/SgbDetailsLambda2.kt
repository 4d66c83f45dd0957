/*
 * Row-scoped composable lambda showing one Text with the platform's android.R.string.cancel label,
 * resolved for the current configuration during composition.
 */
package app.sgb

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal object SgbDetailsLambda2 {
  public val content: @Composable RowScope.() -> Unit = {
      Text(stringResource(android.R.string.cancel))
  }
}
