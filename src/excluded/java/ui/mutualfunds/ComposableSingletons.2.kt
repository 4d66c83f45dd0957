package ui.mutualfunds

import D.Q_2
import Z.L0_2
import Z.y2_2
import T0.g_2
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.resources.Strings

// Composable singleton lambdas for the "mutualfunds" screen

object ComposableSingletons {

    /**
     * Held as an object val, so each lambda is created once and the same instance is shared by
     * every caller.
     */
    val lambda1: @Composable () -> Unit = {
        L0_2.b(U.a_2.a(T.a_2.a_3.a.a()), null)
    }

    val lambda2: @Composable () -> Unit = {
        Q_2.a(Modifier)
    }

    // Empty slot content
    val lambda3: @Composable () -> Unit = {}

    /**
     * Same shape as lambda6 except for the label; keep the two in step.
     */
    val lambda4: @Composable () -> Unit = {
        y2_2.b(
            g_2.c(Strings.primaryLabel),
        )
    }

    // Empty slot content
    val lambda5: @Composable () -> Unit = {}

    val lambda6: @Composable () -> Unit = {
        y2_2.b(
            g_2.c(Strings.secondaryLabel),
        )
    }
}
