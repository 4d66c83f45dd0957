/*
 * Renders one stock's performance screen as a scrollable column of chart, trailing-returns and
 * periodic-returns cards. A remembered state holder is created per stockId, and keyed effects
 * reload its parts when timestamp, revision or chart configuration change.
 */
package app.stocks

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.format.getDefaultPreferences
import app.format.sharedPreferencesFlow
import app.portfolio.RevisionCounter
import app.ui.common.ChartData.ChartAddOn
import app.ui.common.ChartData.ChartType
import app.ui.common.PeriodicReturnsCard
import app.ui.common.Space
import app.ui.common.TrailingReturnsCard
import app.ui.common.readChartConfig
import app.ui.common.showChartCard
import java.util.EnumSet

/**
 * Builds the state for stockId and timestamp, then passes it to the content with embedded left
 * false.
 */
@Composable
fun StockPerformanceDetails(
  stockId: Long,
  timestamp: Long,
  contentPadding: PaddingValues,
  modifier: Modifier = Modifier,
) {
  val state = rememberStockPerformanceDetailsState(stockId, timestamp)
  StockPerformanceDetailsContent(
    state = state,
    contentPadding = contentPadding,
    modifier = modifier,
  )
}

@Composable
private fun StockPerformanceDetailsContent(
  state: StockPerformanceDetailsState,
  contentPadding: PaddingValues,
  modifier: Modifier = Modifier,
  embedded: Boolean = false,
) {
  val context = LocalContext.current

  // Padding comes after verticalScroll, so contentPadding sits inside the scrolled content and
  // scrolls with it.
  Column(
    modifier =
      modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(contentPadding),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // Offers only the price and trailing-returns chart types, with every add-on enabled, and sends
    // each chart config change to the state.
    showChartCard(
      state.chartData,
      { state.updateChartConfig(context, it) },
      listOf(ChartType.Price, ChartType.TrailingReturns),
      addOns = EnumSet.allOf(ChartAddOn::class.java),
    )
    TrailingReturnsCard(state.performanceRows)
    PeriodicReturnsCard(state.stockEntries)
    // This entry point never sets embedded, so the trailing 72dp spacer is always added here.
    if (!embedded) {
      Space(72.dp)
    }
  }
}

@Composable
private fun rememberStockPerformanceDetailsState(
  stockId: Long,
  timestamp: Long,
): StockPerformanceDetailsState {
  val context = LocalContext.current
  // Keyed on stockId only: a new stock gets a fresh state seeded from stored chart preferences,
  // while a timestamp change reuses it.
  val state =
    rememberSaveable(stockId, saver = StockPerformanceDetailsState.saver) {
      StockPerformanceDetailsState(
        stockId = stockId,
        chartConfig = readChartConfig(context.getDefaultPreferences()),
      )
    }

  // The remembered flow survives recomposition, and the initial 0 makes the preference effect
  // below run once on first composition.
  val dataTimestamp by remember { sharedPreferencesFlow(context) }
    .collectAsState(initial = 0L)

  // Stock info reloads only on state or timestamp changes, not on revision or chart config
  // changes.
  LaunchedEffect(state, timestamp) {
    state.loadStockInfo(context, timestamp)
  }

  // The revision value is read during composition; if it or chartConfig differs at recomposition,
  // the running load is cancelled and restarted.
  LaunchedEffect(state, timestamp, RevisionCounter.getRevision(), state.chartConfig) {
    state.loadChartData(context, timestamp)
  }

  // Performance data ignores chart config and reloads only on state, timestamp or revision
  // changes.
  LaunchedEffect(state, timestamp, RevisionCounter.getRevision()) {
    state.loadPerformanceData(context, timestamp)
  }

  // Re-read the chart configuration whenever the preferences change.
  LaunchedEffect(dataTimestamp) {
    state.updateChartConfig(
      context,
      readChartConfig(context.getDefaultPreferences()),
    )
  }

  return state
}
