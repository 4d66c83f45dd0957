/*
 * Shows one page of a pager for a given portfolio and scheme, choosing the page's content by its
 * index and passing it shared content padding.
 */
package ui.mutualfunds

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import `in`.synoren.myportfolio.ui.mutualfunds.transactionsInScheme
import subscriptions.LocalIsLoaded

class PagerPage(val portfolioId: Long, val schemeId: Long) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // When LocalIsLoaded is false, the bottom padding adds the navigation bar inset. For
        // example, a 48 px inset at density 2 becomes 24 dp, so the bottom padding is 32 dp.
        val simple = if (!LocalIsLoaded.current) {
            val density = LocalDensity.current
            // Bottom padding also clears the navigation bar
            PaddingValues(8.dp, 8.dp, 8.dp, 8.dp + with(density) { WindowInsets.navigationBars.getBottom(density).toDp() })
        } else PaddingValues(8.dp)
        // Only indices 0 to 2 have content. Any other page index renders nothing.
        when (page) {
        0 -> mfSummary(portfolioId, schemeId, simple)
        1 -> transactionsInScheme(portfolioId, schemeId, simple)
        2 -> schemePerformanceDetails(portfolioId, schemeId, simple)
        else -> {
        }
        }
    }
}
