package app.portfolio.glance

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.theme.AppTheme

/**
 * The configure activity of both widgets: the profile chosen in [PortfolioStatusWidgetConfig] is
 * the widget's; mode 3 for a stock portfolio status widget, else 2. Backing out leaves the result
 * cancelled, so the host drops the widget.
 */
class PortfolioStatusWidgetConfigActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val result = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_CANCELED, result)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        val provider = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)?.provider?.className
        val mode = if (provider == StockPortfolioStatusWidgetReceiver::class.java.name) 3 else 2
        setContent {
            AppTheme {
                PortfolioStatusWidgetConfig(appWidgetId, mode) {
                    setResult(RESULT_OK, result)
                    finish()
                }
            }
        }
    }
}
