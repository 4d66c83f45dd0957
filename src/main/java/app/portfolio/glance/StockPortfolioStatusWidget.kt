/*
 * Shows one stock portfolio's latest value and change in a Glance app widget. provideGlance
 * schedules the background worker, observes the portfolio UUID linked to this widget's id, and
 * reloads the status on the IO dispatcher whenever that UUID or the value from
 * RevisionCounter.getRevision() changes. The result is rendered by PortfolioStatus together with a
 * MainActivity intent for the Stocks home destination. onDelete saves a DeleteFromInvestment
 * record for the widget's numeric id.
 */
package app.portfolio.glance

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.provideContent
import app.finance.DeleteFromInvestment
import app.finance.getRepository
import app.format.formatFiniteOrDash
import app.format.getDouble
import app.format.laEnabled
import app.license.PrefsStore
import app.portfolio.RevisionCounter
import app.portfolio.getDatabase
import `in`.synoren.myportfolio.service.BackgroundUpdateWorker
import `in`.synoren.myportfolio.ui.AssetType
import `in`.synoren.myportfolio.ui.Destination
import `in`.synoren.myportfolio.ui.MainActivity
import kotlin.math.abs
import kotlin.math.sign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StockPortfolioStatusWidget : GlanceAppWidget() {
    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        super.onDelete(context, glanceId)
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
        // Runs after the base deletion, keyed by the platform app widget id rather than the
        // GlanceId.
        getRepository(context).save(DeleteFromInvestment(appWidgetId, 3))
    }

    /**
     * Switches to Dispatchers.IO for the database reads. It returns Unsupported when laEnabled is
     * set, Error when the query yields no row, and otherwise Loaded with preformatted strings.
     */
    private suspend fun getStockPortfolioStatus(context: Context, tableUUID: String): StockStatus = withContext(Dispatchers.IO) {
        if (PrefsStore(context).laEnabled) {
            StockStatus.Unsupported
        } else {
            val stockState = context.getDatabase().portfolios.getPortfolioName(tableUUID)

            // use closes the cursor even if reading a column throws.
            context.getDatabase().portfolios.queryPortfolioByUuid(tableUUID).use { latestCursor ->
                if (latestCursor.moveToFirst()) {
                    val currencyFormat = app.format.currencyFormat(fractionDigits = 0)
                    val percentFormat = app.format.percentFormat()
                    val latestValue = latestCursor.getDouble("ts_v_latest_value")
                    val prevValue = latestCursor.getDouble("ts_v_prev_value")
                    val valueChange = latestValue - prevValue
                    // A zero previous value gives 0.0 instead of dividing by zero. For example,
                    // latest 1100 and previous 1000 give a change of 100 and a ratio of 0.1.
                    val percentChange = if (prevValue == 0.0) 0.0 else valueChange / prevValue

                    // valueChangeDirection comes from sign, so it is 1, -1 or 0, and a NaN change
                    // also maps to 0.
                    StockStatus.Loaded(
                        name = "Stocks - $stockState",
                        value = latestValue.formatFiniteOrDash(currencyFormat),
                        valueChange = when {
                            // Both branches show absolute values, so the arrow alone carries the
                            // direction. A drop from 1000 to 900 shows ▼ with the percent for 0.1
                            // and an amount of 100.
                            valueChange > 0 -> "▲ ${abs(percentChange).formatFiniteOrDash(percentFormat)}   ${abs(valueChange).formatFiniteOrDash(currencyFormat)}"
                            valueChange < 0 -> "▼ ${abs(percentChange).formatFiniteOrDash(percentFormat)}   ${abs(valueChange).formatFiniteOrDash(currencyFormat)}"
                            else -> "–"
                        },
                        valueChangeDirection = valueChange.sign.toInt()
                    )

                } else {
                    StockStatus.Error
                }
            }
        }
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        BackgroundUpdateWorker.schedule(context)
        val tableUUIDFlow = getRepository(context).nameForInvestment(GlanceAppWidgetManager(context).getAppWidgetId(id))
        provideContent {
            // The value is null until the repository flow first emits, and null is passed on as
            // "".
            val tableUUID by tableUUIDFlow.collectAsState(null)
            // Holds Initial until the first load completes, and is kept across recompositions.
            val stockPortfolioStatus = remember { mutableStateOf<StockStatus>(StockStatus.Initial) }
            // Keying on both values restarts the load when the widget's UUID changes or when a
            // different revision is read at recomposition.
            LaunchedEffect(tableUUID, RevisionCounter.getRevision()) {
                stockPortfolioStatus.value = getStockPortfolioStatus(context, tableUUID ?: "")
            }

            GlanceTheme {
                PortfolioStatus(
                    status = stockPortfolioStatus.value,
                    intent = MainActivity.createIntent(
                        context,
                        tableUUID ?: "",
                        Destination.Home(AssetType.Stocks).toUri().buildUpon().appendQueryParameter("uuid", tableUUID).build()
                    )
                )
            }
        }
    }
}
