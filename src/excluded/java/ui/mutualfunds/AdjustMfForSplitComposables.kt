package ui.mutualfunds

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import components.IconComposable
import components.TextComposable
import icons.IconRefs
import app.resources.Strings
import vectors.FilledIcons
import vectors.OutlinedIcons
import vectors.RoundedIcons

/** Composable lambdas shared by the adjust-for-split screen. */
internal object AdjustMfForSplitComposables {
    /**
     * Each lambda is a single instance held by this object, so callers get the same reference on
     * every composition.
     */
    val screenTitleText: @Composable () -> Unit = {
        TextComposable.Text(stringResource(Strings.screenTitle))
    }
    val outlinedArrowBackIcon: @Composable () -> Unit = {
        IconComposable.Icon(
            OutlinedIcons.arrowBack(IconRefs.defaultSet), null
        )
    }
    val filledArrowBackIcon: @Composable () -> Unit = {
        IconComposable.Icon(
            FilledIcons.arrowBack(IconRefs.defaultSet), null
        )
    }
    val sectionLabelText: @Composable () -> Unit = {
        TextComposable.Text(stringResource(Strings.sectionLabel))
    }
    val fieldLabelText: @Composable () -> Unit = {
        TextComposable.Text(stringResource(Strings.fieldLabel))
    }
    val roundedEditIcon: @Composable () -> Unit = {
        IconComposable.Icon(
            RoundedIcons.edit(IconRefs.AlternateSet), null
        )
    }
    val detailLabelText: @Composable () -> Unit = {
        TextComposable.Text(stringResource(Strings.detailLabel))
    }
    val actionLabelText: @Composable () -> Unit = {
        TextComposable.Text(stringResource(Strings.actionLabel))
    }

    /**
     * The RowScope receiver matches a Material button's content slot, so this can be passed
     * straight to a button. The text is the platform's own OK string, which the system localizes.
     */
    val okButtonLambda: @Composable (RowScope.() -> Unit) = {
        TextComposable.Text(stringResource(android.R.string.ok))
    }

    /**
     * Same shape as okButtonLambda, but with the platform cancel string.
     */
    val cancelButtonLambda: @Composable (RowScope.() -> Unit) = {
        TextComposable.Text(stringResource(android.R.string.cancel))
    }
}
