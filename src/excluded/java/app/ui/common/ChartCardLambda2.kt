/*
 * Implements the (n_2, Int) function that ChartCardComposables passes to c_2.c under key
 * -117149858; unless skipped, it calls L0_2.b with composer and with e_2.a of a value reached
 * through a_2.a_3, not through a_2.a as the other three chart lambdas do.
 */
package app.ui.common

import T.a_2
import U.e_2
import Z.L0_2
import e0.n_2
import e0.q_2

internal object ChartCardLambda2 : (n_2, Int) -> Unit {
    override fun invoke(composer: n_2, changed: Int) {
        if ((changed and 3) == 2 && composer.w()) {
            composer.B()
        } else {
            if (q_2.J()) {
                q_2.S(
                    -117149858, changed, -1,
                    "com.example.myportfolio.ui.common.ComposableSingletons\$ChartCardKt.lambda-2.<anonymous> (ChartCard.kt:309)"
                )
            }
            L0_2.b(e_2.a(a_2.a_3.a.a()), null, null, 0L, composer, 48, 12)
            if (q_2.J()) {
                q_2.R()
            }
        }
    }
}
