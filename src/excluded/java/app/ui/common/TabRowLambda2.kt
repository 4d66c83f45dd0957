/*
 * Same body as TabRowLambda1 but under key 424022408: the n0_2.a call and its arguments match, so
 * only the key and the q_2.S trace string tell the two apart.
 */
package app.ui.common

import Z.n0_2
import e0.n_2
import e0.q_2

internal object TabRowLambda2 : (n_2, Int) -> Unit {
    override fun invoke(composer: n_2, changed: Int) {
        if ((changed and 3) == 2 && composer.w()) {
            composer.B()
        } else {
            if (q_2.J()) {
                q_2.S(
                    424022408, changed, -1,
                    "com.example.myportfolio.ui.common.ComposableSingletons\$TabRowKt.lambda-2.<anonymous> (TabRow.kt:79)"
                )
            }
            n0_2.a(null, 0.0f, 0L, composer, 0, 7)
            if (q_2.J()) {
                q_2.R()
            }
        }
    }
}
