/*
 * Holds fifteen composable lambdas as fields of one object, each built by passing a distinct
 * integer, false and a lambda to c_2.c and then cast to a composable function type. The fields are
 * set up once, when the object is first used, but each lambda body runs again every time it is
 * invoked. The casts give the types callers see: the spacer takes a d_2, the two button contents
 * take an O_2, and the rest take nothing. None of the lambdas reads its parameter.
 */
package app.stocks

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
import androidx.compose.runtime.Composable
import app.resources.Strings
import i1.u_2
import l1.i_2
import m0.c_2

/**
 * Holds the composable lambda instances reused by the stock transactions screen,
 * such as an icon, text labels and the contents of text buttons.
 */
object ComposableSingletons {
    /** List item holding a 72 dp spacer. */
    val itemSpacerLambda = c_2.c(-248289473, false, @Composable { item: d_2 ->
        Q_2.a(
            K_2.t(
                androidx.compose.ui.d_2.a_5,
                i_2.o(72)
            )
        )
    }) as @Composable (d_2) -> Unit

    /** Icon without a content description. */
    val progressIndicatorLambda10 = c_2.c(1379191978, false, @Composable {
        // The argument chain is evaluated on each call of this lambda, not when the object is set
        // up.
        L0_2.b(
            o_2.a(a_2.a.a()),
            null
        )
    }) as @Composable (() -> Unit)

    /** Text of the action label shown next to the icon. */
    val textLambda11 = c_2.c(186018, false, @Composable {
        // The label passes through g_2.c, and every later argument is null, 0, 0L or false, so
        // only the string differs between this call and the ones at 68 and 139.
        y2_2.b(
            g_2.c(Strings.actionLabel),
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
            null
        )
    }) as @Composable (() -> Unit)

    /** Text of the secondary action label. */
    val textLambda12 = c_2.c(1908342987, false, @Composable {
        // Same call shape as the action label, with only the string resource changed.
        y2_2.b(
            g_2.c(Strings.secondaryActionLabel),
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
            null
        )
    }) as @Composable (() -> Unit)

    /** Confirm text button content. */
    val textButtonLambda13 = c_2.c(-264435293, false, @Composable { textButton: O_2 ->
        y2_2.b(
            g_2.c(
                Strings.confirmLabel
            ),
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
            null
        )
    }) as @Composable ((O_2) -> Unit)

    /** Cancel text button content. */
    val cancelLambda14 = c_2.c(24384097, false, @Composable { textButton: O_2 ->
        y2_2.b(
            g_2.c(android.R.string.cancel),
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
            null
        )
    }) as @Composable ((O_2) -> Unit)

    /** Text of the dialog message. */
    val textLambda15 = c_2.c(1308389403, false, @Composable {
        // Same call shape as the two action labels, but with the message string.
        y2_2.b(
            g_2.c(
                Strings.dialogMessage
            ),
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
            null
        )
    }) as @Composable (() -> Unit)
    /**
     * The body is empty, so invoking this lambda emits nothing. Its integer argument still differs
     * from every other field's.
     */
    val emptyLambda2 = c_2.c(1502764401, false, @Composable {}) as @Composable (() -> Unit)

    /** Single-line "All" label. */
    val allChipLambda3 = c_2.c(453392400, false, @Composable {
        // Unlike the resource labels, the literal is passed straight to y2_2.b without g_2.c, so
        // it reads the same under any resource configuration. Three arguments also differ: the
        // twelfth is u_2.a.b(), the fourteenth is 1 instead of 0, and the last is W0_2.a.c().k().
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
            W0_2.a.c().k()
        )
    }) as @Composable (() -> Unit)
    /**
     * Empty like emptyLambda2, with its own integer argument.
     */
    val emptyLambda4 = c_2.c(-748530520, false, @Composable {}) as @Composable (() -> Unit)

    /** Single-line "Purchase" label. */
    val purchaseLambda5 = c_2.c(122291079, false, @Composable {
        // Same arguments as the "All" label apart from the literal. A style change made to one of
        // these four labels has to be repeated in the others to keep them alike.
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
            W0_2.a.c().k()
        )
    }) as @Composable (() -> Unit)
    /**
     * Empty body, so nothing is emitted.
     */
    val emptyLambda6 = c_2.c(-1142934359, false, @Composable {}) as @Composable (() -> Unit)

    /** Single-line "Sale" label. */
    val saleLambda7 = c_2.c(-272112760, false, @Composable {
        // Same arguments as the "All" and "Purchase" labels apart from the literal.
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
            W0_2.a.c().k()
        )
    }) as @Composable (() -> Unit)
    /**
     * Empty body, with an integer argument distinct from the rest.
     */
    val emptyLambda8 = c_2.c(-1537338198, false, @Composable {}) as @Composable (() -> Unit)

    /** Single-line "Dividend" label. */
    val dividendLambda9 = c_2.c(-666516599, false, @Composable {
        // Last of the four literal labels, with the same argument pattern as "All", "Purchase" and
        // "Sale".
        y2_2.b(
            "Dividend",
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
            W0_2.a.c().k()
        )
    }) as @Composable (() -> Unit)
}
