/*
 * Shows a mutual fund's profit-and-loss report for a date range. rememberMfReportsState creates an
 * MfReportsState keyed on the fund id and period and loads it in a coroutine. MfReports then reads
 * the state's getters to fill chart, summary and P/L cards. ScopeSelection switches between PlType
 * views, and the chosen view decides which cards are composed. The pull-to-refresh box receives
 * only the loading flag from the state.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import `in`.synoren.myportfolio.R
import app.ui.composables.DateRange
import app.portfolio.RevisionCounter
import app.ui.common.DumbPullToRefreshBox
import app.ui.common.ReportChartCard
import app.ui.common.ReportPlCard
import app.ui.common.ReportSummaryCard
import ui.mutualfunds.MfReportsState
import `in`.synoren.myportfolio.ui.LocalContentVisible

@Composable
fun MfReports(id: Long, period: DateRange, modifier: Modifier = Modifier,) {
    val state = rememberMfReportsState(id, period)
    // rememberSaveable keeps the chosen view across configuration changes. It has no keys, so the
    // same view stays selected when id or period change.
    var selectedScope by rememberSaveable {
        mutableStateOf(MfReportsState.PlType.OverallPl)
    }

    DumbPullToRefreshBox(
        refreshing = state.getLoading(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Nothing inside the refresh box is composed while LocalContentVisible is false.
        if (LocalContentVisible.current) {
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(all = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {

                ScopeSelection(
                    selected = selectedScope,
                    onSelect = { selectedScope = it }
                )

                // Each PlType value chooses its own set of cards, and only OverallPl can show a
                // chart.
                when (selectedScope) {

                    MfReportsState.PlType.OverallPl -> {
                        // The chart card is skipped when the timeline is empty. A period with no
                        // points then shows only the summary card and the overall P/L card.
                        if (state.getTimeline().isNotEmpty()) {
                            ReportChartCard(
                                timeline = state.getTimeline()
                            )
                        }

                        ReportSummaryCard(
                            summary = state.getOverallPl()
                        )

                        ReportPlCard(
                            title = stringResource(R.string.overall_pl),
                            pl = state.getOverallReport()
                        )
                    }

                    MfReportsState.PlType.UnrealisedPl -> {
                        ReportPlCard(
                            title = stringResource(R.string.unrealised_pl),
                            pl = state.getUnrealisedPl()
                        )
                    }

                    // Both realised-view cards get the same trailing positional argument 5, which
                    // the other ReportPlCard calls leave out.
                    MfReportsState.PlType.RealisedPl -> {
                        ReportPlCard(
                            title = stringResource(R.string.dividend_received),
                            pl = state.getDividendReceived(),
                            5
                        )

                        ReportPlCard(
                            title = stringResource(R.string.pl_on_redemption),
                            pl = state.getPlOnRedemption(),
                            5
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ScopeSelection(
    selected: MfReportsState.PlType,
    onSelect: (MfReportsState.PlType) -> Unit
) {
    SingleChoiceSegmentedButtonRow(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Buttons appear in PlType declaration order. itemShape takes the index and the total
        // count so the first and last buttons get the outer rounded corners of the segmented row.
        val types = MfReportsState.PlType.entries
        types.forEachIndexed { index, type ->
            SegmentedButton(
                selected = selected == type,
                onClick = {
                    // Only notify when the selection actually changes
                    if (selected != type) {
                        onSelect(type)
                    }
                },
                shape = SegmentedButtonDefaults.itemShape(index, types.size),
                icon = {},
                label = {
                    Text(
                        stringResource(type.titleRes),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            )
        }
    }
}


@Composable
private fun rememberMfReportsState(id: Long, period: DateRange): MfReportsState {
    val context = LocalContext.current
    // Keying remember on id and period creates a fresh MfReportsState when either changes, so
    // figures from the previous fund or range are not reused.
    val state = remember(id, period) {
        MfReportsState()
    }
    // The effect restarts whenever id, period or the RevisionCounter revision changes. Compose
    // cancels the running load and calls load again on the same remembered state.
    LaunchedEffect(id, period, RevisionCounter.getRevision()) {
        state.load(context, id, period)
    }
    return state
}
