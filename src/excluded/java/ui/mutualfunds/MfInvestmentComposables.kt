/*
 * Holds twenty-one prebuilt UI lambdas as fields of one object: one spacer, three icon lambdas and
 * seventeen text lambdas. Each field is created once, when the object is initialized, by passing a
 * fixed integer key, false and an anonymous Function2 or Function3 to c_2.c, and casting the
 * result back to that function type. Every invoke forwards its arguments to a named render method.
 * Each render method first tests bits of changed together with composer.w(). When both hold, it
 * calls only composer.B(); otherwise it brackets its work with q_2.S and q_2.R when q_2.J() is
 * true. Text lambdas resolve a Strings entry through g_2.c and hand it to y2_2.b, icon lambdas
 * build a painter for L0_2.b, and the spacer computes a height for Space.ofHeight.
 */
package ui.mutualfunds

import D.O_2
import D.W_2
import D.d0_2
import E.d_2
import T.a_2
import T0.g_2
import W.o_2
import Z.L0_2
import Z.y2_2
import androidx.compose.ui.platform.r0_2
import app.ui.common.Space
import composables.getEnabledState
import e0.n_2
import e0.q_2
import l1.e_2
import l1.i_2
import m0.c_2
import app.resources.Strings
import theme.getDarkThemeState

/**
 * All fields are initialized together on first access to the object, in declaration order, so an
 * exception from any c_2.c call or any failing cast aborts initialization of the whole object, not
 * only of that one field.
 */
object MfInvestmentComposables {

    /**
     * Declared as Function3 because callers supply a scope of type d_2 before composer and
     * changed. The key 1439149807 is repeated in the q_2.S call below, so change both together. If
     * c_2.c ever returned a value that is not this function type, the cast would throw
     * ClassCastException during object initialization.
     */
    val ItemSpacerLambda1 : Function3<d_2, n_2, Int, Unit> = c_2.c(1439149807, false, object : Function3<d_2, n_2, Int, Unit> {
        // Ends in exactly one Space.ofHeight call. Its height is either i_2.o(80f) alone or that
        // plus a density-converted value, and two composer.R reads decide which.
        fun renderSpacer(itemScope: d_2, composer: n_2, changed: Int) {
            // (changed and 0x11) == 16 holds only when bit 4 is set and bit 0 is clear. For
            // example, changed = 0x10 gives 16 and passes, while 0x11 gives 17 and 0x01 gives 1,
            // and both of those fail. This lambda has a leading scope parameter, so it tests 0x11
            // rather than the mask 3 used by the Function2 lambdas below.
            if ((changed and 0x11) == 16 && composer.w()) {
                // On this path nothing else in the body runs: no q_2 calls, no composer.R reads
                // and no Space.ofHeight.
                composer.B()
            } else {
                // q_2.S here and q_2.R at the end are each guarded by q_2.J(). Removing one, or
                // returning early between them, would leave the other unmatched.
                if (q_2.J()) {
                    q_2.S(1439149807, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-1.<anonymous> (MfInvestments.kt:160)")
                }
                // Two composer.U calls open here and two composer.J calls follow below. The first
                // J comes right after enabled is computed, the second right after offset. Adding a
                // branch or early return between them changes how many U and J calls actually run.
                composer.U(112720692)
                composer.U(112720678)
                // The value from getDarkThemeState is kept under the name LocalWideScreen and is
                // only read through composer.R on the next line.
                val LocalWideScreen = getDarkThemeState()
                // enabled is true only when composer.R(getEnabledState()) is false and
                // composer.R(LocalWideScreen) is true. Because && short-circuits, when the first
                // read is true the second composer.R call never happens. This changes the sequence
                // of composer calls between the two cases.
                val enabled = !composer.R(getEnabledState()) && composer.R(LocalWideScreen)
                // Closes the inner composer.U before any branch on enabled, so both branches
                // continue from the same point.
                composer.J()
                // 80dp, plus the bottom window inset when enabled
                val offset = if (enabled) {
                    // The r0_2.e() read and the d0_2.e call happen only on this branch, so the
                    // disabled path makes fewer composer calls.
                    val density: e_2 = composer.R(r0_2.e())
                    // Worked example: if density.w(...) yields 24, the sum is 24 + 80 = 104 before
                    // the outer i_2.o wraps it. If the inset value converts to 0, the result
                    // equals the 80 of the other branch.
                    i_2.o(density.w(d0_2.e(W_2.a, composer, 6).c(density)) + i_2.o(80f))
                } else {
                    // Fixed height used when enabled is false, with no density lookup.
                    i_2.o(80f)
                }
                // Closes the outer composer.U after both branches have produced offset.
                composer.J()
                // offset is the only argument that varies between calls; the flags argument stays
                // 0.
                Space.ofHeight(offset, composer, 0)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        // Forwards all three arguments unchanged, so any change to drawing belongs in
        // renderSpacer.
        override fun invoke(itemScope: d_2, composer: n_2, changed: Int) {
            renderSpacer(itemScope, composer, changed)
        }
    }) as Function3<d_2, n_2, Int, Unit>

    /**
     * Function2 lambdas take only composer and changed, so their skip test uses mask 3 instead of
     * 0x11.
     */
    val Lambda2Icon : Function2<n_2, Int, Unit> = c_2.c(-758616192, false, object : Function2<n_2, Int, Unit> {
        fun renderIcon(composer: n_2, changed: Int) {
            // (changed and 3) == 2 holds only when bit 1 is set and bit 0 is clear. For example,
            // changed = 2 or 6 passes, while 0, 1 and 3 fail. The same test appears in every
            // Function2 lambda below.
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(-758616192, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-2.<anonymous> (MfInvestments.kt:175)")
                }
                // The painter is built anew each time the else branch runs; it is not stored in
                // the field.
                val painter = o_2.a(a_2.a.a())
                // Null second argument and the flags 48 and 12 are the same in all three icon
                // lambdas, so only the painter source differs between them.
                L0_2.b(painter, null, null, 0L, composer, 48, 12)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        // Forwards to renderIcon with no extra logic.
        override fun invoke(composer: n_2, changed: Int) {
            renderIcon(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * First of the seventeen text lambdas. Every one of them follows this shape and differs only
     * in its c_2.c key, its trace text and the Strings entry it resolves.
     */
    val Lambda3Text : Function2<n_2, Int, Unit> = c_2.c(-1735794552, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(-1735794552, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-3.<anonymous> (MfInvestments.kt:178)")
                }
                // The Strings entry is resolved through g_2.c on every run of the else branch,
                // with the composer passed in and a flags value of 0.
                val text = g_2.c(Strings.stringUpperD, composer, 0)
                // text is the only non-default positional argument. composer comes before the
                // trailing 0, 0, 131070, and those trailing values are identical in every text
                // lambda in this object.
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Uses U.d_2.a for its painter instead of the o_2.a used by Lambda2Icon. The call is written
     * with its full path because U.d_2 is not imported at the top of the file.
     */
    val Lambda4Icon : Function2<n_2, Int, Unit> = c_2.c(-1503865460, false, object : Function2<n_2, Int, Unit> {
        fun renderIcon(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(-1503865460, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-4.<anonymous> (MfInvestments.kt:180)")
                }
                // Same painter expression as in Lambda6Icon; editing one leaves the other
                // unchanged.
                val painter = U.d_2.a(a_2.a_3.a.a())
                L0_2.b(painter, null, null, 0L, composer, 48, 12)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderIcon(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Resolves Strings.stringLowerM; otherwise identical in structure to Lambda3Text.
     */
    val Lambda5Text : Function2<n_2, Int, Unit> = c_2.c(-842094593, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(-842094593, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-5.<anonymous> (MfInvestments.kt:181)")
                }
                // Same g_2.c call shape as the other text lambdas, so swapping the Strings
                // constant is the only change needed to show another entry.
                val text = g_2.c(Strings.stringLowerM, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Body is identical to Lambda4Icon, including the painter expression and L0_2.b arguments.
     * Only the c_2.c key and the q_2.S text differ.
     */
    val Lambda6Icon : Function2<n_2, Int, Unit> = c_2.c(-1296536573, false, object : Function2<n_2, Int, Unit> {
        fun renderIcon(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(-1296536573, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-6.<anonymous> (MfInvestments.kt:183)")
                }
                val painter = U.d_2.a(a_2.a_3.a.a())
                L0_2.b(painter, null, null, 0L, composer, 48, 12)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderIcon(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Resolves Strings.stringUpperQ4 through the same g_2.c and y2_2.b sequence.
     */
    val Lambda7Text : Function2<n_2, Int, Unit> = c_2.c(973392896, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(973392896, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-7.<anonymous> (MfInvestments.kt:184)")
                }
                // A constant with a numeric suffix is used here, while its neighbors use
                // single-letter suffixes. The call itself is the same.
                val text = g_2.c(Strings.stringUpperQ4, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Resolves Strings.stringUpperA. The key -1506086911 must stay equal to the one in its q_2.S
     * call.
     */
    val Lambda8Text : Function2<n_2, Int, Unit> = c_2.c(-1506086911, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            // Same mask test as every Function2 lambda: only changed values whose low bits are 10
            // in binary, such as 2, can reach composer.B().
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(-1506086911, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-8.<anonymous> (MfInvestments.kt:190)")
                }
                val text = g_2.c(Strings.stringUpperA, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Resolves Strings.stringUpperR. The structure and trailing y2_2.b arguments are unchanged
     * from Lambda3Text.
     */
    val Lambda9Text : Function2<n_2, Int, Unit> = c_2.c(-1538651983, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(-1538651983, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-9.<anonymous> (MfInvestments.kt:198)")
                }
                val text = g_2.c(Strings.stringUpperR, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Resolves Strings.stringUpperN. Like the others, it runs q_2.S and q_2.R only when q_2.J() is
     * true at each check.
     */
    val Lambda10Text : Function2<n_2, Int, Unit> = c_2.c(-1686450584, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(-1686450584, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-10.<anonymous> (MfInvestments.kt:199)")
                }
                val text = g_2.c(Strings.stringUpperN, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Resolves Strings.stringUpperI through g_2.c, then passes it on with default arguments
     * elsewhere.
     */
    val Lambda11Text : Function2<n_2, Int, Unit> = c_2.c(-759695831, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(-759695831, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-11.<anonymous> (MfInvestments.kt:205)")
                }
                val text = g_2.c(Strings.stringUpperI, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Resolves Strings.stringUpperO. Note that the key is positive here, while several neighbors
     * use negative keys; either sign is passed through unchanged.
     */
    val Lambda12Text : Function2<n_2, Int, Unit> = c_2.c(167058922, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(167058922, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-12.<anonymous> (MfInvestments.kt:211)")
                }
                val text = g_2.c(Strings.stringUpperO, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Resolves Strings.stringUpperF with the same flags value 0 passed to g_2.c.
     */
    val Lambda13Text : Function2<n_2, Int, Unit> = c_2.c(1093813675, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(1093813675, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-13.<anonymous> (MfInvestments.kt:217)")
                }
                val text = g_2.c(Strings.stringUpperF, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Resolves Strings.stringUpperL. The key 2020568428 is repeated in q_2.S below.
     */
    val Lambda14Text : Function2<n_2, Int, Unit> = c_2.c(2020568428, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(2020568428, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-14.<anonymous> (MfInvestments.kt:223)")
                }
                val text = g_2.c(Strings.stringUpperL, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Resolves Strings.stringUpperE. The skip path again reduces the body to a single composer.B()
     * call.
     */
    val Lambda15Text : Function2<n_2, Int, Unit> = c_2.c(-1347644115, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(-1347644115, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-15.<anonymous> (MfInvestments.kt:230)")
                }
                val text = g_2.c(Strings.stringUpperE, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Resolves Strings.stringUpperQ; not the same constant as stringUpperQ4 used by Lambda7Text.
     */
    val Lambda16Text : Function2<n_2, Int, Unit> = c_2.c(-420889362, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(-420889362, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-16.<anonymous> (MfInvestments.kt:236)")
                }
                val text = g_2.c(Strings.stringUpperQ, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * First of four text lambdas that resolve Strings constants named in lower case, here
     * stringLowerV.
     */
    val Lambda17Text : Function2<n_2, Int, Unit> = c_2.c(-1284262576, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(-1284262576, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-17.<anonymous> (MfInvestments.kt:245)")
                }
                val text = g_2.c(Strings.stringLowerV, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Resolves Strings.stringLowerQ, distinct from stringUpperQ used by Lambda16Text.
     */
    val Lambda18Text : Function2<n_2, Int, Unit> = c_2.c(-1432061177, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(-1432061177, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-18.<anonymous> (MfInvestments.kt:246)")
                }
                val text = g_2.c(Strings.stringLowerQ, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Resolves Strings.stringLowerN, distinct from stringUpperN used by Lambda10Text.
     */
    val Lambda19Text : Function2<n_2, Int, Unit> = c_2.c(-505306424, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(-505306424, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-19.<anonymous> (MfInvestments.kt:252)")
                }
                val text = g_2.c(Strings.stringLowerN, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    /**
     * Resolves Strings.stringLowerS. It is the last Function2 text lambda before the Function3
     * button content.
     */
    val Lambda20Text : Function2<n_2, Int, Unit> = c_2.c(421448329, false, object : Function2<n_2, Int, Unit> {
        fun renderText(composer: n_2, changed: Int) {
            if ((changed and 3) == 2 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(421448329, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-20.<anonymous> (MfInvestments.kt:258)")
                }
                val text = g_2.c(Strings.stringLowerS, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        override fun invoke(composer: n_2, changed: Int) {
            renderText(composer, changed)
        }
    }) as Function2<n_2, Int, Unit>

    // Content of a TextButton
    val TextButtonLambda21Text : Function3<O_2, n_2, Int, Unit> = c_2.c(805159623, false, object : Function3<O_2, n_2, Int, Unit> {
        // Takes a leading scope of type O_2, so its skip test uses the 0x11 mask like renderSpacer
        // rather than mask 3.
        fun renderButtonText(textButtonScope: O_2, composer: n_2, changed: Int) {
            // changed = 0x10 passes this test and leads to composer.B() when composer.w() is true;
            // 0x11 or 0x01 always fall through to the body.
            if ((changed and 0x11) == 16 && composer.w()) {
                composer.B()
            } else {
                if (q_2.J()) {
                    q_2.S(805159623, changed, -1,
                            "com.example.app.ui.mutualfunds.ComposableSingletons\$MfInvestmentsKt.lambda-21.<anonymous> (MfInvestments.kt:467)")
                }
                // Resolves Strings.stringLowerU4. The rest of the body matches the Function2 text
                // lambdas.
                val text = g_2.c(Strings.stringLowerU4, composer, 0)
                y2_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (q_2.J()) {
                    q_2.R()
                }
            }
        }

        // Forwards the scope, composer and changed unchanged to renderButtonText.
        override fun invoke(textButtonScope: O_2, composer: n_2, changed: Int) {
            renderButtonText(textButtonScope, composer, changed)
        }
    }) as Function3<O_2, n_2, Int, Unit>
}
