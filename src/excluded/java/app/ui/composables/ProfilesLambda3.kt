/*
 * Emits one L0_2.b element built from W.a_2.a(a_2.a.a()).
 */
package app.ui.composables

import e0.n_2
import e0.q_2
import T.a_2
import Z.L0_2
import W.a_2 as WA

internal object ProfilesLambda3 : Function2<n_2, Int, Unit> {
    override fun invoke(p1: n_2, p2: Int) = render(p1, p2)

    fun render(composer: n_2, i: Int) {
        // For i = 6 the result is 2, so composer.w() decides. For i = 7 it is 3, so the element is
        // emitted.
        if ((i and 3) == 2 && composer.w()) {
            composer.B()
        } else {
            if (q_2.J()) {
                q_2.S(
                    -1473437698, i, -1,
                    "com.example.myportfolio.ui.ComposableSingletons\$ProfilesKt.lambda-3.<anonymous> (Profiles.kt:233)"
                )
            }
            L0_2.b(
                WA.a(a_2.a.a()),
                null,
                null,
                0L,
                composer,
                48,
                12
            )
            if (q_2.J()) {
                q_2.R()
            }
        }
    }
}
