/*
 * Holds a fixed set of composable lambdas, each built once as a private property of this object
 * and handed out through a getter. Most render one localized string from Strings. Two of the text
 * lambdas also look up a text style through W0_2 while composing. Two lambdas draw icons, and
 * three emit no UI at all.
 */
package ui.mutualfunds

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.res.stringResource
import app.resources.Strings
import i1.u_2
import W.e_2
import Z.W0_2

@Suppress("ktlint")
object ExploreMutualFundsComposables {
    /**
     * Each getter returns the stored property, so every call hands back the same lambda instance
     * rather than building a new one.
     */
    fun getIconTextLambda() = iconTextLambda

    private val iconTextLambda =
        @Composable {
            Text(text = stringResource(Strings.stringLowerQ0))
        }

    fun getTextLambda() = textLambda

    private val textLambda =
        @Composable {
            // The style is looked up with currentComposer inside the lambda, so it is resolved
            // each time this composes, not when the object is created.
            Text(text = stringResource(Strings.stringUpperX3), style = W0_2.a.c(currentComposer, W0_2.b).l())
        }

    fun getIconLambda() = iconLambda

    private val iconLambda =
        @Composable {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Icon(imageVector = e_2.a(T.a_2.a.a()), contentDescription = null)
        }

    fun getProgressLambda() = progressLambda

    private val progressLambda =
        @Composable {
            Icon(imageVector = U.a_2.a(T.a_2.a_3.a.a()), contentDescription = null)
        }

    fun getStyledTextLambda() = styledTextLambda

    private val styledTextLambda =
        @Composable {
            // The string is limited to one line, and any longer text is cut with the overflow mode
            // from u_2.a.b().
            Text(
                text = stringResource(Strings.stringLowerN4),
                overflow = u_2.a.b(),
                maxLines = 1,
                style = W0_2.a.c(currentComposer, W0_2.b).m(),
            )
        }

    fun getSpacerLambda9() = spacerLambda9

    // Intentionally renders nothing
    private val spacerLambda9 =
        @Composable {
        }

    fun getTextLambda8() = textLambda8

    private val textLambda8 =
        @Composable {
            Text(text = stringResource(Strings.stringLowerT4))
        }

    fun getSpacerLambda7() = spacerLambda7

    // Intentionally renders nothing
    private val spacerLambda7 =
        @Composable {
        }

    fun getTextLambda6() = textLambda6

    private val textLambda6 =
        @Composable {
            Text(text = stringResource(Strings.stringLowerX4))
        }

    fun getSpacerLambda() = spacerLambda

    // Intentionally renders nothing
    private val spacerLambda =
        @Composable {
        }

    /**
     * stringResource is read during composition, so this text follows the configuration active at
     * that time.
     */
    fun getTextLambda4() = textLambda4

    private val textLambda4 =
        @Composable {
            Text(text = stringResource(Strings.stringUpperB4))
        }

    fun getTextLambda3() = textLambda3

    private val textLambda3 =
        @Composable {
            Text(text = stringResource(Strings.stringUpperP3))
        }

    /**
     * Like the other text lambdas here, it uses Text's default style.
     */
    fun getTextLambda2() = textLambda2

    private val textLambda2 =
        @Composable {
            Text(text = stringResource(Strings.stringUpperM4))
        }

}
