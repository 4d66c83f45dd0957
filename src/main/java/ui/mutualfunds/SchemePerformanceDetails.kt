/*
 * Builds the mutual fund scheme performance view in Jetpack Compose: a chart card, trailing and
 * periodic return cards, a rolling returns table and a SIP returns table, plus plan buttons and
 * the latest NAV on the standalone screen. The navigation graph entry reads the scheme code from
 * the route and opens the full screen, while SchemePerformanceDetails embeds the same content
 * without a top bar. Both obtain their data from rememberSchemePerformanceDetailsState, which
 * keeps one saveable state object per schemeKey. Effects on that object load scheme info, chart
 * data and performance data, and reload when the data revision or the chart preferences change.
 * SchemePerformanceContent then hands each slice of the state to a card; the local cards return
 * early when their data is null or empty.
 */
package ui.mutualfunds

import `in`.synoren.myportfolio.ui.Destination
import `in`.synoren.myportfolio.R
import app.ui.common.showChartCard as ChartCard
import app.ui.common.ChartData
import app.ui.common.LoadingContent
import app.ui.common.logScreenView as LogScreenView
import app.ui.common.MpCard
import app.ui.common.PeriodicReturnsCard
import app.ui.common.Space
import app.ui.common.TrailingReturnsCard
import app.ui.common.readChartConfig
import app.ui.composables.enabledState
import mutualfund.LatestNavInfo
import mutualfund.RollingReturns
import mutualfund.SchemeInfo
import mutualfund.SipReturns
import app.portfolio.RevisionCounter
import app.theme.MaterialThemeExt
import app.format.formatFiniteOrDash
import app.format.formatShortDate
import app.format.getDefaultPreferences
import app.format.numberFormat
import app.format.sharedPreferencesFlow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import java.util.EnumSet
import java.util.Locale
import org.joda.time.format.DateTimeFormat

/**
 * Embedded variant of the view: it runs with showChart set to false, so the plan buttons and
 * latest NAV are omitted and a 72dp trailing space is added. A schemeKey other than -1L also turns
 * on the Events add-on in the chart.
 */
@Composable
fun SchemePerformanceDetails(
    schemeKey: Long,
    schemeCode: Long,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    onPlanSelected: (planKey: Long) -> Unit = {},
) {
    // The state is recreated only when schemeKey changes. A new schemeCode under the same key
    // reuses the object, and the effects keyed on schemeCode reload its data instead.
    val state = rememberSchemePerformanceDetailsState(schemeKey, schemeCode)
    SchemePerformanceContent(
        state = state,
        contentPadding = contentPadding,
        modifier = modifier,
        showChart = false,
        onPlanSelected = onPlanSelected,
    )
}

/**
 * Shared scrolling column for both entry points. Every section reads from the same state object,
 * so a reload in any loader recomposes only the sections whose data changed.
 */
@Composable
private fun SchemePerformanceContent(
    state: SchemePerformanceDetailsState,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    showChart: Boolean = false,
    onPlanSelected: (planKey: Long) -> Unit = {},
) {
    val context = LocalContext.current
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Despite its name, showChart gates only the plan buttons and the latest NAV row. The
        // chart card below is drawn in both modes.
        if (showChart) {
            PlanSelectionButtons(state.schemeInfo, onPlanSelected)
            LatestNavItem(state.performanceData)
        }
        // Config changes made inside the chart are sent back through state.updateChartConfig. The
        // chart therefore never holds its own copy of the config.
        ChartCard(
            chartData = state.chartSeries,
            onConfigChange = { config ->
                state.updateChartConfig(context, config)
            },
            types = listOf(ChartData.ChartType.Nav, ChartData.ChartType.TrailingReturns),
            addOns =
                when {
                    // Event markers need a real scheme key. The standalone screen passes -1L, so
                    // its chart offers only MinMax, while an embedded call with, for example, key
                    // 42 gets both Events and MinMax.
                    state.schemeKey != -1L -> EnumSet.of(ChartData.ChartAddOn.Events, ChartData.ChartAddOn.MinMax)
                    else -> EnumSet.of(ChartData.ChartAddOn.MinMax)
                },
        )
        TrailingReturnsCard(state.portfolioEntries)
        RollingFlag(state.schemeMetrics)
        PeriodicReturnsCard(state.riskStats)
        SipReturnsSection(state.returnRows)
        // Only the embedded mode gets the extra 72dp at the end. The standalone screen pads for
        // the navigation bar in its content padding instead.
        if (!showChart) {
            Space(72.dp)
        }
    }
}

/**
 * Full-screen route content: a top bar with the scheme title and back button, and the performance
 * content under a loading wrapper.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SchemePerformanceDetailsScreen(
    schemeCode: Long,
    onBack: () -> Unit,
    onNavigate: (Destination) -> Unit,
) {
    // The standalone screen has no scheme key, so it uses -1L. Every instance of this screen
    // therefore shares the same saveable key and is told apart only by schemeCode in the effects.
    val state = rememberSchemePerformanceDetailsState(-1L, schemeCode)
    // The pinned behaviour keeps the top bar fixed. The nestedScroll connection on the Scaffold
    // lets the bar react to content scrolling, for example by changing its container colour.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = { SchemeTitle(state.schemeInfo) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                scrollBehavior = scrollBehavior,
            )
        },
        bottomBar = {},
    ) { padding ->
        // Adds the navigation bar height at the bottom unless that inset is handled elsewhere
        val contentPadding =
            if (!enabledState.current) {
                // When enabledState is false, the bottom navigation bar inset is converted to dp
                // and added to the base 8dp. For example, a 48dp inset gives 56dp of bottom
                // padding, so the last card is not hidden behind the bar.
                val density = LocalDensity.current
                PaddingValues(
                    8.dp,
                    8.dp,
                    8.dp,
                    8.dp + with(density) { WindowInsets.navigationBars.getBottom(density).toDp() },
                )
            } else {
                // With enabledState true, only the uniform 8dp is applied.
                PaddingValues(8.dp)
            }
        // The Scaffold's padding goes on the loading wrapper, and the inset-aware padding goes on
        // the scrolling content. This keeps the two paddings from stacking on the same layout.
        LoadingContent(state.isLoading, modifier = Modifier.padding(padding)) {
            SchemePerformanceContent(
                state = state,
                contentPadding = contentPadding,
                showChart = true,
                onPlanSelected = { planKey -> onNavigate(Destination.MfPerformanceDetails(planKey)) },
            )
        }
    }
}

/**
 * SIP returns table with one row per start date and columns for quarterly, monthly and weekly
 * instalments. It draws nothing when the list is empty.
 */
@Composable
private fun SipReturnsSection(returnRows: List<SipReturns>) {
    if (returnRows.isEmpty()) {
        return
    }
    val format = numberFormat(false, 2, 2)
    // The pattern is fixed to Locale.US, so month names stay in English whatever the device
    // locale. A since date in March 2020, for example, prints as "Mar 2020".
    val dateFormat = DateTimeFormat.forPattern("MMM yyyy").withLocale(Locale.US)
    MpCard(contentModifier = Modifier.padding(8.dp)) {
        Text(
            "SIP returns (%)",
            modifier = Modifier.padding(bottom = 16.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(R.string.sip_returns_since),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                stringResource(R.string.sip_returns_quarterly),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                stringResource(R.string.sip_returns_monthly),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                stringResource(R.string.sip_returns_weekly),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Stored returns are fractions and are multiplied by 100 before formatting, so 0.1234 is
        // shown from 12.34. A null return skips formatting entirely and shows an en dash.
        returnRows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    dateFormat.print(row.since),
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    row.quarterly?.let { formatFiniteOrDash(it * 100, format) } ?: "–",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    row.monthly?.let { formatFiniteOrDash(it * 100, format) } ?: "–",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    row.weekly?.let { formatFiniteOrDash(it * 100, format) } ?: "–",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Top bar title. It shows the scheme name, or baseName when the name is an empty string, on one
 * ellipsised line, with baseName in a plain tooltip. It draws nothing while the scheme info is
 * still null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SchemeTitle(schemeInfo: SchemeInfo?) {
    if (schemeInfo == null) {
        return
    }
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = {
            PlainTooltip {
                Text(schemeInfo.baseName)
            }
        },
        state = rememberTooltipState(),
    ) {
        Text(
            text = schemeInfo.name.ifEmpty { schemeInfo.baseName },
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Registers the performance details route with the arguments declared by the destination. It logs
 * a screen view under "mf_performance_details" each time the entry composes.
 */
fun NavGraphBuilder.schemePerformanceDetailsGraph(
    onBack: () -> Unit,
    onNavigate: (Destination) -> Unit,
) {
    composable(
        route = Destination.MfPerformanceDetails().route,
        arguments = Destination.MfPerformanceDetails().arguments,
    ) { backStackEntry ->
        LogScreenView("mf_performance_details")
        // requireNotNull throws IllegalArgumentException with this message only when the arguments
        // bundle itself is null. A bundle without the key makes getLong return 0, which passes the
        // check.
        val schemeCode =
            requireNotNull(backStackEntry.arguments?.getLong("id")) {
                "No valid id specified"
            }
        SchemePerformanceDetailsScreen(schemeCode, onBack, onNavigate)
    }
}

/**
 * Creates or restores the screen state and starts the loaders that fill it. It returns the same
 * object across recompositions for a given schemeKey.
 */
@Composable
private fun rememberSchemePerformanceDetailsState(schemeKey: Long, schemeCode: Long): SchemePerformanceDetailsState {
    val context = LocalContext.current
    // On first creation the chart config is read from the default shared preferences. The saver
    // restores the object after configuration changes without reading it again.
    val state = rememberSaveable(schemeKey, saver = SchemePerformanceDetailsState.saver) {
        SchemePerformanceDetailsState(schemeKey, readChartConfig(getDefaultPreferences(context)))
    }
    // Reload on preference and data revision changes
    val currentRevision by remember { sharedPreferencesFlow(context, "pref_chart_type", "pref_chart_period", "pref_chart_add_ons") }.collectAsState(0L)

    // Scheme info depends only on the state and schemeCode, so it loads once per scheme and not on
    // data revisions.
    LaunchedEffect(state, schemeCode) {
        state.loadSchemeInfo(context, schemeCode)
    }
    // Chart data reloads when the scheme, the global data revision or the chart config changes.
    // Updating the config through updateChartConfig therefore restarts this effect if it changes
    // state.chartConfig.
    LaunchedEffect(state, schemeCode, RevisionCounter.getRevision(), state.chartConfig) {
        state.loadChartData(context, schemeCode)
    }
    // Performance figures do not depend on the chart config. This effect restarts only for a new
    // scheme or a new data revision.
    LaunchedEffect(state, schemeCode, RevisionCounter.getRevision()) {
        state.loadPerformanceData(context, schemeCode)
    }
    // Runs on first composition with the initial 0L and again on every preference revision. Each
    // run re-reads the config from preferences and pushes it into the state, which keeps settings
    // changed elsewhere in sync with the chart.
    LaunchedEffect(currentRevision) {
        state.updateChartConfig(context, readChartConfig(getDefaultPreferences(context)))
    }
    return state
}

/**
 * One-line latest NAV card. The change value is coloured by the sign of changeDirection: positive
 * colour above zero, negative below zero, and the inherited colour at zero.
 */
@Composable
private fun LatestNavItem(latestNav: LatestNavInfo?) {
    if (latestNav == null) {
        return
    }
    val onSurface =
        when {
            latestNav.changeDirection > 0 -> MaterialThemeExt.colorScheme.positive

            latestNav.changeDirection < 0 -> MaterialThemeExt.colorScheme.negative

            else -> Color.Unspecified
        }
    MpCard {
        Row(
            modifier = Modifier.padding(8.dp),
        ) {
            Text(
                stringResource(R.string.latest_nav),
                modifier = Modifier.alignByBaseline(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
            // Baseline alignment lines up the "latest NAV" label with the first baseline of this
            // column, which is the row with the NAV value. The date line sits beneath it.
            Column(modifier = Modifier.alignByBaseline().fillMaxWidth()) {
                Row {
                    Text(
                        latestNav.nav,
                        modifier = Modifier.alignByBaseline(),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        latestNav.change,
                        modifier = Modifier.alignByBaseline(),
                        color = onSurface,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Text(
                    latestNav.date,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Regular and Direct plan switch. It is hidden for ETFs and while scheme info is null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlanSelectionButtons(schemeInfo: SchemeInfo?, onPlanSelected: (Long) -> Unit) {
    if (schemeInfo == null || schemeInfo.type == "ETF") {
        return
    }
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // The selected segment is the one whose plan id equals the current scheme id, and tapping
        // it does nothing. For example, with id 10, regular 10 and direct 11, Regular is selected
        // and tapping Direct calls onPlanSelected(11).
        SegmentedButton(
            selected = schemeInfo.regularPlanId == schemeInfo.id,
            onClick = { if (schemeInfo.regularPlanId != schemeInfo.id) onPlanSelected(schemeInfo.regularPlanId) },
            shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
            enabled = schemeInfo.regularPlanId != -1L,
            icon = {},
            label = { Text("Regular") },
        )
        SegmentedButton(
            selected = schemeInfo.directPlanId == schemeInfo.id,
            onClick = { if (schemeInfo.directPlanId != schemeInfo.id) onPlanSelected(schemeInfo.directPlanId) },
            shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
            enabled = schemeInfo.directPlanId != -1L,
            icon = {},
            label = { Text("Direct") },
        )
    }
}

/**
 * Rolling returns table comparing the 1-year and 3-year windows. It draws nothing while the data
 * is null.
 */
@Composable
private fun RollingFlag(rollingReturns: RollingReturns?) {
    if (rollingReturns == null) {
        return
    }
    val format = numberFormat(false, 2, 2)
    MpCard(contentModifier = Modifier.padding(8.dp)) {
        Text(
            "Rolling returns (%)",
            modifier = Modifier.padding(bottom = 16.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium,
        )
        RollingReturnsTableHead()
        // Every statistic, including the share of periods in each return band, is stored as a
        // fraction. The multiplier turns it into a percentage, so a mean of 0.085 is formatted
        // from 8.5.
        val scale = 100.0
        RollingReturnsTableRow(
            stringResource(R.string.rolling_returns_average),
            formatFiniteOrDash(rollingReturns.oneYear.mean * scale, format),
            formatFiniteOrDash(rollingReturns.threeYears.mean * scale, format),
        )
        RollingReturnsTableRow(
            stringResource(R.string.rolling_returns_median),
            formatFiniteOrDash(rollingReturns.oneYear.median * scale, format),
            formatFiniteOrDash(rollingReturns.threeYears.median * scale, format),
        )
        // Spacers split the table into three groups: central values (average and median), spread
        // (maximum, minimum and deviation), and the share of periods in each return band.
        Spacer(Modifier.size(8.dp))
        RollingReturnsTableRow(
            stringResource(R.string.rolling_returns_maximum),
            formatFiniteOrDash(rollingReturns.oneYear.maximum * scale, format),
            formatFiniteOrDash(rollingReturns.threeYears.maximum * scale, format),
        )
        RollingReturnsTableRow(
            stringResource(R.string.rolling_returns_minimum),
            formatFiniteOrDash(rollingReturns.oneYear.minimum * scale, format),
            formatFiniteOrDash(rollingReturns.threeYears.minimum * scale, format),
        )
        RollingReturnsTableRow(
            stringResource(R.string.rolling_returns_deviation),
            formatFiniteOrDash(rollingReturns.oneYear.stdDev * scale, format),
            formatFiniteOrDash(rollingReturns.threeYears.stdDev * scale, format),
        )
        Spacer(Modifier.size(8.dp))
        // The band rows give the fraction of rolling periods that fell below zero, between band
        // limits or above 20, shown as percentages.
        RollingReturnsTableRow(
            stringResource(R.string.rolling_returns_negative),
            formatFiniteOrDash(rollingReturns.oneYear.timesBelow0 * scale, format),
            formatFiniteOrDash(rollingReturns.threeYears.timesBelow0 * scale, format),
        )
        RollingReturnsTableRow(
            stringResource(R.string.rolling_returns_low),
            formatFiniteOrDash(rollingReturns.oneYear.times0To8 * scale, format),
            formatFiniteOrDash(rollingReturns.threeYears.times0To8 * scale, format),
        )
        RollingReturnsTableRow(
            stringResource(R.string.rolling_returns_moderate),
            formatFiniteOrDash(rollingReturns.oneYear.times8To12 * scale, format),
            formatFiniteOrDash(rollingReturns.threeYears.times8To12 * scale, format),
        )
        RollingReturnsTableRow(
            stringResource(R.string.rolling_returns_good),
            formatFiniteOrDash(rollingReturns.oneYear.times12To16 * scale, format),
            formatFiniteOrDash(rollingReturns.threeYears.times12To16 * scale, format),
        )
        RollingReturnsTableRow(
            stringResource(R.string.rolling_returns_high),
            formatFiniteOrDash(rollingReturns.oneYear.times16To20 * scale, format),
            formatFiniteOrDash(rollingReturns.threeYears.times16To20 * scale, format),
        )
        RollingReturnsTableRow(
            stringResource(R.string.rolling_returns_very_high),
            formatFiniteOrDash(rollingReturns.oneYear.timesAbove20 * scale, format),
            formatFiniteOrDash(rollingReturns.threeYears.timesAbove20 * scale, format),
        )
        Spacer(Modifier.size(8.dp))
        // Footnote naming the first date the rolling windows were measured from, formatted with
        // formatShortDate.
        Text(
            "*Start date: ${formatShortDate(rollingReturns.startDate)}",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Column headings for the rolling table. The weighted spacer leaves the first column blank so the
 * headings sit over the numeric columns of each row.
 */
@Composable
private fun RollingReturnsTableHead() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Spacer(Modifier.weight(1f))
        Text(
            stringResource(R.string.rolling_returns_one_year),
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            stringResource(R.string.rolling_returns_three_years),
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * One labelled row of the rolling table with three equal-weight columns aligned by baseline.
 * Callers pass the 1-year value as average and the 3-year value as rank.
 */
@Composable
private fun RollingReturnsTableRow(
    period: String,
    average: String,
    rank: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = period,
            modifier = Modifier.weight(1f).alignByBaseline(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = average,
            modifier = Modifier.weight(1f).alignByBaseline(),
            textAlign = TextAlign.End,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = rank,
            modifier = Modifier.weight(1f).alignByBaseline(),
            textAlign = TextAlign.End,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
