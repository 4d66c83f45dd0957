/*
 * Holds seven fixed composable lambdas for transactions content: a title, two described icons, a
 * padded spacer, and confirm, cancel and dialog texts. Each value is created once, when the object
 * is first accessed, so every caller receives the same lambda instance. The receiver types set
 * where each one fits. The RowScope lambdas go into row slots, the LazyItemScope lambda is an item
 * inside a lazy list, and the rest take no receiver.
 */
package app.ppf

import D.e
import W.f_2
import W.h_2
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.resources.Strings

internal object TransactionsInPpfSingletons {
    /**
     * Lambda 1
     */
    val lambda1 = @Composable { 
        // Keeps the title to a single line, so longer text is handled by the given overflow mode
        // instead of wrapping.
        Text(
            text = stringResource(Strings.transactionsTitle),
            overflow = TextOverflow.b,
            maxLines = 1
        )
    }

    /**
     * Lambda 2
     */
    val lambda2 = @Composable {
        // This icon has a localized description, so accessibility services announce it rather than
        // skip it.
        Icon(
            imageVector = f_2.a(Icons.Default),
            contentDescription = stringResource(Strings.transactionsIconDescription)
        )
    }

    /**
     * Lambda 3
     */
    val lambda3: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.padding(8.dp).padding(
                WindowInsets.e.only(WindowInsetsSides.e).asPaddingValues()
            )
        )
    }

    /**
     * Lambda 4
     */
    val lambda4 = @Composable {
        Icon(
            imageVector = h_2.a(Icons.Default),
            contentDescription = stringResource(Strings.transactionsActionIconDescription)
        )
    }

    /**
     * Lambda 5
     */
    val lambda5: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(Strings.transactionsConfirmText))
    }

    /**
     * Lambda 6
     */
    val lambda6: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(android.R.string.cancel))
    }

    /**
     * Lambda 7
     */
    val lambda7 = @Composable {
        // Unlike lambda6, which uses the Android framework's own cancel string, this text comes
        // from the app's Strings table.
        Text(
            text = stringResource(Strings.transactionsDialogText)
        )
    }
}
