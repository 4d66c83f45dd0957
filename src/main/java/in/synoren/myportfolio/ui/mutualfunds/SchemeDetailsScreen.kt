/*
 * Shows one mutual fund scheme of a profile: a top bar with its title and an overflow menu, an add
 * button, and a tabbed pager of summary, transactions and performance pages. The second
 * SchemeDetails overload wraps this screen in a horizontal pager over the profile's scheme list
 * from rememberMfDetailsState, so swiping moves between schemes and each settled page is reported
 * through onNavigate. The overflow menu hands chosen actions back as SchemeAction values. The
 * screen turns them into local flags that open a profile picker, a delete confirmation or a split
 * sheet, and each of these calls the view model. The scheme info and the scheme list both reload
 * when the revision read from RevisionCounter differs at recomposition.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.theme.LocalWideScreen
import app.ui.composables.SelectProfileDialog
import app.format.getDefaultPreferences
import app.format.getFundsSortOrder
import app.format.getGroupMfBy
import app.format.isFundsSortAscending
import app.format.isMfUseCustomCategories
import app.portfolio.RevisionCounter
import `in`.synoren.myportfolio.R
import `in`.synoren.myportfolio.ui.AssetType
import `in`.synoren.myportfolio.ui.Destination
import kotlinx.coroutines.launch
import mutualfund.SchemeInfo
import app.license.BackgroundTasks
import ui.mutualfunds.AdjustForSplitSheet
import ui.mutualfunds.MfSummary
import ui.mutualfunds.SchemeDetailsModel
import ui.mutualfunds.SchemePerformanceDetails
import ui.mutualfunds.ActionMode as SchemeAction

/**
 * Renders the detail screen for one scheme. The pending copy or move choice survives configuration
 * changes through rememberSaveable, while the add, delete and split flags are plain remembered
 * state and reset when the composition is recreated.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SchemeDetails(
    profileId: Long,
    schemeId: Long,
    onBack: () -> Unit,
    onCompareReturns: () -> Unit,
    modifier: Modifier = Modifier
) {
    // With no key, every SchemeDetails page under the same ViewModelStoreOwner gets the same
    // SchemeDetailsModel, so each call below passes profileId and schemeId explicitly.
    val viewModel = viewModel<SchemeDetailsModel>()
    val context = LocalContext.current
    // Holds a default SchemeInfo until the effect below finishes loading; the title and the menu
    // read it in the meantime.
    var schemeInfo by remember { mutableStateOf(SchemeInfo()) }
    LaunchedEffect(schemeId, RevisionCounter.getRevision()) {
        schemeInfo = SchemeInfo.load(context, schemeId)
    }
    // Keyed only on schemeId, so this background NAV update runs once per scheme and, unlike the
    // load above, does not rerun on revision changes.
    LaunchedEffect(schemeId) {
        BackgroundTasks.updateMfNavById(context, schemeId)
    }
    // The order here must match the when(page) branches further down: index 0 is the summary, 1 is
    // transactions, and any other index is performance.
    val tabTitles = listOf("Summary", "Transactions", "Performance")
    val pagerState = rememberPagerState(pageCount = { tabTitles.size })
    val scope = rememberCoroutineScope()
    // Pinned behaviour keeps the bar in place; it only takes effect because its
    // nestedScrollConnection is attached to the Scaffold modifier.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    var showAddDialog by remember { mutableStateOf(false) }
    // The dialog stays composed while the flag is true, and its dismiss callback clears the flag.
    if (showAddDialog) {
        ChooseMfTransactionType(profileId, schemeId) { showAddDialog = false }
    }
    // Ordinal of the pending copy/move action, -1 when none
    var state by rememberSaveable { mutableIntStateOf(-1) }

    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showSplitSheet by remember { mutableStateOf(false) }
    // The stored ordinal is compared against the SchemeAction ordinals to pick the dialog title
    // and, later, the operation.
    if (state != -1) {
        val title = when (state) {
            SchemeAction.Copy.ordinal -> stringResource(R.string.copy_to)
            SchemeAction.Move.ordinal -> stringResource(R.string.move_to)
            else -> ""
        }
        // A target of -1L means no profile was chosen, so nothing is copied or moved. Either way
        // state returns to -1, which closes the dialog. For example, Move then profile 7 calls
        // moveAllTransactions(profileId, schemeId, 7).
        SelectProfileDialog(title, profileId) { targetProfileId ->
            if (targetProfileId != -1L) {
                if (state == SchemeAction.Copy.ordinal) {
                    viewModel.copyAllTransactions(profileId, schemeId, targetProfileId)
                } else if (state == SchemeAction.Move.ordinal) {
                    viewModel.moveAllTransactions(profileId, schemeId, targetProfileId)
                }
            }
            state = -1
        }
    }
    // Confirm deletes all transactions of this scheme in this profile and closes the dialog;
    // dismissing or Cancel only closes it. The screen itself stays open.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteAllTransactions(profileId, schemeId)
                    showDeleteConfirm = false
                }) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete this scheme?") }
        )
    }
    if (showSplitSheet) {
        // skipPartiallyExpanded makes the sheet open straight to its full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Remembered per scope and sheetState so the same lambda is reused. invokeOnCompletion
        // also runs if the hide is cancelled, so the flag is cleared only when the sheet is really
        // no longer visible.
        val hideSheet = remember(scope, sheetState) {
            {
                scope.launch { sheetState.hide() }.invokeOnCompletion {
                    if (!sheetState.isVisible) {
                        showSplitSheet = false
                    }
                }
            }
        }
        // The same hide routine is passed as a plain callback and also runs after a confirmed
        // split has been forwarded field by field to adjustForSplit.
        AdjustForSplitSheet(sheetState, profileId, schemeId, schemeInfo.name, hideSheet::invoke) { split ->
            viewModel.adjustForSplit(split.profileId, split.schemeId, split.date, split.oldFaceValue, split.newFaceValue)
            hideSheet()
        }
    }
    Scaffold(modifier = modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = { Title(schemeInfo) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    OverflowMenu(schemeInfo.name.isNotEmpty(), onCompareReturns) { action ->
                        when (action) {
                            // Copy and Move store the ordinal, an Int, so the choice can go
                            // through rememberSaveable. Other values fall through the else branch.
                            SchemeAction.Copy, SchemeAction.Move -> state = action.ordinal
                            SchemeAction.Delete -> showDeleteConfirm = true
                            SchemeAction.AdjustForSplit -> showSplitSheet = true
                            else -> {}
                        }
                    }
                },
                scrollBehavior = scrollBehavior
            )
        },
        bottomBar = {},
        floatingActionButton = {
            val fabModifier = if (LocalWideScreen.current) {
                // On wide screens only the horizontal navigation bar insets pad the button;
                // otherwise the full insets, bottom included, apply.
                Modifier.windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal))
            } else {
                Modifier.windowInsetsPadding(WindowInsets.navigationBars)
            }
            FloatingActionButton(onClick = { showAddDialog = true }, modifier = fabModifier) {
                Icon(Icons.Default.Add, contentDescription = null)
            }
        }, content = { paddingValue ->
            Column(modifier = Modifier.padding(paddingValue)) {
                // The selected tab follows pagerState.currentPage, and tapping a tab animates the
                // pager to that index in the remembered scope.
                ScrollableTabRow(
                    selectedTabIndex = pagerState.currentPage,
                    edgePadding = 0.dp,
                    divider = {}
                ) {
                    tabTitles.forEachIndexed { index, title ->
                        Tab(
                            selected = (pagerState.currentPage == index),
                            onClick = { scope.launch { pagerState.animateScrollToPage(index) } },
                            text = { Text(title) })
                    }
                }
                // Each page gets the same profile and scheme ids and a fixed 8 dp padding.
                HorizontalPager(
                    state = pagerState,
                    verticalAlignment = Alignment.Top
                ) { page ->
                    when (page) {
                        0 -> MfSummary(profileId, schemeId, PaddingValues(8.dp))
                        1 -> TransactionsInScheme(profileId, schemeId, PaddingValues(8.dp))
                        else -> SchemePerformanceDetails(profileId, schemeId, PaddingValues(8.dp))
                    }
                }
            }
        })
}

/**
 * Pages through all schemes of a profile, one inner SchemeDetails per page. It starts at schemeId
 * once the list contains it and reports every page change as a navigation destination.
 */
@Composable
fun SchemeDetails(
    profileId: Long,
    schemeId: Long,
    onBack: () -> Unit,
    onNavigate: (Destination) -> Unit,
    modifier: Modifier = Modifier
) {
    val mfDetailsState = rememberMfDetailsState(profileId)
    val list = mfDetailsState.list
    // pageCount is a lambda, so the pager picks up the new size whenever the state's list changes.
    val pagerState = rememberPagerState(pageCount = { mfDetailsState.list.size })
    // Reruns when the list changes and jumps without animation to schemeId's position. For
    // example, with list [11, 42, 7] and schemeId 42, indexOf gives 1 and the pager scrolls to
    // page 1. If schemeId is absent, indexOf returns -1 and the page is left alone.
    LaunchedEffect(list) {
        val indexOfSchemeId = mfDetailsState.list.indexOf(schemeId)
        if (indexOfSchemeId != -1 && pagerState.currentPage != indexOfSchemeId) {
            pagerState.scrollToPage(indexOfSchemeId)
        }
    }
    // Runs for each current page, including after the jump above. getOrNull skips reporting while
    // the list is empty or shorter than the page index.
    LaunchedEffect(pagerState.currentPage) {
        mfDetailsState.list.getOrNull(pagerState.currentPage)?.let {
            onNavigate(Destination.InvestmentDetails(AssetType.MutualFunds, it))
        }
    }
    // Keying pages by scheme id keeps a page's state attached to its scheme when the list is
    // reordered.
    HorizontalPager(
        state = pagerState,
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        key = { mfDetailsState.list[it] }
    ) { page ->
        val currentSchemeId = mfDetailsState.list.getOrNull(page) ?: -1L
        // Each page builds its own compare callback that captures that page's scheme id.
        SchemeDetails(
            profileId,
            currentSchemeId,
            onBack,
            onCompareReturns = { onNavigate(Destination.MfCompareReturns(currentSchemeId)) })
    }
}

/**
 * Builds "base (category) (sub-category)" only when all three parts are non-empty, otherwise the
 * full name. For example, base Alpha Fund, category Equity and sub-category Large Cap give "Alpha
 * Fund (Equity) (Large Cap)". The tooltip shows the full name either way.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Title(schemeInfo: SchemeInfo) {
    val text =
        if (schemeInfo.baseName.isEmpty() || schemeInfo.category.isEmpty() || schemeInfo.subCategory.isEmpty()) {
            schemeInfo.name
        } else {
            "${schemeInfo.baseName} (${schemeInfo.category}) (${schemeInfo.subCategory})"
        }
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(schemeInfo.name) } },
        state = rememberTooltipState()) {
        // Held to one line with an ellipsis; the tooltip is how a long name can still be read in
        // full.
        Text(text = text, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

/**
 * Two-level menu driven by a single saveable Int, so at most one of the two dropdowns is expanded
 * at any time.
 */
@Composable
private fun OverflowMenu(
    showSheet: Boolean,
    onAdjust: () -> Unit,
    onSelect: (SchemeAction) -> Unit
) {
    // 0: closed, 1: main menu, 2: actions menu
    var showMenu by rememberSaveable { mutableIntStateOf(0) }
    Box {
        IconButton(onClick = { showMenu = 1 }) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
        DropdownMenu(expanded = showMenu == 1,
            onDismissRequest = { showMenu = 0 }) {
            // Setting 2 closes the main menu and opens the actions menu in one state change.
            DropdownMenuItem(text = { Text("Actions") },
                onClick = { showMenu = 2 },
                trailingIcon = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) })
            // The flag only hides or shows Compare returns; choosing it closes the menu before
            // calling onAdjust.
            if (showSheet) {
                DropdownMenuItem(text = { Text("Compare returns") },
                    onClick = {
                        showMenu = 0
                        onAdjust()
                    })
            }
            DropdownMenuItem(text = { Text("Close") },
                onClick = { showMenu = 0 })
        }
        DropdownMenu(expanded = showMenu == 2,
            onDismissRequest = { showMenu = 0 }) {
            // A disabled item used as the actions menu heading; it ignores clicks.
            DropdownMenuItem(text = { Text("Choose an action") },
                onClick = {},
                enabled = false)
            // Every action item resets the menu to closed before passing its SchemeAction to
            // onSelect.
            DropdownMenuItem(text = { Text("Copy") },
                onClick = {
                    showMenu = 0
                    onSelect(SchemeAction.Copy)
                })
            DropdownMenuItem(text = { Text("Move") },
                onClick = {
                    showMenu = 0
                    onSelect(SchemeAction.Move)
                })
            DropdownMenuItem(text = { Text("Delete") },
                onClick = {
                    showMenu = 0
                    onSelect(SchemeAction.Delete)
                }
            )
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text("Adjust for split") },
                onClick = {
                    showMenu = 0
                    onSelect(SchemeAction.AdjustForSplit)
                }
            )
        }
    }
}

/**
 * Creates a fresh state object for each profileId and loads it in an effect keyed on the profile
 * and the current revision, so a revision change reloads the same object.
 */
@Composable
private fun rememberMfDetailsState(profileId: Long): MfDetailsState {
    val context = LocalContext.current
    val state = remember(profileId) { MfDetailsState() }
    LaunchedEffect(profileId, RevisionCounter.getRevision()) {
        // When custom categories are enabled, grouping values 1 and 2 are replaced as shown below;
        // any other grouping value passes through unchanged.
        val alternateSort = getDefaultPreferences(context).isMfUseCustomCategories()
        var sortOrder = getDefaultPreferences(context).getGroupMfBy()
        // Sort orders 1 and 2 switch to their alternate variants 3 and 4
        if (alternateSort) {
            if (sortOrder == 1) {
                sortOrder = 3
            } else if (sortOrder == 2) {
                sortOrder = 4
            }
        }
        // For example, grouping 2 with custom categories on is loaded as 4, together with the fund
        // sort order and ascending flag read from the same preferences.
        state.loadMf(context, profileId, sortOrder, getDefaultPreferences(context).getFundsSortOrder(), getDefaultPreferences(context).isFundsSortAscending())
    }
    return state
}
