/*
 * Keeps five composable lambdas with no parameters as fields of a singleton object, so each lambda
 * is created once and the same instance is handed to every caller.
 */
package ui.mutualfunds

import D.Q_2
import T0.g_2
import W.o_2
import app.resources.Strings
import app.theme.LocalWideScreen
import androidx.compose.foundation.layout.K_2
import androidx.compose.runtime.Composable
import androidx.compose.ui.d_2
import l1.i_2

/**
 * Holds the composable lambdas of the overview screen.
 */
object OverviewSingletons {
    val overviewTitle: @Composable () -> Unit =
        @Composable {
            // Chosen again on each invocation from LocalWideScreen.current: true selects the
            // dark-theme title resource and false the default one, so the title follows that
            // composition local wherever it is placed.
            val titleRef = if (LocalWideScreen.current) {
                Strings.overviewTitleDarkTheme
            } else {
                Strings.overviewTitleDefault
            }
            Z.y2_2.b(g_2.c(titleRef))
        }

    val overviewIcon: @Composable () -> Unit =
        @Composable { Z.L0_2.b(U.a_2.a(T.a_2.a_3.a.a()), null) }

    val overviewSpacer: @Composable () -> Unit =
        @Composable { Q_2.a(K_2.x(d_2.a_5, i_2.o(1f))) }

    val overviewSortIcon: @Composable () -> Unit =
        @Composable { Z.L0_2.b(W.a_2.a(T.a_2.a.a()), null) }

    val overviewLabel: @Composable () -> Unit =
        @Composable { Z.L0_2.b(o_2.a(T.a_2.a.a()), null) }
}
