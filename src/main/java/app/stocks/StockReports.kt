/*
 * Renders profit-and-loss reports for one stock portfolio over a date range, with a segmented
 * selector that switches between report categories. StockReports gets a StockReportsState from
 * rememberStockReportsState, which creates the state and starts its load again whenever
 * portfolioId or period changes. The screen then reads that state's fields, and a pull-to-refresh
 * box shows its loading flag. The chosen category is kept in saveable state and decides which
 * cards appear. The tax category can be picked, and shows content, only when the state reports the
 * current year.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package app.stocks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import `in`.synoren.myportfolio.ui.LocalContentVisible
import `in`.synoren.myportfolio.R
import app.ui.common.DumbPullToRefreshBox
import app.ui.common.ReportChartCard
import app.ui.common.ReportPlCard
import app.ui.common.ReportSummaryCard
import app.ui.composables.DateRange
import app.stocks.StockReportsState.PlCategory

/**
 * Draws one segmented button per PlCategory entry, in declaration order; the tax button is
 * disabled unless taxEnabled is true.
 */
@Composable
private fun ScopeSelection(
    scope: PlCategory,
    taxEnabled: Boolean,
    onScopeChange: (PlCategory) -> Unit
) {
    SingleChoiceSegmentedButtonRow(
        modifier = Modifier.fillMaxWidth()
    ) {
        // itemShape needs both the position and the total, e.g. with four entries index 0 gets the
        // rounded leading edge and index 3 the trailing edge.
        val scopes = PlCategory.entries
        scopes.forEachIndexed { index, scopeOption ->
            SegmentedButton(
                selected = scope == scopeOption,
                onClick = {
                    if (scope != scopeOption) {
                        // Clicking the already selected option does nothing, so onScopeChange
                        // fires only on a real change.
                        onScopeChange(scopeOption)
                    }
                },
                shape = SegmentedButtonDefaults.itemShape(index, scopes.size),
                enabled = scopeOption != PlCategory.TaxPl || taxEnabled,
                icon = {},
                label = {
                    Text(
                        text = stringResource(scopeOption.labelRes),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            )
        }
    }
}

@Composable
fun StockReports(
    portfolioId: Long,
    period: DateRange,
    modifier: Modifier = Modifier
) {
    val state = rememberStockReportsState(portfolioId, period)
    // rememberSaveable keeps the chosen category across configuration changes; it starts on the
    // overall view and is not reset when portfolioId or period change.
    var scope by rememberSaveable { mutableStateOf(PlCategory.OverallPl) }

    // The indicator follows state.isLoading; no refresh callback is passed here.
    DumbPullToRefreshBox(
        refreshing = state.isLoading,
        contentAlignment = Alignment.TopCenter
    ) {
        // The state is created and loaded above this check, so loading goes on even while the
        // content is hidden.
        if (LocalContentVisible.current) {
            Column(
                modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // If the period moves to a non-current year while TaxPl is selected, scope stays
                // TaxPl and the tax branch below renders nothing.
                ScopeSelection(scope, state.isCurrentYear) { scope = it }

                when (scope) {
                    PlCategory.OverallPl -> {
                        // An empty timeline skips the chart instead of drawing an empty card.
                        if (state.timeline.isNotEmpty()) {
                            ReportChartCard(timeline = state.timeline)
                        }
                        ReportSummaryCard(summary = state.overallSummary)
                        ReportPlCard(title = stringResource(R.string.overall_pl), pl = state.overallGain)
                    }

                    PlCategory.UnrealisedPl ->
                        ReportPlCard(title = stringResource(R.string.unrealised_pl), pl = state.unrealisedPl)

                    PlCategory.RealisedPl -> {
                        // Both realised cards pass 5 as an extra argument that the other cards
                        // leave at its default.
                        ReportPlCard(title = stringResource(R.string.dividend_received), pl = state.dividendReceived, 5)
                        ReportPlCard(title = stringResource(R.string.pl_on_sale), pl = state.plOnSale, 5)
                    }

                    PlCategory.TaxPl -> {
                        if (state.isCurrentYear) {
                            ReportPlCard(
                                title = stringResource(R.string.dividend_received),
                                pl = state.dividendReceived
                            )
                            // The match needs the leading space, so a title that is exactly "ETF"
                            // or ends in "ETFs" adds no note.
                            val etfEntry = state.equityCapitalGain.entries
                                .find { it.title.endsWith(" ETF") }
                            // Extra note when the equity gains contain an ETF
                            if (etfEntry != null) {
                                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                    // A null contentDescription makes the icon decorative; the
                                    // text beside it carries the meaning.
                                    Icon(Icons.Default.Info, contentDescription = null)
                                    Text(
                                        text = stringResource(R.string.etf_tax_note),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                            ReportPlCard(
                                title = stringResource(R.string.non_equity_capital_gain),
                                pl = state.nonEquityCapitalGain
                            )
                            ReportPlCard(
                                title = stringResource(R.string.equity_capital_gain),
                                pl = state.equityCapitalGain
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Binds one StockReportsState instance to a portfolioId and period pair and starts its load.
 */
@Composable
private fun rememberStockReportsState(
    portfolioId: Long,
    period: DateRange
): StockReportsState {
    val context = LocalContext.current
    // Keyed remember: a new pair discards the old state, so figures from the previous inputs are
    // not shown with the new ones.
    val state = remember(portfolioId, period) { StockReportsState() }
    // It uses the same keys as remember, so the effect restarts with the fresh state and Compose
    // cancels the previous load's coroutine.
    LaunchedEffect(portfolioId, period) {
        state.load(context, portfolioId, period)
    }
    // The state is returned at once, before loading finishes, and callers read whatever it holds
    // at each recomposition.
    return state
}
