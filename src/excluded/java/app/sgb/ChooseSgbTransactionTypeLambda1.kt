/*
 * Holds a composable lambda with a p_2 receiver that emits one Spacer, its modifier built by E_2.i
 * from Modifier and 8.dp.
 */
package app.sgb

import F.p_2
import androidx.compose.foundation.layout.E_2
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ChooseSgbTransactionTypeLambda1 {
  public val content: @Composable p_2.() -> Unit = {
      Spacer(modifier = E_2.i(Modifier, 8.dp))
  }
}
