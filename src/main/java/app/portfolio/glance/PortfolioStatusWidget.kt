/*
 * Shows one portfolio's current value and its change on a home-screen widget. provideGlance turns
 * the GlanceId into an app widget id, looks up the portfolio name for that id, and re-runs
 * getPortfolioStatus whenever the name or the RevisionCounter revision changes. getPortfolioStatus
 * reads one database row off the main thread and builds the formatted StockStatus that
 * PortfolioStatus draws. onDelete uses the same app widget id to save a DeleteFromInvestment.
 */
package app.portfolio.glance

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.provideContent
import app.finance.DeleteFromInvestment
import app.finance.getRepository
import app.format.formatFiniteOrDash
import app.format.getDouble
import app.format.getString
import app.format.laEnabled
import app.format.numberFormat
import app.format.percentFormat
import app.portfolio.RevisionCounter
import app.portfolio.getDatabase
import app.license.PrefsStore
import `in`.synoren.myportfolio.service.BackgroundUpdateWorker
import `in`.synoren.myportfolio.ui.AssetType
import `in`.synoren.myportfolio.ui.Destination
import `in`.synoren.myportfolio.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

class PortfolioStatusWidget : GlanceAppWidget() {
    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        super.onDelete(context, glanceId)
        // The app widget id is the same key provideGlance uses to look up the portfolio name.
        val invId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
        getRepository(context).save(DeleteFromInvestment(invId, 2))
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The background worker is scheduled each time the widget's content is provided.
        BackgroundUpdateWorker.schedule(context)

        val invId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        val nameFlow = getRepository(context).nameForInvestment(invId)

        provideContent {
            // The collected name starts as null, so the first load queries with an empty string
            // until the flow emits.
            val poName by nameFlow.collectAsState(null)
            var st by remember { mutableStateOf<StockStatus>(StockStatus.Initial) }

            // Reloads the status whenever the portfolio or the data revision changes
            val rev = RevisionCounter.getRevision()
            // Because both values are keys, a change to either cancels the running load and starts
            // a new one.
            LaunchedEffect(poName, rev) {
                st = getPortfolioStatus(context, poName ?: "")
            }

            GlanceTheme {
                // Tapping the widget opens MainActivity on the mutual funds home screen, with the
                // portfolio name added as the "uuid" query parameter.
                PortfolioStatus(
                    st,
                    MainActivity.createIntent(
                        context,
                        poName ?: "",
                        Destination.Home(AssetType.MutualFunds).toUri().buildUpon()
                            .appendQueryParameter("uuid", poName).build()
                    )
                )
            }
        }
    }

    private suspend fun getPortfolioStatus(context: Context, poName: String): StockStatus =
        withContext(Dispatchers.IO) {
            val prefs = PrefsStore(context)

            // When laEnabled is set, the result is Unsupported and the database is never opened.
            if (prefs.laEnabled) return@withContext StockStatus.Unsupported

            val db = context.getDatabase()
            db.portfolios.queryPortfolioByUuid(poName).use { c ->
                val numf = numberFormat(fractionDigits = 0)
                val pctf = percentFormat()
                // Only the first row of the query is used; an empty result gives Error.
                if (c.moveToNext()) {
                    val name = c.getString("po_name")
                    // The current total adds the latest value of three holding groups to the
                    // balance and deposit value.
                    val cost = c.getDouble("tr_v_latest_value") +
                            c.getDouble("ts_v_latest_value") +
                            c.getDouble("tgb_v_latest_value") +
                            c.getDouble("tip_v_balance") +
                            c.getDouble("deposit_current_value")
                    // The balance and deposit terms are the same in both totals, so they cancel
                    // out of diff but still enlarge the divisor. For example, latest 1100 and
                    // previous 1000 with a balance of 500 give diff 100 and 100/1500 ≈ 6.7%.
                    val prevCost = c.getDouble("tr_v_prev_value") +
                            c.getDouble("ts_v_prev_value") +
                            c.getDouble("tgb_v_prev_value") +
                            c.getDouble("tip_v_balance") +
                            c.getDouble("deposit_current_value")

                    val diff = cost - prevCost
                    // A zero previous total gives NaN, so no percentage is computed from a
                    // division by zero.
                    val diffPercent = if (prevCost == 0.0) Double.NaN else diff/prevCost

                    StockStatus.Loaded(
                        name = name,
                        value = cost.formatFiniteOrDash(numf),
                        valueChange = when {
                            // The arrow shows the sign, so the percentage and the amount are both
                            // printed as absolute values.
                            diff > 0.0 -> "▲ ${abs(diffPercent).formatFiniteOrDash(pctf)}   ${abs(diff).formatFiniteOrDash(numf)}"
                            diff < 0.0 -> "▼ ${abs(diffPercent).formatFiniteOrDash(pctf)}   ${abs(diff).formatFiniteOrDash(numf)}"
                            else -> "–"
                        },
                        valueChangeDirection = when {
                            // The direction uses the same comparisons as the arrow text, so the
                            // two always agree.
                            diff > 0.0 -> 1
                            diff < 0.0 -> -1
                            else -> 0
                        }
                    )
                } else {
                    StockStatus.Error
                }
            }
        }
}
