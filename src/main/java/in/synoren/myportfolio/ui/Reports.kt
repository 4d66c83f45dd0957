/*
 * Builds the Reports screen, where a period dropdown and three tabs show mutual fund, stock and
 * bond reports for one profile. A navigation route hosts the screen, and the screen keeps a
 * saveable ReportsState whose selected period goes to whichever pager page is visible. Picking the
 * first dropdown entry opens a date range dialog, and the range chosen there goes to
 * ReportsState.setCustomRange. The periods list is reloaded whenever the profile id or the data
 * revision changes.
 */
package `in`.synoren.myportfolio.ui

import `in`.synoren.myportfolio.R
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.ui.common.AppNavigationBar
import app.ui.common.DateRangePickerDialog
import app.ui.common.ProfileIconButton
import app.ui.common.ScrollingTabRow
import app.ui.common.logScreenView
import app.ui.common.blend
import app.portfolio.RevisionCounter
import app.sgb.SgbReports
import app.stocks.StockReports
import `in`.synoren.myportfolio.ui.mutualfunds.MfReports
import kotlinx.coroutines.launch
import app.ui.composables.DateRange
import app.theme.LocalWideScreen
import app.ui.composables.ReportsState
import org.joda.time.Instant
import org.joda.time.DateTimeZone
import app.theme.LocalEdgeToEdge
import app.format.toEpochMillis

/**
 * Registers the Reports route and turns the profile callbacks into ProfilesAction events for
 * onEvent.
 */
fun NavGraphBuilder.reportsScreen(
    profile: Profile,
    showNavigation: Boolean,
    onNavigationIconClick: () -> Unit,
    onNavigate: (Destination) -> Unit,
    onEvent: (ProfilesAction) -> Unit,
) {
    composable(Destination.Reports.route) {
        logScreenView("reports")
        ReportsScreen(
            profile = profile,
            showNavigation = showNavigation,
            onNavigationIconClick = onNavigationIconClick,
            onSelectProfile = { onEvent(ProfilesAction.SwitchProfile(it)) },
            onSwitchProfileClick = { onEvent(ProfilesAction.ShowSwitchProfileDialog) },
            onNavigate = onNavigate,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReportsScreen(
    profile: Profile,
    showNavigation: Boolean,
    onNavigationIconClick: () -> Unit,
    onSelectProfile: (Long) -> Unit,
    onSwitchProfileClick: () -> Unit,
    onNavigate: (Destination) -> Unit,
) {
    // The state is remembered per composition, but its saveable key is not the profile id, so the
    // selected period carries over when the profile changes.
    val state = rememberReportsState(profile.id)

    var isShowingDatePicker by remember { mutableStateOf(false) }
    // The dialog is shown only after index 0 is chosen in the dropdown, so periods has at least
    // one entry whenever periods[0] is read here.
    if (isShowingDatePicker) {
        // The picker opens on the dates of the first period, which is the entry that opens this
        // dialog.
        val firstPeriod = state.periods[0]
        // When a seventh period exists, only its dates can be picked
        val selectableLimit = state.periods.getOrNull(6)
        val dateRangePickerState = rememberDateRangePickerState(
            initialSelectedStartDateMillis = firstPeriod.dateFrom.toEpochMillis(),
            initialSelectedEndDateMillis = firstPeriod.dateTo.toEpochMillis(),
            selectableDates = object : SelectableDates {
                // Both bounds are inclusive: a day whose UTC millis equal the limit's dateFrom or
                // dateTo can still be picked.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    if (selectableLimit == null) {
                        return true
                    }
                    return utcTimeMillis >= selectableLimit.dateFrom.toEpochMillis() &&
                        utcTimeMillis <= selectableLimit.dateTo.toEpochMillis()
                }
            },
        )
        DateRangePickerDialog(dateRangePickerState, { isShowingDatePicker = false }) {
            // The range is applied only when both start and end are set; if only a start was
            // tapped, nothing changes.
            dateRangePickerState.selectedStartDateMillis?.let {
                // Each millis value is read in UTC, so a value at UTC midnight maps to that same
                // calendar day whatever the device time zone is.
                val from = Instant.ofEpochMilli(it).toDateTime(DateTimeZone.UTC).toLocalDate()
                dateRangePickerState.selectedEndDateMillis?.let {
                    val to = Instant.ofEpochMilli(it).toDateTime(DateTimeZone.UTC).toLocalDate()
                    state.setCustomRange(from, to)
                }
            }
            // The dialog closes on confirm even when no full range was applied.
            isShowingDatePicker = false
        }
    }

    // The number and order of these titles set the pager page count, and must match the page
    // indexes handled in the when below.
    val tabTitles = listOf(R.string.report_period_1, R.string.report_period_2, R.string.report_period_3)
    // With enter-always behaviour the app bar hides as content scrolls up and comes back as soon
    // as it scrolls down.
    val scrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior()
    val coroutineScope = rememberCoroutineScope()
    val pagerState = rememberPagerState { tabTitles.size }

    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = { Text("Reports") },
                navigationIcon = {
                    if (showNavigation) {
                        IconButton(onClick = onNavigationIconClick) {
                            Icon(Icons.Filled.Menu, contentDescription = null)
                        }
                    }
                },
                actions = { ProfileIconButton(profile, onSwitchProfileClick, onSelectProfile) },
                scrollBehavior = scrollBehavior,
            )
        },
        bottomBar = { AppNavigationBar(Destination.Reports, onNavigate) },
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .nestedScroll(scrollBehavior.nestedScrollConnection)
                .padding(paddingValues)
        ) {
            ReportPeriodDropdownMenu(
                scrollBehavior = scrollBehavior,
                selectedPeriod = state.selectedPeriod,
                periods = state.periods,
                onSelectPeriod = {
                    if (it == 0) {
                        // Index 0 never becomes the selected period directly; it only opens the
                        // custom range picker.
                        isShowingDatePicker = true
                    } else {
                        // Every other index selects that entry from the loaded periods as it is.
                        state.selectedPeriod = state.periods[it]
                    }
                },
            )

            ScrollingTabRow(
                scrollBehavior,
                pagerState.currentPage,
                Modifier.zIndex(Float.MAX_VALUE),
                edgePadding = 0.dp,
                divider = {},
            ) {
                tabTitles.forEachIndexed { index, title ->
                    Tab(
                        selected = index == pagerState.currentPage,
                        onClick = { coroutineScope.launch { pagerState.animateScrollToPage(index) } },
                        text = {
                            Text(stringResource(title), overflow = TextOverflow.Ellipsis, maxLines = 1)
                        },
                    )
                }
            }

            HorizontalPager(pagerState) { page ->
                // Keep page content clear of the system navigation bar when drawing edge to edge
                val pageModifier = if (!LocalWideScreen.current && LocalEdgeToEdge.current) {
                    val density = LocalDensity.current
                    // The navigation bar inset comes in pixels and is turned into dp with the
                    // current density before it is used as bottom padding.
                    Modifier.padding(bottom = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() })
                } else {
                    Modifier
                }
                // Pages 0 to 2 match the three tab titles; any other page index renders nothing.
                when (page) {
                    0 -> MfReports(profile.id, state.selectedPeriod, pageModifier)
                    1 -> StockReports(profile.id, state.selectedPeriod, pageModifier)
                    2 -> SgbReports(profile.id, state.selectedPeriod, pageModifier)
                }
            }
        }
    }
}

/**
 * Read-only dropdown that shows the selected period and reports the index of the entry the user
 * picks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReportPeriodDropdownMenu(
    scrollBehavior: TopAppBarScrollBehavior,
    selectedPeriod: DateRange,
    periods: List<DateRange>,
    onSelectPeriod: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Switch to the scrolled color once content slides under the app bar
    val overlap by remember(scrollBehavior) {
        // The fraction becomes a 0 or 1 flag, so a value such as 0.005 counts as not overlapped
        // and derivedStateOf only triggers recomposition when the flag flips.
        derivedStateOf { if (scrollBehavior.state.overlappedFraction > 0.01f) 1f else 0f }
    }
    // Blends surface toward surfaceContainer by the overlap flag, and the spring animates the
    // colour change between the two ends.
    val containerColor by animateColorAsState(
        blend(MaterialTheme.colorScheme.surface, MaterialTheme.colorScheme.surfaceContainer, overlap),
        animationSpec = spring(stiffness = 400f),
    )
    var expanded by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded },
        modifier = modifier.background(containerColor).padding(8.dp),
    ) {
        // The field shows selectedPeriod.toString() while menu items use period.title, so the two
        // texts can differ.
        TextField(
            value = selectedPeriod.toString(),
            onValueChange = { },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            label = { Text("Period") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            singleLine = true,
            colors = ExposedDropdownMenuDefaults.textFieldColors(),
        )

        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The index is passed back so the caller can treat index 0 as the custom range entry.
            periods.forEachIndexed { index, period ->
                DropdownMenuItem(
                    text = { Text(period.title) },
                    onClick = {
                        onSelectPeriod(index)
                        expanded = false
                    },
                    contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                )
            }
        }
    }
}

/**
 * Creates the screen state and keeps its periods list in step with the profile and the data
 * revision.
 */
@Composable
private fun rememberReportsState(profileId: Long): ReportsState {
    val context = LocalContext.current
    val state = rememberSaveable(
        saver = object : Saver<ReportsState, DateRange> {
            override fun restore(value: DateRange): ReportsState {
                return ReportsState(selectedPeriod = value)
            }

            override fun SaverScope.save(value: ReportsState): DateRange? {
                return value.selectedPeriod
            }
        }
    ) {
        // A fresh state starts with ReportsState's own defaults until loadPeriods fills it.
        ReportsState()
    }

    // Reload the periods whenever the profile or the data revision changes
    LaunchedEffect(profileId, RevisionCounter.getRevision()) {
        // When either key differs from the previous composition, the running load is cancelled and
        // a new one starts with the current context and profile id.
        state.loadPeriods(context, profileId)
    }

    // The same state object is returned on every recomposition, so callers can write to
    // selectedPeriod and have the change kept.
    return state
}
