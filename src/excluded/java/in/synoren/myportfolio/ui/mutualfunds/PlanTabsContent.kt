/*
 * Draws one tab per title in tabs. A tab is marked selected when its index equals pagerState.u().
 * Clicking a tab launches a ScrollToItemCoroutine for that index in scope, using the same
 * pagerState.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import H.C_2
import Z.p2_2
import Z.y2_2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlanTabsContent(
    private val tabs: List<String>,
    private val pagerState: C_2,
    private val scope: CoroutineScope,
) : Function2<Composer, Int, Unit> {

    @Composable
    private fun renderTabs() {
        tabs.forEachIndexed { index, title ->
            val selected = index == pagerState.u()

            // The click lambda is remembered, keyed on scope, pagerState and index, so it is
            // rebuilt only when one of those changes.
            val onClick = remember(scope, pagerState, index) {
                { launchSelection(scope, pagerState, index) }
            }

            p2_2.b(
                selected = selected,
                onClick = onClick,
                text = { y2_2.b(text = title) },
            )
        }
    }

    private fun launchSelection(scope: CoroutineScope, pagerState: C_2, page: Int) {
        // This returns without waiting, and the page change runs in the launched coroutine.
        scope.launch(block = ScrollToItemCoroutine(pagerState, page))
    }

    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        renderTabs()
    }
}
