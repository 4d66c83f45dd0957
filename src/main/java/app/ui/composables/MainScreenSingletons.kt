package app.ui.composables

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.Strings

/* Composable lambdas from MainScreen.kt that capture nothing. They are held
 * here once so a new lambda is not created at each call site. */
internal object MainScreenSingletons {
    /**
     * Each label calls stringResource inside its lambda, so the text is read on every composition
     * under the current configuration, such as the locale, rather than fixed when this object is
     * first loaded.
     */
    val labelLine138: @Composable () -> Unit =
        { Text(stringResource(Strings.main_label_line138)) } // lambda-1
    val labelLine152: @Composable () -> Unit =
        { Text(stringResource(Strings.main_label_line152)) } // lambda-2
    val labelLine160: @Composable () -> Unit =
        { Text(stringResource(Strings.main_label_line160)) } // lambda-3
    val labelLine168: @Composable () -> Unit =
        { Text(stringResource(Strings.main_label_line168)) } // lambda-4
    val labelLine175: @Composable () -> Unit =
        { Text(stringResource(Strings.main_label_line175)) } // lambda-5
    val labelLine182: @Composable () -> Unit =
        { Text(stringResource(Strings.main_label_line182)) } // lambda-6
    /**
     * This reads the same shared string as ReportsSingletons.labelLine155, so editing that
     * resource changes both labels.
     */
    val labelLine190: @Composable () -> Unit =
        { Text(stringResource(Strings.shared_main_reports_label)) } // lambda-7
    val labelLine203: @Composable () -> Unit =
        { Text(stringResource(Strings.main_label_line203)) } // lambda-8
    val labelLine210: @Composable () -> Unit =
        { Text(stringResource(Strings.main_label_line210)) } // lambda-9
    val labelLine217: @Composable () -> Unit =
        { Text(stringResource(Strings.main_label_line217)) } // lambda-10
    val labelLine225: @Composable () -> Unit =
        { Text(stringResource(Strings.main_label_line225)) } // lambda-11
}
