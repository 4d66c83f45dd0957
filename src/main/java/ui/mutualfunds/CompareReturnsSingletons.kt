/*
 * Keeps the compare-returns screen's content lambdas in a singleton, so each is created once and
 * the same instance is reused by every caller. The RowScope labels fit button content slots, and
 * itemSpacer's LazyGridItemScope receiver lets it be placed as a grid item.
 */
package ui.mutualfunds

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.resources.Strings
import app.ui.composables.enabledState
import app.ui.common.VerticalSpace
import androidx.compose.runtime.Composable

/**
 * Holds the composable lambdas of the compare-returns screen.
 */
object CompareReturnsSingletons {
    val spacer: @Composable () -> Unit =
        @Composable { Spacer(Modifier.width(1.dp)) }

    val returnsIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }

    val sortIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.Filled.Add, null) }

    // Bottom space: 72dp, plus the bottom inset unless the local flag is set.
    val itemSpacer: @Composable LazyGridItemScope.() -> Unit =
        @Composable {
            // Reads enabledState.current on each invocation; when it is true the inset lookup is
            // skipped entirely and the height stays a constant 72dp.
            val microDp = if (!enabledState.current) {
                val density = LocalDensity.current
                // getBottom returns whole pixels, so the density is needed to convert it before
                // adding dp: 126 px at density 3.0 becomes 42dp, giving a 114dp spacer.
                val safeAreaPadding = WindowInsets.navigationBars.getBottom(density)
                with(density) { safeAreaPadding.toDp() } + 72.dp
            } else 72.dp
            VerticalSpace(microDp)
        }

    val icon: @Composable () -> Unit =
        @Composable { Icon(Icons.Outlined.Delete, null) }

    /**
     * This label and the next two look up their string resources each time they compose.
     */
    val textButtonLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(Strings.textButtonText)) }

    val outlinedButtonLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(Strings.firstOutlinedButtonText)) }

    val outlinedButtonTextLabel: @Composable RowScope.() -> Unit =
        @Composable { Text(stringResource(Strings.secondOutlinedButtonText)) }

    val compareTitle: @Composable () -> Unit =
        @Composable { Text("Compare returns") }
}
