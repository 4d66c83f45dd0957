/*
 * Holds ready-made composable lambdas as fields of a single object, so each lambda is created once
 * and can be handed to other composables as slot content. The first two take a RowScope receiver
 * and fit only slots that run inside a Row's scope, while the rest take no receiver. Text lambdas
 * look up their string with stringResource during composition, so the text follows the current
 * configuration. No state is shared between fields, and they can be used in any order.
 */
package ui.mutualfunds

import D.Q_2
import Z.L0_2
import Z.y2_2
import T0.g_2
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.x
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.resources.Strings

/**
 * Static composable lambdas used by the scheme details screen.
 */
object ComposableSingletons {
    /**
     * Because of the RowScope receiver, this can only be passed where the caller's content lambda
     * is declared on RowScope.
     */
    val confirmButtonTextLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = Strings.confirmButtonLabel))
    }

    /**
     * Reads the platform's android.R.string.cancel rather than an app string, so its wording comes
     * from system resources.
     */
    val cancelButtonTextLambda: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = android.R.string.cancel))
    }

    val dialogMessageLambda: @Composable () -> Unit = {
        Text(text = stringResource(id = Strings.dialogMessage))
    }

    /**
     * A null contentDescription makes the icon decorative, so screen readers announce nothing for
     * it.
     */
    val autoMirroredIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = U.a_2.a(Icons.AutoMirrored.Default),
            contentDescription = null,
        )
    }

    /**
     * The 1.dp value goes to the x modifier imported from the layout package.
     */
    val spacerLambda: @Composable () -> Unit = {
        Spacer(modifier = Modifier.x(1.dp))
    }

    val filledIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = W.a_2.a(Icons.Default),
            contentDescription = null,
        )
    }

    /**
     * Draws nothing, which fits a slot that must be filled but should stay empty.
     */
    val emptyLambda: @Composable () -> Unit = {
    }

    val primaryActionIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = W.o_2.a(Icons.Default),
            contentDescription = null,
        )
    }

    val primaryActionTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(id = Strings.primaryActionLabel))
    }

    val secondaryActionIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = U.d_2.a(Icons.AutoMirrored.Default),
            contentDescription = null,
        )
    }

    val secondaryActionTextLambda: @Composable () -> Unit = {
        Text(text = stringResource(id = Strings.secondaryActionLabel))
    }

    val sectionHeadingLambda: @Composable () -> Unit = {
        Text(text = stringResource(id = Strings.sectionHeading))
    }

    /**
     * Shows the same string resource as primaryActionTextLambda.
     */
    val primaryActionLabelLambda: @Composable () -> Unit = {
        Text(text = stringResource(id = Strings.primaryActionLabel))
    }

    val firstColumnLabelLambda: @Composable () -> Unit = {
        Text(text = stringResource(id = Strings.firstColumnLabel))
    }

    val secondColumnLabelLambda: @Composable () -> Unit = {
        Text(text = stringResource(id = Strings.secondColumnLabel))
    }

    val thirdColumnLabelLambda: @Composable () -> Unit = {
        Text(text = stringResource(id = Strings.thirdColumnLabel))
    }

    val footerLabelLambda: @Composable () -> Unit = {
        Text(text = stringResource(id = Strings.footerLabel))
    }

    // Composable singleton lambdas for the "mutualfunds" screen
    val lambda1: @Composable () -> Unit = {
        L0_2.b(U.a_2.a(T.a_2.a_3.a.a()), null)
    }

    /**
     * Passes the bare Modifier, so this lambda adds no size, padding or other modifier of its own.
     */
    val lambda2: @Composable () -> Unit = {
        Q_2.a(Modifier)
    }

    // Empty slot content
    val lambda3: @Composable () -> Unit = {}

    /**
     * Strings.primaryLabel is first passed through g_2.c, and y2_2.b receives the result.
     */
    val lambda4: @Composable () -> Unit = {
        y2_2.b(
            g_2.c(Strings.primaryLabel),
        )
    }

    // Empty slot content
    val lambda5: @Composable () -> Unit = {}

    /**
     * Same shape as lambda4, but it uses Strings.secondaryLabel.
     */
    val lambda6: @Composable () -> Unit = {
        y2_2.b(
            g_2.c(Strings.secondaryLabel),
        )
    }
}
