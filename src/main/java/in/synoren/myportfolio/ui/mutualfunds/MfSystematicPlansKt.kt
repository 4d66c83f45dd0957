/*
 * Builds the mutual fund systematic plans UI: a navigation destination with a full screen that
 * pages between SIP and SWP tabs, and a modal bottom sheet that lists the plans of one scheme.
 * Both feed the shared MfSystematicPlans list, which reads its rows from the state returned by
 * rememberSystematicPlansState for the given profile, scheme and type. Each list renders group
 * headers and plan rows, and each plan row has an overflow menu. Edit starts
 * AddSystematicPlanActivity with an edit intent, and Stop calls the state directly. Delete is only
 * recorded as pending until a confirmation dialog accepts it.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SheetState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.ui.common.MpCard
import app.ui.common.ScrollingTabRow as MpTabRow
import app.ui.common.logScreenView as TrackScreen
import `in`.synoren.myportfolio.ui.Destination
import `in`.synoren.myportfolio.ui.LocalContentVisible
import `in`.synoren.myportfolio.ui.Profile
import kotlinx.coroutines.launch
import ui.mutualfunds.SystematicPlan
import ui.mutualfunds.rememberMfSystematicPlansState as rememberSystematicPlansState
import app.ui.composables.enabledState
import app.theme.MaterialThemeExt as MpTheme
import app.format.currencyFormat
import app.format.formatFiniteOrDash
import app.format.formatShortDate
import app.format.joinWithSeparator

/**
 * Registers the screen at the SystematicPlans route, calling TrackScreen with the screen name
 * before composing the screen for the profile's id.
 */
fun NavGraphBuilder.mfSystematicPlansScreen(profile: Profile, onNavigateUp: () -> Unit) {
    composable(Destination.SystematicPlans.route) {
        TrackScreen("mf_systematic_plans")
        MfSystematicPlansScreen(profile.id, onNavigateUp)
    }
}

/**
 * Hosts a top bar, a tab row and a pager over the two plan types, with an add button shown only on
 * the SIP page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MfSystematicPlansScreen(profileId: Long, onNavigateUp: () -> Unit) {
    // Tab order is relied on elsewhere: index 0 must stay SIP, because both the pager mapping and
    // the floating button check treat page 0 as SIP and any other page as SWP.
    val tabTitles = listOf("SIP", "SWP")
    // The page count comes from tabTitles.size, so the pager has exactly two pages.
    val pagerState = rememberPagerState { tabTitles.size }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // One scroll behavior is shared by the top bar, the tab row and the Scaffold's nestedScroll
    // modifier, so scrolling a page's list collapses and restores the bar and the tab row
    // together.
    val scrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = { Text("Systematic plans") },
                navigationIcon = {
                    IconButton(onClick = onNavigateUp) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                scrollBehavior = scrollBehavior,
            )
        },
        bottomBar = {},
        floatingActionButton = {
            // Adding a plan is offered on the first (SIP) tab only
            if (pagerState.currentPage == 0) {
                // Launches AddSystematicPlanActivity with a new-SIP intent for this profile; SWP
                // plans cannot be added from this screen.
                FloatingActionButton(
                    onClick = { context.startActivity(AddSystematicPlanActivity.newSipIntent(context, profileId)) },
                    modifier = if (enabledState.current) {
                        Modifier.windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal))
                    } else {
                        Modifier.windowInsetsPadding(WindowInsets.navigationBars)
                    },
                ) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
        },
    ) { innerPadding ->
        Column(modifier = Modifier.padding(innerPadding)) {
            // selectedTabIndex follows pagerState.currentPage, so swiping the pager also moves the
            // tab highlight without any extra state.
            MpTabRow(
                scrollBehavior = scrollBehavior,
                selectedTabIndex = pagerState.currentPage,
                divider = { HorizontalDivider() },
            ) {
                // A tab click animates the pager in a coroutine from rememberCoroutineScope,
                // because animateScrollToPage suspends.
                tabTitles.forEachIndexed { index, title ->
                    Tab(
                        selected = pagerState.currentPage == index,
                        onClick = { coroutineScope.launch { pagerState.animateScrollToPage(index) } },
                        text = { Text(title) },
                    )
                }
            }
            // Each page lists every scheme, since schemeId is left at its -1 default. For example,
            // page 1 shows SWP plans in the card layout.
            HorizontalPager(state = pagerState) { page ->
                MfSystematicPlans(
                    profileId = profileId,
                    type = if (page == 0) SystematicPlan.SIP else SystematicPlan.SWP,
                )
            }
        }
    }
}

/**
 * Shows the plans of one scheme in a full-height modal sheet, using the compact row layout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MfSystematicPlansBottomSheet(profileId: Long, schemeId: Long, onDismissRequest: () -> Unit) {
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Keyed on profileId and schemeId, so opening the sheet for another profile or scheme creates
    // a fresh SheetState. skipPartiallyExpanded makes the sheet open fully expanded.
    val sheetState = remember(profileId, schemeId) {
        SheetState(skipPartiallyExpanded = true, density = density)
    }
    // The sheet has no drag handle and zero content insets, so the top app bar below is its only
    // header and close control.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        shape = RectangleShape,
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
    ) {
        // The app bar takes the sheet's container color so it blends into the sheet.
        CenterAlignedTopAppBar(
            title = { Text("Systematic plans") },
            navigationIcon = {
                IconButton(
                    onClick = {
                        coroutineScope.launch { sheetState.hide() }.invokeOnCompletion {
                            // invokeOnCompletion also runs when the hide animation is cancelled,
                            // so the visibility check keeps the caller from dismissing a sheet
                            // that is still on screen.
                            if (!sheetState.isVisible) onDismissRequest()
                        }
                    },
                ) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = BottomSheetDefaults.ContainerColor),
        )
        // Passing a real schemeId selects the compact items with no list padding. The sheet
        // content is a ColumnScope, which this extension function requires.
        MfSystematicPlans(profileId = profileId, schemeId = schemeId)
    }
}

/**
 * Lists the systematic plans of a profile. A [schemeId] of -1 lists plans of all schemes,
 * any other value shows the compact items of that scheme.
 */
@Composable
private fun ColumnScope.MfSystematicPlans(
    profileId: Long,
    modifier: Modifier = Modifier,
    schemeId: Long = -1L,
    type: SystematicPlan? = null,
    bottomPadding: Dp = 0.dp,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The state is remembered for this profile, scheme and type, and its items drive everything
    // below.
    val state = rememberSystematicPlansState(profileId, schemeId, type)
    // Type and id of the plan waiting for delete confirmation
    var pendingDelete by remember(profileId, schemeId) { mutableStateOf<Pair<SystematicPlan, Long>?>(null) }

    // The dialog stays up as long as pendingDelete holds a plan. Confirm, Cancel and outside
    // dismissal all clear it.
    if (pendingDelete != null) {
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete?.let { (planType, id) ->
                            when (planType) {
                                // The delete runs in a coroutine while pendingDelete is cleared at
                                // once, so the dialog closes without waiting for the delete to
                                // finish.
                                SystematicPlan.SIP -> coroutineScope.launch { state.deleteSip(context, id) }
                                SystematicPlan.SWP -> coroutineScope.launch { state.deleteSwp(context, id) }
                            }
                        }
                        pendingDelete = null
                    },
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete plan") },
            text = { Text("Are you sure you want to delete this plan?") },
        )
    }

    // Nothing is drawn when there are no items or when LocalContentVisible.current is false.
    if (state.getItems().isNotEmpty() && LocalContentVisible.current) {
        // weight(1f) needs the ColumnScope receiver and lets the list fill the height the column
        // has left. For example, with schemeId -1 the list gets 8dp of padding and 8dp gaps, while
        // any other schemeId gets 0dp padding and rows stacked from the top.
        LazyColumn(
            modifier = modifier.weight(1f),
            contentPadding = PaddingValues((if (schemeId == -1L) 8 else 0).dp),
            verticalArrangement = if (schemeId == -1L) Arrangement.spacedBy(8.dp) else Arrangement.Top,
        ) {
            // The key joins id and type, so a group row and a plan row with the same id still
            // differ. Every id and type pair must be unique, as LazyColumn rejects duplicate keys.
            // contentType groups rows by type so that compositions are reused only between rows of
            // the same kind.
            items(
                items = state.getItems(),
                key = { "${it.id} ${it.type}" },
                contentType = { it.type },
            ) { item ->
                when (item) {
                    is SystematicPlansState.GroupItem -> GroupItem(item)
                    is SystematicPlansState.SystematicPlanItem -> {
                        // One menu lambda is built per plan and handed to whichever row layout is
                        // chosen. Stop is offered for perpetual plans (installments 0) or while
                        // installments remain. For example, 12 installments with 0 remaining hides
                        // Stop, but 12 with 3 remaining shows it.
                        val menu: @Composable () -> Unit = {
                            SystematicPlanItemMenu(
                                id = item.id,
                                showStop = item.installments == 0 || item.remainingInstallments != 0,
                                onEdit = { context.startActivity(if (item.planType == SystematicPlan.SIP) AddSystematicPlanActivity.editSipIntent(context, item.id) else AddSystematicPlanActivity.editSwpIntent(context, item.id)) },
                                onStop = { coroutineScope.launch { if (item.planType == SystematicPlan.SIP) state.stopSip(context, item.id) else state.stopSwp(context, item.id) } },
                                onDelete = { pendingDelete = item.planType to item.id },
                            )
                        }
                        if (schemeId == -1L) {
                            SystematicPlanItem(item, menu)
                        } else {
                            SystematicPlanCompactItem(item, menu)
                        }
                    }
                }
            }
            // A trailing spacer of bottomPadding height, which is 0dp at both call sites in this
            // file.
            item { Spacer(modifier = Modifier.height(bottomPadding)) }
        }
    }
}

/**
 * A single-line section header that is ellipsized when the group title is too long.
 */
@Composable
private fun GroupItem(item: SystematicPlansState.GroupItem) {
    Row(modifier = Modifier.padding(16.dp)) {
        Text(
            text = item.title,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MpTheme.typography.sectionTitle,
        )
    }
}

/**
 * Card layout used for the all-schemes list: scheme name, optional options line, menu, then one
 * metadata line.
 */
@Composable
private fun SystematicPlanItem(item: SystematicPlansState.SystematicPlanItem, menu: @Composable () -> Unit) {
    // The raw value "Custom" gets a longer label, and every other frequency is shown as stored.
    val frequency = if (item.frequency == "Custom") "Custom frequency" else item.frequency
    val installments = if (item.installments == 0) "Perpetual" else "${item.installments} installments"
    // The remaining count appears only for a finite plan with installments left; otherwise this is
    // an empty string. For example, 24 installments with 6 left gives "24 installments" and "6
    // remaining".
    val remaining = if (item.installments != 0 && item.remainingInstallments != 0) "${item.remainingInstallments} remaining" else ""
    // Amount (no fraction digits), start date, frequency, installment count and remaining count
    // are joined with a bullet separator.
    val metadata = joinWithSeparator(
        '\u2022',
        item.amount.toDouble().formatFiniteOrDash(currencyFormat(fractionDigits = 0)),
        "From ${item.date.formatShortDate()}",
        frequency,
        installments,
        remaining,
    )

    MpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.padding(8.dp).weight(1f)) {
                Text(
                    text = item.scheme,
                    modifier = Modifier.fillMaxWidth(),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (item.schemeOptions.isEmpty()) 2 else 1,
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (item.schemeOptions.isNotEmpty()) {
                    Text(
                        text = item.schemeOptions,
                        modifier = Modifier.fillMaxWidth(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The menu sits at the end of the header row, centred vertically against the name
            // column.
            menu()
        }
        Text(
            text = metadata,
            modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Compact row used inside the per-scheme sheet, where the scheme is already known, so it shows
 * type, amount and date instead.
 */
@Composable
private fun SystematicPlanCompactItem(item: SystematicPlansState.SystematicPlanItem, menu: @Composable () -> Unit) {
    val frequency = if (item.frequency == "Custom") "Custom frequency" else item.frequency
    val installments = if (item.installments == 0) "Perpetual" else "${item.installments} installments"
    val remaining = if (item.installments != 0 && item.remainingInstallments != 0) "${item.remainingInstallments} remaining" else ""
    val format = currencyFormat(fractionDigits = 0)
    // This when covers both plan types exhaustively, so adding a type to SystematicPlan would stop
    // this from compiling until a label is given.
    val typeName = when (item.planType) {
        SystematicPlan.SIP -> "SIP"
        SystematicPlan.SWP -> "SWP"
    }
    // Produces a title such as "SIP for <amount> from <date>", using the same zero-fraction
    // currency format as the card.
    val title = String.format(
        "%s for %s from %s",
        typeName,
        item.amount.toDouble().formatFiniteOrDash(format),
        item.date.formatShortDate(),
    )
    // Amount and date are left out here because they already appear in the title.
    val metadata = joinWithSeparator('\u2022', frequency, installments, remaining)

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.padding(16.dp).weight(1f)) {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = metadata,
                modifier = Modifier.fillMaxWidth(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        menu()
    }
}

/**
 * Overflow menu with Edit, an optional Stop and Delete. Each entry closes the menu before running
 * its callback.
 */
@Composable
private fun SystematicPlanItemMenu(
    id: Long,
    showStop: Boolean,
    onEdit: () -> Unit,
    onStop: () -> Unit,
    onDelete: () -> Unit,
) {
    // Saved across configuration changes and keyed by id, so a slot reused for another plan starts
    // closed.
    var expanded by rememberSaveable(id) { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text("Edit") },
                onClick = {
                    expanded = false
                    onEdit()
                },
            )
            // Stop is listed only when the caller passes showStop, which depends on the plan's
            // installment counts.
            if (showStop) {
                DropdownMenuItem(
                    text = { Text("Stop") },
                    onClick = {
                        expanded = false
                        onStop()
                    },
                )
            }
            DropdownMenuItem(
                text = { Text("Delete") },
                onClick = {
                    expanded = false
                    onDelete()
                },
            )
        }
    }
}
