/*
 * Stores composable lambdas as values, so screens can pass the same instances into title,
 * navigation icon, label and dialog button slots. Text lambdas look up strings from Strings or
 * platform android.R resources when composed. Icon lambdas pass null as the content description,
 * so accessibility services give those icons no label.
 */
package ui.mutualfunds

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import app.resources.Strings

/** Composable lambdas shared by the adjust-for-split screen. */
internal object AdjustMfForSplitComposables {
    /**
     * stringResource resolves during composition, so the text follows the current locale and
     * configuration.
     */
    val screenTitleText: @Composable () -> Unit = {
        Text(stringResource(Strings.screenTitle))
    }
    /**
     * Auto-mirrored icons flip horizontally in right-to-left layouts; this variant and the next
     * differ only in outlined versus filled style.
     */
    val outlinedArrowBackIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack, null
        )
    }
    val filledArrowBackIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, null
        )
    }
    val sectionLabelText: @Composable () -> Unit = {
        Text(stringResource(Strings.sectionLabel))
    }
    val fieldLabelText: @Composable () -> Unit = {
        Text(stringResource(Strings.fieldLabel))
    }
    val roundedEditIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Edit, null
        )
    }
    val detailLabelText: @Composable () -> Unit = {
        Text(stringResource(Strings.detailLabel))
    }
    val actionLabelText: @Composable () -> Unit = {
        Text(stringResource(Strings.actionLabel))
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, and the text is the
     * platform's localized ok string.
     */
    val okButtonLambda: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(android.R.string.ok))
    }

    /**
     * Same button slot shape as the ok lambda, using the platform's localized cancel string.
     */
    val cancelButtonLambda: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(android.R.string.cancel))
    }
}
