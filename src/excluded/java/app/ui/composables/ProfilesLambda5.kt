/*
 * Emits one L0_2.b element from o_2.a(a_2.a.a()), the same first argument ProfilesLambda13 uses.
 */
package app.ui.composables

import T.a_2
import W.o_2
import Z.L0_2
import e0.n_2
import e0.q_2

internal object ProfilesLambda5 : Function2<n_2, Int, Unit> {
    override fun invoke(p1: n_2, p2: Int) = render(p1, p2)

    fun render(composer: n_2, i: Int) {
        // For i = 30, 30 and 3 = 2, so composer.w() decides. For i = 31 the element is emitted.
        if ((i and 3) == 2 && composer.w()) {
            composer.B()
        } else {
            if (q_2.J()) {
                // The key 2012391499 must stay equal to ProfileLambdas.lambda5.
                q_2.S(
                    2012391499, i, -1,
                    "com.example.myportfolio.ui.ComposableSingletons\$ProfilesKt.lambda-5.<anonymous> (Profiles.kt:301)"
                )
            }
            L0_2.b(
                o_2.a(a_2.a.a()),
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
