/*
 * Implements the (n_2, Int) function that ChartCardComposables passes to c_2.c under key
 * 893859891: unless skipped, it calls L0_2.b with k_2.a(a_2.a.a()) and composer, with q_2.S before
 * and q_2.R after only when q_2.J() is true.
 */
package app.ui.common

import T.a_2
import W.k_2
import Z.L0_2
import e0.n_2
import e0.q_2

internal object ChartCardLambda1 : (n_2, Int) -> Unit {
    override fun invoke(composer: n_2, changed: Int) {
        if ((changed and 3) == 2 && composer.w()) {
            composer.B()
        } else {
            if (q_2.J()) {
                q_2.S(
                    893859891, changed, -1,
                    "com.example.myportfolio.ui.common.ComposableSingletons\$ChartCardKt.lambda-1.<anonymous> (ChartCard.kt:303)"
                )
            }
            L0_2.b(k_2.a(a_2.a.a()), null, null, 0L, composer, 48, 12)
            if (q_2.J()) {
                q_2.R()
            }
        }
    }
}
