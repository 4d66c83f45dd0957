/*
 * Keeps a scrollable tab row's container colour in step with a top app bar's scroll state. The
 * scroll behaviour's overlapped fraction is reduced to a flag that is either 0 or 1. That flag
 * goes to blend along with the surface and surface-container colours, and the result is animated
 * with a spring before ScrollableTabRow gets it.
 */
package app.ui.common

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * A scrollable tab row under a top app bar: like the bar, it takes the scrolled container colour
 * once content slides under it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScrollingTabRow(
    scrollBehavior: TopAppBarScrollBehavior,
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    edgePadding: Dp = TabRowDefaults.ScrollableTabRowEdgeStartPadding,
    divider: @Composable () -> Unit = { HorizontalDivider() },
    tabs: @Composable () -> Unit,
) {
    // Keyed on scrollBehavior, so a new behaviour gets a new derived state. derivedStateOf
    // notifies readers only when the flag flips, not on every scrolled pixel.
    val overlap by remember(scrollBehavior) {
        // The 0.01 threshold treats a tiny overlap as none. For example, 0.005 gives 0f and 0.3
        // gives 1f, so blend only ever sees one of two values.
        derivedStateOf { if (scrollBehavior.state.overlappedFraction > 0.01f) 1f else 0f }
    }
    val containerColor by animateColorAsState(
        blend(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.surfaceContainer, overlap),
        animationSpec = spring(stiffness = 400f),
    )
    ScrollableTabRow(
        selectedTabIndex = selectedTabIndex,
        modifier = modifier,
        containerColor = containerColor,
        edgePadding = edgePadding,
        divider = divider,
        tabs = tabs,
    )
}
