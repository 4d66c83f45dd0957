/*
 * Holds the composable lambdas that the transactions-in-scheme screen reuses: a LazyItemScope
 * item, four one-line text labels each paired with an empty lambda, an icon, three dialog texts
 * and two RowScope button labels. Each one is created once as a property of a singleton object, so
 * callers get the same instance on every recomposition. The integer passed to
 * composableLambdaInstance is the key that identifies the lambda's group, and false means it is
 * not tracked.
 */
package ui.mutualfunds

import D.Q_2
import W.o_2
import androidx.compose.foundation.layout.K_2
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.resources.Strings
import i1.u_2
import l1.i_2

// Shared composable lambdas of the transactions-in-scheme screen.
internal object TransactionsSchemeLambdas {
    /**
     * The LazyItemScope receiver goes unused, so this content does not depend on where the item
     * sits in the list.
     */
    val lambda1 = composableLambdaInstance(-360425763, false) @Composable { _: LazyItemScope ->
        Q_2.a(K_2.t(Modifier, i_2.o(72)))
    }
    /**
     * This lambda emits nothing, and so do the matching ones after each label below.
     */
    val lambda2 = composableLambdaInstance(2125082386, false) @Composable {}
    val lambda3 = composableLambdaInstance(182973331, false) @Composable {
        // Setting maxLines to 1 keeps the label on one row, and the overflow value decides how
        // longer text is cut off.
        Text(
            text = "All",
            overflow = u_2.a.b(),
            maxLines = 1,
            style = MaterialTheme.typography.k()
        )
    }
    val lambda4 = composableLambdaInstance(-1046021125, false) @Composable {}
    val lambda5 = composableLambdaInstance(897950780, false) @Composable {
        Text(
            text = "Investment",
            overflow = u_2.a.b(),
            maxLines = 1,
            style = MaterialTheme.typography.k()
        )
    }
    val lambda6 = composableLambdaInstance(833505498, false) @Composable {}
    val lambda7 = composableLambdaInstance(-1517489893, false) @Composable {
        Text(
            text = "Redemption",
            overflow = u_2.a.b(),
            maxLines = 1,
            style = MaterialTheme.typography.k()
        )
    }
    val lambda8 = composableLambdaInstance(-1581935175, false) @Composable {}
    val lambda9 = composableLambdaInstance(362036730, false) @Composable {
        Text(
            text = "IDCW",
            overflow = u_2.a.b(),
            maxLines = 1,
            style = MaterialTheme.typography.k()
        )
    }
    /**
     * With a null contentDescription, accessibility services treat the icon as decorative and do
     * not announce it.
     */
    val lambda10 = composableLambdaInstance(865279956, false) @Composable {
        Icon(
            o_2.a(T.a_2.a.a()),
            contentDescription = null
        )
    }
    /**
     * stringResource looks up the text during composition, so it follows the current locale and
     * configuration.
     */
    val lambda11 = composableLambdaInstance(-1730100788, false) @Composable {
        Text(stringResource(Strings.dialogTitle))
    }
    val lambda12 = composableLambdaInstance(1646275409, false) @Composable {
        Text(stringResource(Strings.dialogMessage))
    }
    val lambda13 = composableLambdaInstance(-1359265547, false) @Composable {
        Text(stringResource(Strings.dialogSecondaryMessage))
    }
    /**
     * The RowScope parameter lets this text sit inside a row-based slot, such as a button's
     * content.
     */
    val lambda14 = composableLambdaInstance(271715265, false) @Composable { _: RowScope ->
        Text(stringResource(Strings.confirm))
    }
    /**
     * The cancel label comes from the platform's android.R.string resources, not from the app's
     * Strings.
     */
    val lambda15 = composableLambdaInstance(-1051463681, false) @Composable { _: RowScope ->
        Text(stringResource(android.R.string.cancel))
    }
}
