/*
 * Emits a VerticalSpace whose height is computed each time the body runs. The height is 72, or
 * that value plus an inset term obtained through a density read, when addInsets holds. The
 * computation sits between two composer.U calls and their two later composer.J calls.
 */
package app.ui.composables

import D.W_2
import D.d0_2
import e0.n_2
import e0.q_2
import F.p_2
import app.ui.theme.LocalWideScreen
import app.ui.common.VerticalSpace
import androidx.compose.ui.platform.r0_2
import l1.i_2

internal object ProfilesLambda4 : Function3<p_2, n_2, Int, Unit> {
    fun render(item: p_2, composer: n_2, i: Int) {
        // For i = 16, 16 and 17 = 16, so composer.w() decides. For i = 1 the result is 1, so the
        // height is computed.
        if ((i and 0x11) == 16 && composer.w()) {
            composer.B()
        } else {
            if (q_2.J()) {
                q_2.S(
                    1836143049, i, -1,
                    "com.example.myportfolio.ui.ComposableSingletons\$ProfilesKt.lambda-4.<anonymous> (Profiles.kt:278)"
                )
            }
            // The U call with 956856346 pairs with the second composer.J, and the one with
            // 956856316 pairs with the first. Keep addInsets before the first J and spaceHeight
            // before the second.
            composer.U(956856346)
            composer.U(956856316)
            // The extra space is added only when enabledState reads false and LocalWideScreen reads
            // true.
            val addInsets = !composer.R(enabledState) && composer.R(LocalWideScreen)
            composer.J()
            // 72dp, plus the bottom navigation bar inset when addInsets is set
            val spaceHeight = if (addInsets) {
                // The density read via r0_2.e() happens only on this branch, so it is skipped
                // entirely when addInsets is false.
                val density = composer.R(r0_2.e())
                i_2.o(density.w(d0_2.e(W_2.a, composer, 6).c(density)) + i_2.o(72f))
            } else {
                i_2.o(72f)
            }
            composer.J()
            VerticalSpace(spaceHeight, composer, 0)
            if (q_2.J()) {
                q_2.R()
            }
        }
    }

    /**
     * invoke only forwards to render, so calls through Function3 and direct render calls behave
     * the same.
     */
    override fun invoke(p1: p_2, p2: n_2, p3: Int) = render(p1, p2, p3)
}
