/*
 * Groups four composable lambdas for a financial calculator dialog, each showing one localized
 * string resolved with stringResource during composition.
 */
package app.ui.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.resources.Strings

object FinancialCalculatorDialogSingletons {
    /**
     * The RowScope receiver lets these two labels go into a slot that lays out its content in a
     * row.
     */
    val lambda1: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(Strings.financialCalculatorConfirm))
        }

    val lambda2: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(android.R.string.cancel))
        }

    val lambda3 =
        @Composable
        {
            Text(stringResource(Strings.financialCalculatorTitle))
        }

    val lambda4 =
        @Composable
        {
            Text(stringResource(Strings.financialCalculatorText))
        }
}
