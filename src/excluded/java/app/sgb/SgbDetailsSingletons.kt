/*
 * Collects the fifteen SgbDetailsLambdaN content lambdas as lambda1 through lambda15, each
 * property referencing the instance its source object exposes and read once when this object
 * initializes.
 */
package app.sgb

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@kotlin.Suppress("ObjectPropertyName", "PrivatePropertyName", "MayBeConstant", "LocalVariableName")
internal object SgbDetailsSingletons {
  /**
   * Only lambda1 and lambda2 carry a RowScope receiver; they show the platform OK and Cancel
   * labels and must be invoked from a row scope.
   */
  internal val lambda1: @Composable RowScope.() -> Unit =
      SgbDetailsLambda1.content

  internal val lambda2: @Composable RowScope.() -> Unit =
      SgbDetailsLambda2.content

  /**
   * The remaining thirteen take no receiver, so any composable slot of type () -> Unit accepts
   * them.
   */
  internal val lambda3: @Composable () -> Unit =
      SgbDetailsLambda3.content

  internal val lambda4: @Composable () -> Unit =
      SgbDetailsLambda4.content

  internal val lambda5: @Composable () -> Unit =
      SgbDetailsLambda5.content

  internal val lambda6: @Composable () -> Unit =
      SgbDetailsLambda6.content

  /**
   * lambda7 emits nothing, so a slot given it stays empty.
   */
  internal val lambda7: @Composable () -> Unit =
      SgbDetailsLambda7.content

  internal val lambda8: @Composable () -> Unit =
      SgbDetailsLambda8.content

  /**
   * lambda9 and lambda12 show the same action title string.
   */
  internal val lambda9: @Composable () -> Unit =
      SgbDetailsLambda9.content

  internal val lambda10: @Composable () -> Unit =
      SgbDetailsLambda10.content

  internal val lambda11: @Composable () -> Unit =
      SgbDetailsLambda11.content

  internal val lambda12: @Composable () -> Unit =
      SgbDetailsLambda12.content

  internal val lambda13: @Composable () -> Unit =
      SgbDetailsLambda13.content

  internal val lambda14: @Composable () -> Unit =
      SgbDetailsLambda14.content

  internal val lambda15: @Composable () -> Unit =
      SgbDetailsLambda15.content
}
