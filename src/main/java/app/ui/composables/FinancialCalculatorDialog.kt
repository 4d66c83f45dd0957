/*
 * Shows a dialog offering to open an app's store listing. The confirm button starts a VIEW intent
 * for that page and then dismisses the dialog. The dismiss button and outside taps only call
 * onDismissRequest. The button captions, title and body text come from prebuilt lambdas in
 * FinancialCalculatorDialogSingletons.
 */
package app.ui.composables

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun FinancialCalculatorDialog(onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(confirmButton = {
        // Opens the calculator app's Play Store page, then closes the dialog.
        val onClick = remember(context, onDismissRequest) {
            {
                context.startActivity(
                    Intent(
                        "android.intent.action.VIEW",
                        Uri.parse("https://play.google.com/store/apps/details?id=in.synoren.financialcalculator")
                    )
                )
                onDismissRequest()
            }
        }
        TextButton(
            onClick, content = FinancialCalculatorDialogSingletons.lambda1
        )
    }, dismissButton = {
        TextButton(
            onDismissRequest, content = FinancialCalculatorDialogSingletons.lambda2
        )
    }, onDismissRequest = onDismissRequest, title = FinancialCalculatorDialogSingletons.lambda3, text = FinancialCalculatorDialogSingletons.lambda4)
}
