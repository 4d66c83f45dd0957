/*
 * Shows the detail screen for one SGB within profile idFrom. The screen has a top bar with the
 * name and an overflow menu, a two-page pager (summary and transactions), and a button that opens
 * a chart. The public overload with onNavigate wraps these screens in an outer pager over every
 * SGB id that rememberSgbDetailsState loads for the profile, and it reports each page change
 * through onNavigate. Both the name lookup and the list load are keyed on
 * RevisionCounter.getRevision(), so they run again when a recomposition reads a new revision. Copy
 * and move go through a profile picker and delete goes through a confirm dialog, and all three end
 * in SgbDetailsModel calls.
 */
package app.sgb

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.portfolio.PortfolioDatabase
import app.portfolio.RevisionCounter
import app.license.BackgroundTasks
import app.resources.Strings
import app.format.getDate
import app.format.getInt
import app.format.getString
import app.format.getDefaultPreferences
import app.format.getGroupSgbBy
import app.format.getSgbSortOrder
import app.portfolio.getDatabase
import app.ui.composables.SelectProfileDialog
import app.theme.LocalWideScreen
import app.ui.common.ScrollingTabRow
import `in`.synoren.myportfolio.ui.Destination
import `in`.synoren.myportfolio.ui.AssetType
import `in`.synoren.myportfolio.ui.sgb.SgbChartAll
import `in`.synoren.myportfolio.ui.sgb.TransactionsInSgb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Title(info: SgbInfo) {
    // The title text is cut to one line with an ellipsis, so the plain tooltip is the place where
    // a long name can be read in full.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(info.name) } },
        state = rememberTooltipState(),
    ) {
        Text(info.name, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

/**
 * A single saved int drives both dropdowns, so at most one of them is open at a time. Tapping
 * "Actions" sets the int to 2, which closes the first menu and opens the second one at the same
 * Box anchor.
 */
@Composable
private fun OverflowMenu(onSelect: (TransferAction) -> Unit) {
    // 0 = closed, 1 = main menu, 2 = actions submenu
    var menu by rememberSaveable { mutableIntStateOf(0) }
    Box {
        IconButton(onClick = { menu = 1 }) {
            Icon(Icons.Default.MoreVert, null)
        }
        DropdownMenu(expanded = menu == 1, onDismissRequest = { menu = 0 }) {
            DropdownMenuItem(
                text = { Text("Actions") },
                onClick = { menu = 2 },
                trailingIcon = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) },
            )
            DropdownMenuItem(text = { Text("Close") }, onClick = { menu = 0 })
        }
        DropdownMenu(expanded = menu == 2, onDismissRequest = { menu = 0 }) {
            // This disabled item has an empty click handler and only acts as a heading for the
            // submenu.
            DropdownMenuItem(text = { Text("Actions") }, onClick = {}, enabled = false)
            // The menu is reset to closed before onSelect runs, so the submenu does not stay open
            // behind the dialog that the caller shows.
            DropdownMenuItem(text = { Text("Copy") }, onClick = { menu = 0; onSelect(TransferAction.Copy) })
            DropdownMenuItem(text = { Text("Move") }, onClick = { menu = 0; onSelect(TransferAction.Move) })
            DropdownMenuItem(text = { Text("Delete") }, onClick = { menu = 0; onSelect(TransferAction.Delete) })
        }
    }
}

/**
 * This is a single SGB page. It loads the name and maturity for the top bar, asks for a price
 * refresh, and hosts the copy, move and delete dialogs, which act on id within profile idFrom.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SgbDetails(
    idFrom: Long,
    id: Long,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val viewModel: SgbDetailsModel = viewModel()
    val context = LocalContext.current
    // This starts as an empty SgbInfo() and stays that way if the row for id is not found.
    var info by remember { mutableStateOf(SgbInfo()) }

    // The effect is keyed on the revision as well as id, so a data change elsewhere reloads the
    // title while the price refresh below stays once per id.
    LaunchedEffect(id, RevisionCounter.getRevision()) {
        info = loadSgbInfo(context, id)
    }
    LaunchedEffect(id) {
        BackgroundTasks.updateSgbPriceById(context, id)
    }

    // The order of this list must match the page numbers handled in the when block further down: 0
    // is the summary and 1 is the transactions page.
    val tabs = listOf("Summary", "Transactions")
    val pagerState = rememberPagerState(pageCount = { tabs.size })
    val coroutineScope = rememberCoroutineScope()
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()

    // This flag uses plain remember, so unlike action it is lost when the activity is recreated.
    val showAllChart = remember { mutableStateOf(false) }
    if (showAllChart.value) SgbChartAll(idFrom, id) { showAllChart.value = false }

    // ordinal of the pending copy/move action, -1 when none
    val action = rememberSaveable { mutableIntStateOf(-1) }

    // This flag is only set by the Delete menu entry, and either dialog button clears it.
    val showConfirm = remember { mutableStateOf(false) }

    // A stored ordinal means a profile picker is open. Delete never reaches this block, because
    // its menu branch sets showConfirm instead.
    if (action.intValue != -1) {
        val actionName = when (action.intValue) {
            TransferAction.Copy.ordinal -> stringResource(Strings.copy_to)
            TransferAction.Move.ordinal -> stringResource(Strings.move_to)
            else -> ""
        }
        // The picker reports -1L when no target profile was chosen, and then nothing is copied or
        // moved. In every case action goes back to -1, which closes the dialog.
        SelectProfileDialog(actionName, idFrom) { target ->
            if (target != -1L) {
                if (action.intValue == TransferAction.Copy.ordinal)
                    viewModel.copyAllTransactions(id, idFrom, target)
                else if (action.intValue == TransferAction.Move.ordinal)
                    viewModel.moveAllTransactions(id, idFrom, target)
            }
            action.intValue = -1
        }
    }

    // Confirming removes every transaction of this SGB in profile idFrom.
    if (showConfirm.value)
        AlertDialog(
            onDismissRequest = { showConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteAllTransactions(id, idFrom)
                    showConfirm.value = false
                }) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showConfirm.value = false
                }) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete this SGB?") },
        )

    // The nested scroll connection feeds content scrolling into the pinned top bar's scroll
    // behavior.
    Scaffold(
        modifier = modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = {
                    Title(info)
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                actions = {
                    OverflowMenu(onSelect = {
                        when (it) {
                            TransferAction.Copy -> action.intValue = it.ordinal
                            TransferAction.Move -> action.intValue = it.ordinal
                            TransferAction.Delete -> showConfirm.value = true
                        }
                    })
                },
                scrollBehavior = scrollBehavior,
            )
        },
        bottomBar = {},
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showAllChart.value = true },
                modifier = if (!LocalWideScreen.current)
                    Modifier.windowInsetsPadding(WindowInsets.systemBars.only(WindowInsetsSides.Horizontal))
                else
                    Modifier.windowInsetsPadding(WindowInsets.systemBars),
            ) {
                Icon(Icons.AutoMirrored.Filled.ShowChart, null)
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // Clicking a tab calls the suspending scrollToPage inside the remembered coroutine
            // scope. The tab row is also given the scroll behavior and the current page.
            ScrollingTabRow(scrollBehavior, pagerState.currentPage, edgePadding = 0.dp, divider = {}) {
                tabs.forEachIndexed { index, title ->
                    Tab(
                        selected = index == pagerState.currentPage,
                        onClick = {
                            coroutineScope.launch { pagerState.scrollToPage(index) }
                        },
                        text = { Text(title, overflow = TextOverflow.Ellipsis, maxLines = 1) },
                    )
                }
            }
            HorizontalPager(state = pagerState, verticalAlignment = Alignment.Top) { page ->
                // without a bottom bar the page itself keeps clear of the navigation bar
                val contentPadding = if (LocalWideScreen.current) {
                    // The bottom navigation-bar inset is converted from pixels to dp and added to
                    // the 8dp margin. For example, a 48px inset at density 2 gives 24dp, so the
                    // bottom padding becomes 32dp.
                    val density = LocalDensity.current
                    PaddingValues(
                        8.dp,
                        8.dp,
                        8.dp,
                        8.dp + with(density) { WindowInsets.navigationBars.getBottom(density).toDp() },
                    )
                } else
                    PaddingValues(8.dp)
                when (page) {
                    0 -> SgbSummary(idFrom, id, contentPadding)

                    1 -> TransactionsInSgb(idFrom, id, contentPadding)
                }
            }
        }
    }
}

/**
 * This pager pages across every SGB of profile idFrom. It opens on id and keeps the caller's
 * destination in step with the page that is showing.
 */
@Composable
fun SgbDetails(
    idFrom: Long,
    id: Long,
    onBack: () -> Unit,
    onNavigate: (Destination) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This is rebuilt when idFrom changes, and it reloads when the revision changes.
    val state = rememberSgbDetailsState(idFrom)
    val pagerState = rememberPagerState(pageCount = { state.transactionIds.size })
    // Each time the id list changes, the pager jumps to the page of id. If id is not in the list,
    // indexOfFirst gives -1 and the current page is kept.
    LaunchedEffect(state.transactionIds) {
        val index = state.transactionIds.indexOfFirst { it == id }
        if (index != -1 && pagerState.currentPage != index)
            pagerState.scrollToPage(index)
    }
    // Each page change is reported. For example, moving from page 0 to page 1 calls onNavigate
    // with InvestmentDetails(AssetType.SGB, transactionIds[1]).
    LaunchedEffect(pagerState.currentPage) {
        state.transactionIds.getOrNull(pagerState.currentPage)?.let {
            onNavigate(Destination.InvestmentDetails(AssetType.SGB, it))
        }
    }
    HorizontalPager(
        state = pagerState,
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        key = { state.transactionIds[it] },
    ) { page ->
        SgbDetails(idFrom, state.transactionIds.getOrNull(page) ?: -1L, onBack)
    }
}

/**
 * The grouping and sort preferences are read again on every load, so changes to them take effect
 * on the next idFrom or revision change.
 */
@Composable
private fun rememberSgbDetailsState(idFrom: Long): SgbDetailsState {
    val context = LocalContext.current
    val state = remember(idFrom) { SgbDetailsState() }
    LaunchedEffect(idFrom, RevisionCounter.getRevision()) {
        state.loadSgb(
            context,
            idFrom,
            getDefaultPreferences(context).getGroupSgbBy(),
            getDefaultPreferences(context).getSgbSortOrder(),
            true,
        )
    }
    return state
}

/**
 * The query runs on the IO dispatcher and use closes the cursor. Only the first row is read, and
 * an empty result gives a default SgbInfo().
 */
private suspend fun loadSgbInfo(context: Context, id: Long): SgbInfo {
    return withContext(Dispatchers.IO) {
        context.getDatabase().sgb.getSgb(id).use {
            if (it.moveToFirst()) {
                val name = it.getString("sgb_name")
                val symbol = it.getString("sgb_symbol")
                // maturity date: issue date plus tenure in months
                val date = it.getDate("sgb_issue_date").plusMonths(it.getInt("sgb_tenure"))
                SgbInfo(symbol, name, date)
            } else
                SgbInfo()
        }
    }
}
