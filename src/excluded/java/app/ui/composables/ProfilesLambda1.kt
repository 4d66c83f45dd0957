/*
 * Emits one text element through y2_2.b, built from Strings.profilesTitle, and skips the body when
 * the low bits of i and composer.w() both say so.
 */
package app.ui.composables

import e0.n_2
import e0.q_2
import app.resources.Strings
import T0.g_2
import Z.y2_2
import Z.W0_2
import c1.z_2

internal object ProfilesLambda1 : Function2<n_2, Int, Unit> {
    override fun invoke(p1: n_2, p2: Int) = render(p1, p2)

    fun render(composer: n_2, i: Int) {
        // The check takes the two low bits of i. For i = 6, 6 and 3 = 2, so composer.w() decides.
        // For i = 5, 5 and 3 = 1, so the else branch runs whatever w() returns.
        if ((i and 3) == 2 && composer.w()) {
            composer.B()
        } else {
            if (q_2.J()) {
                q_2.S(
                    -938009954, i, -1,
                    "com.example.myportfolio.ui.ComposableSingletons\$ProfilesKt.lambda-1.<anonymous> (Profiles.kt:206)"
                )
            }
            // Unlike the plain label lambdas, this call fills the third and sixth slots. It also
            // passes 196608 and 131034 where the others pass 0 and 131070.
            y2_2.b(
                g_2.c(Strings.profilesTitle, composer, 0),
                null,
                W0_2.a.a(composer, W0_2.b).K(),
                0L,
                null,
                z_2.V.c(),
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                196608,
                0,
                131034
            )
            if (q_2.J()) {
                q_2.R()
            }
        }
    }
}
