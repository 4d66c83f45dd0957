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
    val profilesLabel: @Composable () -> Unit =
        { Text(stringResource(Strings.main_profiles_label)) } // lambda-1
    val mutualFundsLabel: @Composable () -> Unit =
        { Text(stringResource(Strings.main_mutual_funds_label)) } // lambda-2
    val stocksLabel: @Composable () -> Unit =
        { Text(stringResource(Strings.main_stocks_label)) } // lambda-3
    val sgbLabel: @Composable () -> Unit =
        { Text(stringResource(Strings.main_sgb_label)) } // lambda-4
    val ppfLabel: @Composable () -> Unit =
        { Text(stringResource(Strings.main_ppf_label)) } // lambda-5
    val depositsLabel: @Composable () -> Unit =
        { Text(stringResource(Strings.main_deposits_label)) } // lambda-6
    /**
     * This reads the same shared string as the Reports screen's label (ReportsSingletons), so editing that
     * resource changes both labels.
     */
    val reportsLabel: @Composable () -> Unit =
        { Text(stringResource(Strings.shared_main_reports_label)) } // lambda-7
    val toolsLabel: @Composable () -> Unit =
        { Text(stringResource(Strings.main_tools_label)) } // lambda-8
    val settingsLabel: @Composable () -> Unit =
        { Text(stringResource(Strings.main_settings_label)) } // lambda-9
    val subscriptionsLabel: @Composable () -> Unit =
        { Text(stringResource(Strings.main_subscriptions_label)) } // lambda-10
    val contactUsLabel: @Composable () -> Unit =
        { Text(stringResource(Strings.main_contact_us_label)) } // lambda-11
}
