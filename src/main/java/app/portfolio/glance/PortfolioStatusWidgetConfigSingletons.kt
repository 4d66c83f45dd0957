/*
 * Holds a shared Material3 title composable that reads "Select profile".
 */
package app.portfolio.glance

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PortfolioStatusWidgetConfigSingletons {
    val selectProfileTitle: @Composable () -> Unit = {
        Text(
                text = "Select profile",
        )
    }
}
