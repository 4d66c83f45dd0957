/*
 * Fills one page of a pager of systematic plans. Page 0 calls showMfSystematicPlans with
 * SystematicPlan.SIP and page 1 with SystematicPlan.SWP. Both pages pass on dropdownScope and id
 * with a modifier from K_2.f. Each page's bottomPadding depends on enabledState.current: when it
 * is false, a value read through the chain started by d0_2.e(W_2.a) under the r0_2.e() scope is
 * included.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import D.W_2
import D.d0_2
import D.i_2
import H.v_2
import androidx.compose.foundation.layout.K_2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.d_2
import androidx.compose.ui.platform.r0_2
import locals.enabledState
import ui.mutualfunds.SystematicPlan

class PagerPageContent(
    private val dropdownScope: i_2,
    private val id: Long,
) : Function4<v_2, Int, Composer, Int, Unit> {

    // Page 0 lists SIPs, page 1 SWPs; any other page stays empty.
    @Composable
    private fun renderPage(scope: v_2, page: Int) {
        when (page) {
            0 -> {
                val modifier = K_2.f(d_2.a_5)
                // When enabledState is false, the chain's result w is added to l1.i_2.o(72) and
                // the sum is passed through l1.i_2.o. When it is true, l1.i_2.o(72) alone is used.
                val width = if (!enabledState.current) {
                    val density = r0_2.e().current
                    val w = with(density) {
                        d0_2.e(W_2.a)
                            .c(density)
                            .w()
                    }
                    l1.i_2.o(w + l1.i_2.o(72))
                } else {
                    l1.i_2.o(72)
                }
                showMfSystematicPlans(
                    dropdownScope, id, modifier, type = SystematicPlan.SIP,
                    bottomPadding = width
                )
            }

            1 -> {
                val modifier = K_2.f(d_2.a_5)
                // This is the same chain as page 0, but its result is used as is, with no 72
                // added. When enabledState is true, the padding is l1.i_2.o(0).
                val width = if (!enabledState.current) {
                    val density = r0_2.e().current
                    with(density) {
                        d0_2.e(W_2.a)
                            .c(density)
                            .w()
                    }
                } else {
                    l1.i_2.o(0)
                }
                showMfSystematicPlans(
                    dropdownScope, id, modifier, type = SystematicPlan.SWP,
                    bottomPadding = width
                )
            }
        }
    }

    @Composable
    override fun invoke(scope: v_2, page: Int, composer: Composer, changed: Int) {
        renderPage(scope, page)
    }
}
