/*
 * Emits one tab per title. The tab whose index equals the pager's current page is marked selected,
 * and tapping a tab starts a coroutine in the supplied scope that moves the pager to that page.
 */
package ui.mutualfunds

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TabRowContent(val titles: List<String>, val pagerState: PagerState, val coroutineScope: CoroutineScope) {
    @Composable
    operator fun invoke() {
        for (item in titles.withIndex()) {
            Tab(
                selected = item.index == pagerState.currentPage,
                onClick = { selectTab(coroutineScope, pagerState, item.index) },
                text = { TabLabel(item.value)() }
            )
        }
    }

    private fun selectTab(coroutineScope: CoroutineScope, pagerState: PagerState, index: Int) {
        // scrollToPage suspends, so it must run inside a launched coroutine. It jumps straight to
        // the page without animating.
        coroutineScope.launch {
            pagerState.scrollToPage(index)
        }
    }
}
