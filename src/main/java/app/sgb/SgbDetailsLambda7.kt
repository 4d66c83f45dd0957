/*
 * Composable lambda with an empty body; invoking it emits no UI.
 */
package app.sgb

import androidx.compose.runtime.Composable

internal object SgbDetailsLambda7 {
  public val content: @Composable () -> Unit = {}
}
