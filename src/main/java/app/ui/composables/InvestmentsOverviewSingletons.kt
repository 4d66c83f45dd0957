/*
 * Defines seven composable lambdas built once as object fields, so the same function instances are
 * reused across recompositions: a heading, back and overflow icons, a spacer and three option
 * labels.
 */
package app.ui.composables

import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.resources.Strings

object InvestmentsOverviewSingletons {
    val lambda1 =
        @Composable
        {
            Text(stringResource(Strings.investmentsOverviewHeading))
        }

    /**
     * The null content description leaves the back arrow unlabeled for screen readers, and
     * AutoMirrored flips it in right-to-left layouts.
     */
    val lambda2 = @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }

    val lambda3 =
        @Composable
        {
            // Adds a one dp horizontal gap wherever this lambda is placed.
            Spacer(modifier = Modifier.width(1.dp))
        }

    val lambda4 = @Composable { Icon(Icons.Default.MoreVert, contentDescription = null) }

    val lambda5 =
        @Composable
        {
            // Each of these three option labels resolves its own string resource when composed.
            Text(stringResource(Strings.investmentsOverviewFirstOption))
        }

    val lambda6 =
        @Composable
        {
            Text(stringResource(Strings.investmentsOverviewSecondOption))
        }

    val lambda7 =
        @Composable
        {
            Text(stringResource(Strings.investmentsOverviewThirdOption))
        }
}
