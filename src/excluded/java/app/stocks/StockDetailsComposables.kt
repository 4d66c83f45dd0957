/*
 * Holds a fixed set of composable lambdas as vals on a singleton object, so each one is created
 * once and every caller gets the same instance. Most emit one Text whose string is looked up with
 * stringResource during composition, so the text follows the current locale and configuration. The
 * rest emit an Icon with no content description, a Spacer, or nothing at all. None take parameters
 * or hold state, so they can be used in any order and any number of times.
 */
package app.stocks

import app.resources.Strings
import D.O_2
import T.a_2
import W.o_2
import androidx.compose.foundation.layout.K_2
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.d_2
import androidx.compose.ui.res.stringResource
import l1.i_2

// Reusable composable lambdas for the stock details screen.
object StockDetailsComposables {

    /**
     * This lambda runs with an O_2 receiver, so it fits only slots that supply one. The label
     * comes from the platform's android.R.string.ok rather than the app's Strings.
     */
    val okButtonLambda: @Composable O_2.() -> Unit =
        @Composable {
            Text(
                text = stringResource(id = android.R.string.ok)
            )
        }

    /**
     * Same receiver type as okButtonLambda, with the label taken from the platform's
     * android.R.string.cancel.
     */
    val cancelButtonLambda: @Composable O_2.() -> Unit =
        @Composable {
            Text(
                text = stringResource(id = android.R.string.cancel)
            )
        }

    val textLambda3: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(
                    id = Strings.dialogTitle
                )
            )
        }

    /**
     * The contentDescription is null, so accessibility services skip this icon.
     */
    val iconLambda4: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = U.a_2.a(
                    a_2.a_3.a.a()
                ),
                contentDescription = null
            )
        }

    /**
     * A Spacer draws nothing, so the modifier built by K_2.x from these two arguments alone
     * decides the room it takes.
     */
    val spacerLambda5: @Composable () -> Unit =
        @Composable {
            Spacer(
                modifier = K_2.x(
                    d_2.a_5,
                    i_2.o(1)
                )
            )
        }

    val iconLambda6: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = W.a_2.a(
                    a_2.a.a()
                ),
                contentDescription = null
            )
        }

    /**
     * Emits no UI, for slots that require a composable where nothing should show.
     */
    val emptyLambda7: @Composable () -> Unit =
        @Composable { }

    val iconLambda8: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = o_2.a(
                    a_2.a.a()
                ),
                contentDescription = null
            )
        }

    /**
     * Shows the same string as textLambda12, but the two are separate instances, so editing one
     * leaves the other unchanged.
     */
    val textLambda9: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(
                    id = Strings.titleLabel
                )
            )
        }

    val iconLambda10: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = U.d_2.a(a_2.a_3.a.a()),
                contentDescription = null
            )
        }

    val textLambda11: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(
                    id = Strings.actionLabel
                )
            )
        }

    val textLambda12: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(
                    id = Strings.titleLabel
                )
            )
        }

    /**
     * textLambda13 to textLambda16 each show one item label, first through fourth in order.
     */
    val textLambda13: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(
                    id = Strings.firstItemLabel
                )
            )
        }

    val textLambda14: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(
                    id = Strings.secondItemLabel
                )
            )
        }

    val textLambda15: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(
                    id = Strings.thirdItemLabel
                )
            )
        }

    val textLambda16: @Composable () -> Unit =
        @Composable {
            Text(
                text = stringResource(
                    id = Strings.fourthItemLabel
                )
            )
        }
}
