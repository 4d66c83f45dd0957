package app.ui.composables

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.Strings
import T.a_2
import W.n_2

/* Composable lambdas from Reports.kt that capture nothing. They are held
 * here once so a new lambda is not created at each call site. */
internal object ReportsSingletons {
    val labelLine155: @Composable () -> Unit =
        { Text(stringResource(Strings.shared_main_reports_label)) } // lambda-1
    /**
     * A null content description marks this icon as decorative, so accessibility services skip it.
     */
    val iconLine160: @Composable () -> Unit =
        { Icon(n_2.a(a_2.a.a()), null) } // lambda-2
    /**
     * This emits no UI, and one shared instance serves wherever empty content is passed.
     */
    val emptyContentLine190: @Composable () -> Unit =
        {} // lambda-3
    val labelLine253: @Composable () -> Unit =
        { Text(stringResource(Strings.reports_label_line253)) } // lambda-4
}
