/*
 * Wraps content in a Box that shows the material pull-to-refresh indicator, driven only by the
 * caller's refreshing flag. The pull gesture is disabled, so dragging never starts a refresh.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package app.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * The default indicator reads the same state that is passed to the modifier, so a custom state is
 * shared by both.
 */
@Composable
fun DumbPullToRefreshBox(
    refreshing: Boolean,
    modifier: Modifier = Modifier,
    state: PullToRefreshState = rememberPullToRefreshState(),
    contentAlignment: Alignment = Alignment.TopStart,
    indicator: @Composable BoxScope.() -> Unit = {
        PullToRefreshDefaults.Indicator(
            modifier = Modifier.align(Alignment.TopCenter),
            isRefreshing = refreshing,
            state = state
        )
    },
    content: @Composable BoxScope.() -> Unit
) = Box(
    modifier = modifier.pullToRefresh(refreshing, state, enabled = false) {
        // no-op
    },
    contentAlignment = contentAlignment
) {
    // Content is drawn first, so the indicator drawn after it sits on top.
    content()
    indicator()
}
