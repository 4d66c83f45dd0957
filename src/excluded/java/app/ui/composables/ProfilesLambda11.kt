/*
 * Emits one text element from Strings.secondaryOptionLabel. Apart from the string, the key and the
 * descriptive text given to q_2.S, its argument list matches ProfilesLambda10.
 */
package app.ui.composables

import app.resources.Strings
import T0.g_2
import Z.y2_2
import e0.n_2
import e0.q_2

internal object ProfilesLambda11 : Function2<n_2, Int, Unit> {
    override fun invoke(p1: n_2, p2: Int) = render(p1, p2)

    fun render(composer: n_2, i: Int) {
        // Example: i = 3 gives 3 and 3 = 3, not 2, so rendering proceeds without consulting
        // composer.w().
        if ((i and 3) == 2 && composer.w()) {
            composer.B()
        } else {
            if (q_2.J()) {
                q_2.S(
                    637640066, i, -1,
                    "com.example.myportfolio.ui.ComposableSingletons\$ProfilesKt.lambda-11.<anonymous> (Profiles.kt:328)"
                )
            }
            // The caller's i is not forwarded here. y2_2.b receives the fixed ints 0, 0 and
            // 131070.
            y2_2.b(
                g_2.c(Strings.secondaryOptionLabel, composer, 0),
                null,
                0L,
                0L,
                null,
                null,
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
                0,
                0,
                131070
            )
            if (q_2.J()) {
                q_2.R()
            }
        }
    }
}
