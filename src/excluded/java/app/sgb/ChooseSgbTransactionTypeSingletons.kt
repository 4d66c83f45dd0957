/*
 * Exposes ChooseSgbTransactionTypeLambda1's spacer lambda as lambda1, reading it once when this
 * object initializes.
 */
package app.sgb

import F.p_2
import androidx.compose.runtime.Composable

@kotlin.Suppress("ObjectPropertyName", "PrivatePropertyName", "MayBeConstant", "LocalVariableName")
internal object ChooseSgbTransactionTypeSingletons {
  internal val lambda1: @Composable p_2.() -> Unit =
      ChooseSgbTransactionTypeLambda1.content
}
