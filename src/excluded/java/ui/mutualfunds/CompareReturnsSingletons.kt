package ui.mutualfunds

import D.O_2
import D.Q_2
import D.W_2
import D.d0_2
import F.p_2
import T0.g_2
import X.b_2
import app.resources.Strings
import app.ui.composables.enabledState
import app.ui.common.VerticalSpace
import androidx.compose.foundation.layout.K_2
import androidx.compose.runtime.Composable
import androidx.compose.ui.d_2
import androidx.compose.ui.platform.r0_2
import l1.i_2

/**
 * Holds the composable lambdas of the compare-returns screen.
 */
object CompareReturnsSingletons {
    /**
     * Matches overviewSpacer in OverviewSingletons; keep the two in step if either changes.
     */
    val spacer: @Composable () -> Unit =
        @Composable { Q_2.a(K_2.x(d_2.a_5, i_2.o(1f))) }

    val returnsIcon: @Composable () -> Unit =
        @Composable { Z.L0_2.b(U.a_2.a(T.a_2.a_3.a.a()), null) }

    val sortIcon: @Composable () -> Unit =
        @Composable { Z.L0_2.b(W.a_2.a(T.a_2.a.a()), null) }

    // Bottom space: 72dp, plus the bottom inset unless the local flag is set.
    val itemSpacer: @Composable p_2.() -> Unit =
        @Composable {
            // When the flag is unset, the inset is resolved for the current density and converted
            // back with that same density, so it adds to the 72dp in one unit.
            val microDp = if (!enabledState.current) {
                val density = r0_2.e().current
                val safeAreaPadding = d0_2.e(W_2.a).c(density)
                i_2.o(density.w(safeAreaPadding) + i_2.o(72f))
            } else i_2.o(72f)
            VerticalSpace(microDp)
        }

    val icon: @Composable () -> Unit =
        @Composable { Z.L0_2.b(b_2.a(T.a_2.c_2.a), null) }

    val textButtonLabel: @Composable O_2.() -> Unit =
        @Composable { Z.y2_2.b(g_2.c(Strings.textButtonText)) }

    val outlinedButtonLabel: @Composable O_2.() -> Unit =
        @Composable { Z.y2_2.b(g_2.c(Strings.firstOutlinedButtonText)) }

    val outlinedButtonTextLabel: @Composable O_2.() -> Unit =
        @Composable { Z.y2_2.b(g_2.c(Strings.secondOutlinedButtonText)) }

    /**
     * This title is a fixed literal, not a Strings entry like the other labels.
     */
    val compareTitle: @Composable () -> Unit =
        @Composable { Z.y2_2.b("Compare returns") }
}
