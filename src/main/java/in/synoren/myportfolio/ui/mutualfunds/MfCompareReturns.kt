/*
 * Shows how the cash flows a portfolio put into one mutual fund scheme compare against the same
 * flows placed in other schemes. A saveable state holder keeps the scheme's flows and the list of
 * target scheme ids. The top card and one card per target each load their own scheme info and
 * their own returns from those shared flows. Targets are added one at a time through a picker,
 * which is disabled at five, or in a batch from the scheme's category, and each target card can
 * remove its scheme.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.format.joinWithSeparator
import app.license.LoadState
import app.portfolio.RevisionCounter
import app.theme.MaterialThemeExt
import app.ui.common.LabelValuePair
import app.ui.common.MpCard
import app.ui.common.logScreenView
import `in`.synoren.myportfolio.R
import `in`.synoren.myportfolio.ui.Destination
import `in`.synoren.myportfolio.ui.Profile
import kotlinx.coroutines.launch
import mutualfund.SchemeInfo
import org.joda.time.LocalDate
import ui.mutualfunds.CompareReturnsSingletons
import ui.mutualfunds.MfCompareReturnsState
import ui.mutualfunds.MfReturnsDetails
import ui.mutualfunds.MfSchemeSelectionScreen

/** The most schemes a scheme is compared with. */
private const val MAX_TARGET_SCHEMES = 5

/**
 * The portfolio id comes from the selected profile passed in; the scheme id comes from the route
 * argument and is -1 if absent.
 */
fun NavGraphBuilder.mfCompareReturnsScreen(
    profile: Profile,
    onNavigateUp: () -> Unit,
    onNavigate: (Destination) -> Unit,
) {
    composable(Destination.MfCompareReturns().route, Destination.MfCompareReturns().arguments) { entry ->
        logScreenView("mf_compare_returns")
        MfCompareReturns(profile.id, entry.arguments?.getLong("id") ?: -1L, onNavigateUp, onNavigate)
    }
}

/**
 * The state is built for the portfolio whose cash flows in the scheme are compared (its first
 * argument); the target schemes come from the stored preference, and the flows reload whenever
 * the data changes.
 */
@Composable
private fun rememberMfCompareReturnsState(portfolioId: Long, schemeId: Long): MfCompareReturnsState {
    val context = LocalContext.current
    // Keyed on both ids, so a different portfolio or scheme discards the saved state and builds a
    // fresh one. Target schemes are loaded only when the state is created, not when it is
    // restored.
    val state = rememberSaveable(portfolioId, schemeId, saver = MfCompareReturnsState.stateSaver) {
        MfCompareReturnsState(portfolioId, schemeId).also { it.loadTargetSchemes(context) }
    }
    // Runs once per state instance and again on each revision change, cancelling any reload still
    // in progress.
    LaunchedEffect(state, RevisionCounter.getRevision()) { state.reload(context) }
    return state
}

/**
 * The profile's investments in a scheme, and what the same cash flows would have made in up to
 * five other schemes: added one at a time through the scheme picker, or the top five of the
 * scheme's category; each can be removed.
 */
@Composable
fun MfCompareReturns(
    portfolioId: Long,
    schemeId: Long,
    onNavigateUp: () -> Unit,
    onNavigate: (Destination) -> Unit,
) {
    val context = LocalContext.current
    // The category batch is the only state call launched in this scope; the other state calls run
    // directly in the click handlers.
    val scope = rememberCoroutineScope()
    val state = rememberMfCompareReturnsState(portfolioId, schemeId)
    // Starts as an empty SchemeInfo and is replaced when the load finishes. The picker reads plan
    // and option from it, so opening the picker before then passes the empty info's values.
    val scheme by produceState(SchemeInfo(), schemeId) { value = SchemeInfo.load(context, schemeId) }
    var showSchemePicker by rememberSaveable { mutableStateOf(false) }
    if (showSchemePicker) {
        // Offers schemes of the compared scheme's plan and option; -1 when closed without a pick.
        MfSchemeSelectionScreen(scheme.plan, scheme.option, onSchemeSelected = { id ->
            showSchemePicker = false
            if (id != -1L) state.addScheme(context, id)
        })
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = CompareReturnsSingletons.compareTitle,
                navigationIcon = { IconButton(onClick = onNavigateUp, content = CompareReturnsSingletons.returnsIcon) },
            )
        },
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 320.dp),
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Lazy keys must be unique. Target items are keyed by scheme id, so the target list
            // must not hold the same id twice; the fixed string keys cannot clash with those Long
            // ids.
            item(key = "scheme") {
                // The compared scheme's card gets no onRemove, and that absence is also what makes
                // it the raised card.
                ReturnsCard(schemeId, state.returnsHistoryValue, onClick = { onNavigate(Destination.MfPerformanceDetails(schemeId)) })
            }
            items(state.targetSchemesValue, key = { it }) { id ->
                ReturnsCard(
                    id,
                    state.returnsHistoryValue,
                    onClick = { onNavigate(Destination.MfPerformanceDetails(id)) },
                    onRemove = { state.removeScheme(context, id) },
                )
            }
            // Spans the full row, whatever number of columns the adaptive grid chose: as many as
            // fit at 320 dp each.
            item(key = "actions", span = { GridItemSpan(maxLineSpan) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // With 4 targets the button stays enabled and a fifth can be picked; at 5 it
                    // is disabled.
                    OutlinedButton(
                        onClick = { showSchemePicker = true },
                        enabled = state.targetSchemesValue.size < MAX_TARGET_SCHEMES,
                        content = CompareReturnsSingletons.outlinedButtonLabel,
                    )
                    CompareReturnsSingletons.spacer()
                    // This button is not gated by the count check above.
                    OutlinedButton(
                        onClick = { scope.launch { state.addTop5InCategory(context) } },
                        content = CompareReturnsSingletons.outlinedButtonTextLabel,
                    )
                }
            }
            item(key = "end", content = CompareReturnsSingletons.itemSpacer)
        }
    }
}

/**
 * One scheme with the cost, gain and IRR of the cash flows put into it; a NAV sync failure shows
 * its message with a retry. The compared scheme's card is raised and has no remove action.
 */
@Composable
private fun ReturnsCard(
    schemeId: Long,
    cashFlows: List<Pair<LocalDate, Double>>,
    onClick: () -> Unit,
    onRemove: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // The retry button bumps this counter. As a key of the returns producer, it restarts the load
    // with unchanged inputs.
    var attempt by remember { mutableIntStateOf(0) }
    // Loaded per card by scheme id, independently of the returns load.
    val info by produceState(SchemeInfo(), schemeId) { value = SchemeInfo.load(context, schemeId) }
    // Restarts when the scheme, the cash flows or the retry count change.
    val returns by produceState(MfReturnsDetails(), schemeId, cashFlows, attempt) {
        // Clears the previous figures or error before the new load, so old numbers are not shown
        // under the new inputs while it runs.
        value = MfReturnsDetails()
        value = MfReturnsDetails.load(context, schemeId, cashFlows)
    }
    // Only the card without a remove action, the compared scheme's, is raised.
    MpCard(elevated = onRemove == null, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(start = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to the full name when baseName is empty.
                Text(
                    info.baseName.ifEmpty { info.name },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialThemeExt.typography.titleMedium,
                )
                // Plan and option are joined with a bullet character and upper-cased.
                Text(
                    joinWithSeparator('\u2022', info.plan, info.option).uppercase(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialThemeExt.typography.labelSmall,
                )
            }
            if (onRemove != null) {
                IconButton(onClick = onRemove, content = CompareReturnsSingletons.icon)
            }
        }
        val loadState = returns.state
        // An error replaces the figures with its message and a retry button. Any other state,
        // including while loading, shows the cost, gain and IRR of the current details.
        if (loadState is LoadState.Error) {
            Row(modifier = Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(loadState.error, modifier = Modifier.weight(1f))
                // Changing attempt changes a producer key, which relaunches the load.
                TextButton(onClick = { attempt++ }, content = CompareReturnsSingletons.textButtonLabel)
            }
        } else {
            Column(modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp)) {
                LabelValuePair(R.string.invested, value = returns.cost)
                LabelValuePair(R.string.gain, value = returns.pl)
                LabelValuePair(R.string.irr, value = returns.irr)
            }
        }
    }
}
