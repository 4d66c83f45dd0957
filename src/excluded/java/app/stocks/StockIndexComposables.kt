/*
 * Provides ready-made composable lambdas for a stock indices screen: text from string resources,
 * icons drawn with no content description, a thin spacer, and a trailing list spacer whose height
 * depends on enabledState. Apart from the list spacer, each lambda draws one fixed element.
 */
package app.stocks

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.resources.Strings
import app.ui.common.VerticalSpace
import app.ui.composables.enabledState

/**
 * Because these are vals on an object, each lambda is created once and the same instance is reused
 * by every caller.
 */
internal object StockIndexComposables {

    val lambda1 : @Composable () -> Unit =
        { Text(stringResource(Strings.stockIndicesTitle)) }
    val lambda2 : @Composable () -> Unit =
        { Icon(Icons.Default.Refresh, null) }
    val lambda3 : @Composable () -> Unit =
        { Text(stringResource(Strings.stockIndicesLabel)) }
    val lambda4 : @Composable () -> Unit =
        { Spacer(Modifier.height(1.dp)) }
    val lambda5 : @Composable () -> Unit =
        { Icon(Icons.Default.Info, null) }
    val lambda6 : @Composable (LazyItemScope.() -> Unit) =
        {
            // Bottom space of the list; includes the navigation bar inset unless enabledState is set
            val height = if (!enabledState.current) {
                // Reading density from the composition keeps the pixel-to-dp conversion tied to
                // the current screen.
                val density = LocalDensity.current
                // Worked example: a bottom inset of 63 px at density 2.625 gives 24.dp, so the
                // spacer is 96.dp.
                val padding = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
                72.dp + padding
            } else {
                72.dp
            }
            VerticalSpace(height)
        }
}
