/*
 * Takes an O_2 receiver ahead of the composer and emits one text element from the platform
 * resource android.R.string.ok.
 */
package app.ui.composables

import D.O_2
import T0.g_2
import Z.y2_2
import e0.n_2
import e0.q_2

internal object ProfilesLambda17 : Function3<O_2, n_2, Int, Unit> {
    override fun invoke(p1: O_2, p2: n_2, p3: Int) = render(p1, p2, p3)

    fun render(row: O_2, composer: n_2, i: Int) {
        // 0x11 is 17, so the test needs the 16 bit set and the 1 bit clear. i = 16 yields 16 and
        // goes on to check composer.w(). i = 17 yields 17 and renders.
        if ((i and 0x11) == 16 && composer.w()) {
            composer.B()
        } else {
            if (q_2.J()) {
                q_2.S(
                    -265341050, i, -1,
                    "com.example.myportfolio.ui.ComposableSingletons\$ProfilesKt.lambda-17.<anonymous> (Profiles.kt:475)"
                )
            }
            // g_2.c receives 6 here, where the Strings-based lambdas pass 0.
            y2_2.b(
                g_2.c(android.R.string.ok, composer, 6),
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
