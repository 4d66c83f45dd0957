/*
 * Composable lambda emitting one Spacer whose modifier is built by K_2.x from Modifier and 1.dp,
 * with no other content.
 */
package app.sgb

import androidx.compose.foundation.layout.K_2
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object SgbDetailsLambda5 {
  public val content: @Composable () -> Unit = {
      Spacer(modifier = K_2.x(Modifier, 1.dp))
  }
}
