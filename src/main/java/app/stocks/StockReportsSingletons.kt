/*
 * Holds one empty composable lambda, reused as content that draws nothing.
 */
package app.stocks

import androidx.compose.runtime.Composable

internal object StockReportsSingletons {
    val content: @Composable () -> Unit = { }
}
