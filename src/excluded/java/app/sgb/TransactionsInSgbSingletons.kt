/*
 * Holds fifteen prebuilt composable lambdas. Each is created once through c_2.c with a fixed
 * integer key and stored either as a Function2 taking a composer and a change mask, or as a
 * Function3 that also takes a leading argument. Every body has the same shape: a bit test on the
 * mask together with composer.w() decides between running the content and calling composer.B().
 * The content is bracketed by q_2.S and q_2.R, each guarded by q_2.J(). Four lambdas pass fixed
 * label literals to y2_2.b, five pass text produced by g_2.c, one goes through L0_2.b, and the
 * rest hold only the bracketing pair. Every member is a val set once when the object is first
 * accessed, so the object keeps no changing state.
 */
package app.sgb

import D.O_2
import D.Q_2
import E.d_2
import T.a_2
import T0.g_2
import W.o_2
import Z.L0_2
import Z.W0_2
import Z.y2_2
import androidx.compose.foundation.layout.K_2
import app.resources.Strings
import e0.n_2
import e0.q_2
import i1.u_2
import l1.i_2
import m0.c_2

// Composable lambda singletons for the SGB transactions screen; each one is keyed by its composable group id.
internal object TransactionsInSgbSingletons {
    /**
     * The Function3 guard masks changed with 0x11 (17) and compares the result to 16. For changed
     * = 16 or 18 (18 and 17 = 16), the body runs only when composer.w() returns false. For changed
     * = 1, the result is 1, which differs from 16, so the body always runs.
     */
    val lambda1: Function3<d_2, n_2, Int, Unit> = c_2.c(753204118, false) {
            items: d_2,
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 0x11) != 16 || !composer.w()) {
                if (q_2.J()) {
                    // The integer given to q_2.S is the same key passed to c_2.c above, and the
                    // string names this lambda with a source position; each lambda in the object
                    // keeps these two keys equal.
                    q_2.S(753204118, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-1.<anonymous> (TransactionsInSgb.kt:128)")
                }

                Q_2.a(K_2.t(androidx.compose.ui.d_2.a_5, i_2.o(72)), composer, 6)

                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                // Reached only when the mask test lands on its skip value and composer.w() returns
                // true, so none of the content above runs on this call.
                composer.B()
            }
        } as Function3<d_2, n_2, Int, Unit>

    /**
     * With mask 3, only the low two bits count. For changed = 2 or 6 (6 and 3 = 2), the decision
     * is left to composer.w(). For changed = 0, 1 or 3, the body runs unconditionally.
     */
    val lambda2: Function2<n_2, Int, Unit> = c_2.c(268077844, false) {
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 3) != 2 || !composer.w()) {
                if (q_2.J()) {
                    q_2.S(268077844, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-2.<anonymous> (TransactionsInSgb.kt:141)")
                }
                // No content sits between the q_2.S and q_2.R calls, so this lambda's body is the
                // guarded pair alone.
                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                composer.B()
            }
        } as Function2<n_2, Int, Unit>

    val lambda3: Function2<n_2, Int, Unit> = c_2.c(814470485, false) {
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 3) != 2 || !composer.w()) {
                if (q_2.J()) {
                    q_2.S(814470485, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-3.<anonymous> (TransactionsInSgb.kt:143)")
                }
                // The "All" label; the arguments after the literal match those of the "Purchase",
                // "Sale" and "Interest" calls, so the four calls differ only in their text. The
                // W0_2.a.c(composer, W0_2.b).k() argument depends on the composer and is evaluated
                // again on every run of the body.
                y2_2.b(
                    "All",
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
                    u_2.a.b(),
                    false,
                    1,
                    0,
                    null,
                    W0_2.a.c(composer, W0_2.b).k(),
                    composer,
                    6,
                    3120,
                    55294,
                )
                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                composer.B()
            }
        } as Function2<n_2, Int, Unit>

    /**
     * Same shape as lambda2, with its own key shared by c_2.c and q_2.S.
     */
    val lambda4: Function2<n_2, Int, Unit> = c_2.c(1059337149, false) {
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 3) != 2 || !composer.w()) {
                if (q_2.J()) {
                    q_2.S(1059337149, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-4.<anonymous> (TransactionsInSgb.kt:154)")
                }
                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                composer.B()
            }
        } as Function2<n_2, Int, Unit>

    /**
     * Keys may be negative; the same negative value reappears in the q_2.S call below, keeping the
     * pair consistent.
     */
    val lambda5: Function2<n_2, Int, Unit> = c_2.c(-2138312258, false) {
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 3) != 2 || !composer.w()) {
                if (q_2.J()) {
                    q_2.S(-2138312258, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-5.<anonymous> (TransactionsInSgb.kt:156)")
                }
                // The "Purchase" label, built with the same argument list as the "All" call.
                y2_2.b(
                    "Purchase",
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
                    u_2.a.b(),
                    false,
                    1,
                    0,
                    null,
                    W0_2.a.c(composer, W0_2.b).k(),
                    composer,
                    6,
                    3120,
                    55294,
                )
                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                composer.B()
            }
        } as Function2<n_2, Int, Unit>

    /**
     * Another lambda of the lambda2 shape with a distinct key.
     */
    val lambda6: Function2<n_2, Int, Unit> = c_2.c(1832379100, false) {
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 3) != 2 || !composer.w()) {
                if (q_2.J()) {
                    q_2.S(1832379100, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-6.<anonymous> (TransactionsInSgb.kt:167)")
                }
                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                composer.B()
            }
        } as Function2<n_2, Int, Unit>

    val lambda7: Function2<n_2, Int, Unit> = c_2.c(-1365270307, false) {
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 3) != 2 || !composer.w()) {
                if (q_2.J()) {
                    q_2.S(-1365270307, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-7.<anonymous> (TransactionsInSgb.kt:169)")
                }
                // The "Sale" label; as with the other literals, u_2.a.b() and the W0_2 value are
                // computed on each run rather than stored in the object.
                y2_2.b(
                    "Sale",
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
                    u_2.a.b(),
                    false,
                    1,
                    0,
                    null,
                    W0_2.a.c(composer, W0_2.b).k(),
                    composer,
                    6,
                    3120,
                    55294,
                )
                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                composer.B()
            }
        } as Function2<n_2, Int, Unit>

    /**
     * Same empty-content shape as lambda2, lambda4 and lambda6.
     */
    val lambda8: Function2<n_2, Int, Unit> = c_2.c(-1689546245, false) {
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 3) != 2 || !composer.w()) {
                if (q_2.J()) {
                    q_2.S(-1689546245, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-8.<anonymous> (TransactionsInSgb.kt:180)")
                }
                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                composer.B()
            }
        } as Function2<n_2, Int, Unit>

    val lambda9: Function2<n_2, Int, Unit> = c_2.c(-592228356, false) {
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 3) != 2 || !composer.w()) {
                if (q_2.J()) {
                    q_2.S(-592228356, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-9.<anonymous> (TransactionsInSgb.kt:182)")
                }
                // The "Interest" label, the last of the four literal labels, sharing their
                // argument list.
                y2_2.b(
                    "Interest",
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
                    u_2.a.b(),
                    false,
                    1,
                    0,
                    null,
                    W0_2.a.c(composer, W0_2.b).k(),
                    composer,
                    6,
                    3120,
                    55294,
                )
                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                composer.B()
            }
        } as Function2<n_2, Int, Unit>

    /**
     * Unlike the label lambdas, this body hands its content to L0_2.b instead of y2_2.b.
     */
    val lambda10: Function2<n_2, Int, Unit> = c_2.c(1662990083, false) {
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 3) != 2 || !composer.w()) {
                if (q_2.J()) {
                    q_2.S(1662990083, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-10.<anonymous> (TransactionsInSgb.kt:343)")
                }
                // The first argument is rebuilt from a_2.a.a() through o_2.a each time the body
                // runs, and the composer is passed in alongside it.
                L0_2.b(
                    o_2.a(a_2.a.a()),
                    null,
                    null,
                    0L,
                    composer,
                    48,
                    12,
                )
                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                composer.B()
            }
        } as Function2<n_2, Int, Unit>

    val lambda11: Function2<n_2, Int, Unit> = c_2.c(1589694987, false) {
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 3) != 2 || !composer.w()) {
                if (q_2.J()) {
                    q_2.S(1589694987, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-11.<anonymous> (TransactionsInSgb.kt:346)")
                }
                // The text is obtained from g_2.c using Strings.stringLowerL and the composer, so
                // it is computed on each run instead of being a fixed literal like the earlier
                // labels. The closing constant here is 131070, not the 55294 used by the
                // literal-label calls.
                y2_2.b(g_2.c(Strings.stringLowerL, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)

                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                composer.B()
            }
        } as Function2<n_2, Int, Unit>

    val lambda12: Function2<n_2, Int, Unit> = c_2.c(-1940180414, false) {
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 3) != 2 || !composer.w()) {
                if (q_2.J()) {
                    q_2.S(-1940180414, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-12.<anonymous> (TransactionsInSgb.kt:350)")
                }
                // Same call as lambda11, with Strings.stringLowerJ as the source of the text.
                y2_2.b(g_2.c(Strings.stringLowerJ, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)

                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                composer.B()
            }
        } as Function2<n_2, Int, Unit>

    /**
     * A Function3 whose first argument is an O_2 value named TextButton. Like lambda1, its guard
     * uses the 0x11 mask against 16.
     */
    val lambda13: Function3<O_2, n_2, Int, Unit> = c_2.c(-1992228246, false) {
            TextButton: O_2,
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 0x11) != 16 || !composer.w()) {
                if (q_2.J()) {
                    q_2.S(-1992228246, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-13.<anonymous> (TransactionsInSgb.kt:364)")
                }
                // Text comes from Strings.stringUpperL0 through g_2.c, with the same trailing
                // arguments as lambda11 and lambda12.
                y2_2.b(g_2.c(Strings.stringUpperL0, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)

                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                composer.B()
            }
        } as Function3<O_2, n_2, Int, Unit>

    val lambda14: Function3<O_2, n_2, Int, Unit> = c_2.c(1868233452, false) {
            TextButton: O_2,
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 0x11) != 16 || !composer.w()) {
                if (q_2.J()) {
                    q_2.S(1868233452, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-14.<anonymous> (TransactionsInSgb.kt:368)")
                }
                // android.R.string.cancel is the Android platform's built-in string resource id
                // for cancel. This call passes 6 to g_2.c where the Strings-based calls pass 0.
                y2_2.b(g_2.c(android.R.string.cancel, composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)

                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                composer.B()
            }
        } as Function3<O_2, n_2, Int, Unit>

    /**
     * A Function2 without the leading argument, unlike the two lambdas before it, so its guard
     * returns to mask 3 against 2.
     */
    val lambda15: Function2<n_2, Int, Unit> = c_2.c(-911642382, false) {
            composer: n_2,
            changed: Int,
        ->
            if ((changed and 3) != 2 || !composer.w()) {
                if (q_2.J()) {
                    q_2.S(-911642382, changed, -1, "com.example.myportfolio.ui.sgb.ComposableSingletons\$TransactionsInSgbKt.lambda-15.<anonymous> (TransactionsInSgb.kt:361)")
                }
                // Text comes from Strings.stringUpperE5 through g_2.c, as in the other
                // resource-based lambdas.
                y2_2.b(g_2.c(Strings.stringUpperE5, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)

                if (q_2.J()) {
                    q_2.R()
                }
            } else {
                composer.B()
            }
        } as Function2<n_2, Int, Unit>
}
