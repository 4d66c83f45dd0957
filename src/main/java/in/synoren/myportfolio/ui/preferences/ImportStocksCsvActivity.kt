/*
 * Hosts the Compose CSV import screen. Back presses go to the dispatcher, and a chosen uri is
 * returned to the caller as the data of a RESULT_OK intent.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import ui.preferences.ImportStocksCsvScreen
import app.theme.AppTheme

class ImportStocksCsvActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            AppTheme {
                ImportStocksCsvScreen(
                    onBackPressedDispatcher::onBackPressed,
                    { uri ->
                        setResult(RESULT_OK, Intent().setData(uri))
                        // Finishing straight after setResult delivers that result to the caller.
                        finish()
                    }
                )
            }
        }
    }
}
