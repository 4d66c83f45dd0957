/*
 * Suspends until the pager finishes animating to the page at pendingIndex.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToItemCoroutine(
    pagerState: PagerState,
    pendingIndex: Int
) {
    pagerState.animateScrollToPage(pendingIndex)
}
