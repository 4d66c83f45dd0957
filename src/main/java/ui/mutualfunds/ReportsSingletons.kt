package ui.mutualfunds

import androidx.compose.runtime.Composable

/**
 * Holds the composable lambdas of the reports screen.
 */
object ReportsSingletons {
    /**
     * Emits nothing, so any slot given this lambda stays empty.
     */
    val reportsPlaceholder: @Composable () -> Unit =
        @Composable { }
}
