/*
 * Emits one L0_2.b element whose first argument is d_2.a applied to a_2.a_3.a.a().
 */
package app.ui.composables

import T.a_2
import U.d_2
import Z.L0_2
import e0.n_2
import e0.q_2

internal object ProfilesLambda7 : Function2<n_2, Int, Unit> {
    override fun invoke(p1: n_2, p2: Int) = render(p1, p2)

    fun render(composer: n_2, i: Int) {
        // For i = 38 the result is 2, so composer.w() decides. For i = 37 it is 1, so the element
        // is emitted.
        if ((i and 3) == 2 && composer.w()) {
            composer.B()
        } else {
            if (q_2.J()) {
                q_2.S(
                    2124180671, i, -1,
                    "com.example.myportfolio.ui.ComposableSingletons\$ProfilesKt.lambda-7.<anonymous> (Profiles.kt:306)"
                )
            }
            // Apart from the nested a_2.a_3 path and d_2 from U, the arguments match the other
            // L0_2.b lambdas.
            L0_2.b(
                d_2.a(a_2.a_3.a.a()),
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
