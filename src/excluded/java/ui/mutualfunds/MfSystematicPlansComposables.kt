/*
 * Holds fixed composable lambdas as properties of one object, so each is created once and callers
 * reuse the same slot content. Each lambda does one of two things: it passes a string resource as
 * text, or it passes an image vector with an optional content description. Two of them take an O_2
 * receiver, so they can only be invoked inside that receiver's scope.
 */
package ui.mutualfunds

import androidx.compose.foundation.layout.K_2
import androidx.compose.runtime.Composable
import androidx.compose.ui.d_2
import androidx.compose.ui.res.stringResource

import app.resources.Strings

import D.O_2
import D.Q_2

import T.a_2

import U.a_2 as UA2

import W.a_2 as WA2
import W.f_2
import W.o_2

import Z.y2_2

import i1.u_2

internal object MfSystematicPlansComposables {

    /**
     * The title is limited to one line, and the overflow comes from u_2.a.b(). labelSix repeats
     * this exact setup.
     */
    val iconLabelOne: @Composable () -> Unit = {
        y2_2.b(
            text = stringResource(Strings.screenTitle),
            overflow = u_2.a.b(),
            maxLines = 1
        )
    }

    /**
     * A null contentDescription gives this icon no spoken label for accessibility services.
     */
    val backIconTwo: @Composable () -> Unit = {
        Z.L0_2.b(
            imageVector = UA2.a(a_2.a_3.a.a()),
            contentDescription = null
        )
    }

    val spacerBox: @Composable () -> Unit = {
        Q_2.a(K_2.x(d_2.a_5, l1.i_2.o(1)))
    }

    val iconFour: @Composable () -> Unit = {
        Z.L0_2.b(
            imageVector = WA2.a(T.a_2.a.a()),
            contentDescription = null
        )
    }

    /**
     * Renders nothing and fills a slot that requires content.
     */
    val emptyContent: @Composable () -> Unit = { }

    val labelSix: @Composable () -> Unit = {
        y2_2.b(
            text = stringResource(Strings.screenTitle),
            overflow = u_2.a.b(),
            maxLines = 1
        )
    }

    /**
     * This is the only icon here with a non-null content description.
     */
    val iconLabelSeven: @Composable () -> Unit = {
        Z.L0_2.b(
            imageVector = f_2.a(a_2.a.a()),
            contentDescription = stringResource(Strings.iconDescription)
        )
    }

    val textButtonEight: @Composable O_2.() -> Unit = {
        y2_2.b(text = stringResource(Strings.confirmLabel))
    }

    /**
     * Reads the platform's cancel string instead of an app string.
     */
    val textButtonNine: @Composable O_2.() -> Unit = {
        y2_2.b(text = stringResource(android.R.string.cancel))
    }

    val labelTen: @Composable () -> Unit = {
        y2_2.b(text = stringResource(Strings.dialogTitle))
    }

    val labelEleven: @Composable () -> Unit = {
        y2_2.b(text = stringResource(Strings.dialogText))
    }

    val backIconButton: @Composable () -> Unit = {
        Z.L0_2.b(
            imageVector = o_2.a(a_2.a.a()),
            contentDescription = null
        )
    }

    val labelThirteen: @Composable () -> Unit = {
        y2_2.b(text = stringResource(Strings.firstMenuOption))
    }

    val labelFourteen: @Composable () -> Unit = {
        y2_2.b(stringResource(Strings.secondMenuOption))
    }

    val labelFifteen: @Composable () -> Unit = {
        y2_2.b(text = stringResource(Strings.thirdMenuOption))
    }
}
