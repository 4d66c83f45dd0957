/*
 * Holds the subscriptions screen's label text, icons and button captions as composable lambdas.
 * Each one is created once in this object, so every caller reuses the same lambda instance on
 * every call instead of building a new one.
 */
package app.ui.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.R

// Composable lambdas shared by the subscriptions screen.
internal object SubscriptionsSingletons {
    val labelText: @Composable () -> Unit = {
        Text(stringResource(R.string.subscriptions_label))
    }

    val labelIcon: @Composable () -> Unit = {
        Icon(
            U.a_2.a(T.a_2.a_3.a.a()), contentDescription = null
        )
    }

    /**
     * The RowScope receiver lets these captions go straight into a button's content slot, which
     * expects a RowScope lambda.
     */
    val manageOnGooglePlayText: @Composable RowScope.() -> Unit = {
        Text(text = "Manage on Google Play")
    }

    val proceedText: @Composable RowScope.() -> Unit = {
        Text(text = "Proceed")
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(android.R.string.cancel))
    }

    val actionIcon: @Composable () -> Unit = {
        Icon(
            X.d_2.a(T.a_2.c_2.a), contentDescription = null
        )
    }
}
