/*
 * Renders the stock portfolio overview screen: a scaffold with an optional back button, an add
 * button that starts the purchase flow for the current overview id, and a scrolling column holding
 * the overview status and an asset allocation card. Screen data lives in a StocksOverviewState
 * created by rememberStockOverviewState, which survives recreation through its saver and reloads
 * itself in coroutine effects. The allocation card only reports a chosen grouping upward, and the
 * state then drives the reload. The grouping choice is stored in SharedPreferences by its enum
 * name under one key, which the read and save helpers must share.
 */
package `in`.synoren.myportfolio.ui.stocks

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import `in`.synoren.myportfolio.ui.alwaysTrueState
import app.ui.common.AssetAllocation
import app.ui.common.AssetAllocationTable
import app.ui.common.MpCard
import app.ui.common.OverviewStatus
import app.ui.common.VerticalSpace
import app.portfolio.RevisionCounter
import app.theme.LocalWideScreen

/**
 * Allocation card whose header shows the label of the current grouping and a dropdown of all
 * groupings; it keeps no selection of its own, so a choice shows only after the caller passes the
 * new value back as selected.
 */
@Composable
private fun AssetAllocation(
    selected: StocksOverviewState.AssetAllocationBy,
    allocation: AssetAllocation,
    onSelect: (StocksOverviewState.AssetAllocationBy) -> Unit
) {
    // An empty list draws no card at all, header included, so the grouping cannot be changed until
    // some allocation data exists.
    if (allocation.list.isEmpty()) {
        return
    }

    // List order is the dropdown order, and each label is paired with the enum value it selects.
    val groupItems = listOf(
        "Value by Sector" to StocksOverviewState.AssetAllocationBy.ValueBySector,
        "Value by Industry" to StocksOverviewState.AssetAllocationBy.ValueByIndustry,
        "Investment by Sector" to StocksOverviewState.AssetAllocationBy.InvestmentBySector,
        "Investment by Industry" to StocksOverviewState.AssetAllocationBy.InvestmentByIndustry
    )

    // Saveable so an open menu stays open across configuration changes.
    val expanded = rememberSaveable { mutableStateOf(false) }

    MpCard {
        // Header with dropdown
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 8.dp, end = 0.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Precondition: selected must be one of the four values above, since first throws when
            // nothing matches.
            val selectedText = groupItems.first { it.second == selected }.first
            Text(
                text = selectedText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            Box {
                IconButton(onClick = { expanded.value = true }) {
                    Icon(imageVector = Icons.Filled.ArrowDropDown, contentDescription = null)
                }
                DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                    groupItems.forEach { item ->
                        DropdownMenuItem(
                            text = {
                                Text(text = item.first)
                            },
                            onClick = {
                                onSelect(item.second)
                                expanded.value = false
                            }
                        )
                    }
                }
            }
        }
        // The table sits below the header inside the same card and uses only bottom padding.
        AssetAllocationTable(
            allocation = allocation,
            modifier = androidx.compose.ui.Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 8.dp)
        )
    }
}

/**
 * Screen entry point; overviewId both keys the data loads and is passed to the purchase intent,
 * and the back arrow appears only when showBack is true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StocksOverviewScreen(
    overviewId: Long,
    showBack: Boolean,
    onBack: () -> Unit,
    modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier
) {
    val context = LocalContext.current
    val state = rememberStockOverviewState(overviewId)
    // Pinned behavior keeps the top bar in place while its nested-scroll connection, attached to
    // the scaffold, receives scroll events from the column.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()

    Scaffold(
        modifier = modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = { Text(text = "") },
                navigationIcon = {
                    if (showBack) {
                        IconButton(onClick = onBack) {
                            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                },
                scrollBehavior = scrollBehavior
            )
        },
        bottomBar = {},
        floatingActionButton = {
            val addBackground = if (!LocalWideScreen.current) {
                // On narrow screens only horizontal navigation-bar insets pad the button; on wide
                // screens the full navigation-bar insets apply, bottom included.
                Modifier.windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal))
            } else {
                Modifier.windowInsetsPadding(WindowInsets.navigationBars)
            }
            FloatingActionButton(
                onClick = {
                    context.startActivity(
                        AddTransactionActivity.newPurchaseIntent(
                            context,
                            overviewId
                        )
                    )
                },
                modifier = addBackground
            ) {
                Icon(imageVector = Icons.Filled.Add, contentDescription = null)
            }
        },
        content = { padding ->
            if (alwaysTrueState.current) {
                // Scaffold padding sits outside the scroll so the viewport clears the bars, while
                // the 8.dp after verticalScroll pads the scrolled content itself.
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {

                    OverviewStatus(state.overview)

                    AssetAllocation(
                        selected = state.assetAllocationBy,
                        allocation = state.allocation,
                        onSelect = {
                            state.saveAssetAllocationBy(context, it)
                        }
                    )

                    // Without a bottom bar the list also has to clear the system bars
                    val bottomPadding = if (LocalWideScreen.current) {
                        val density = LocalDensity.current
                        // Example: a 48 px bottom system-bar inset at density 2 gives 24.dp, plus
                        // 72.dp makes 96.dp of trailing space.
                        with(density) { WindowInsets.systemBars.getBottom(density).toDp() } + 72.dp
                    } else {
                        72.dp
                    }

                    // Trailing spacer so the last content can scroll clear of the bottom edge.
                    VerticalSpace(bottomPadding)
                }
            }
        }
    )
}

/**
 * Maps the stored name back to the enum with valueOf; a missing key reads as "", a null string
 * also becomes "", and both make valueOf throw, so e.g. "InvestmentByIndustry" restores that value
 * while "", null or "Foo" fall back to ValueBySector.
 */
internal fun readAssetAllocationBy(preferences: SharedPreferences): StocksOverviewState.AssetAllocationBy {
    return try {
        StocksOverviewState.AssetAllocationBy.valueOf(
            preferences.getString("pref_stocks_asset_allocation_by", "")
                ?: ""
        )
    } catch (e: IllegalArgumentException) {
        StocksOverviewState.AssetAllocationBy.ValueBySector
    }
}

/**
 * Stores the enum name, the exact form that readAssetAllocationBy's valueOf expects; renaming an
 * enum constant makes earlier saved values fall back to the default.
 */
internal fun saveAssetAllocation(
    preferences: SharedPreferences,
    allocationBy: StocksOverviewState.AssetAllocationBy
) {
    // The core-ktx edit helper applies the change asynchronously unless commit is requested.
    preferences.edit {
        putString("pref_stocks_asset_allocation_by", allocationBy.name)
    }
}

@Composable
private fun rememberStockOverviewState(overviewId: Long): StocksOverviewState {
    val context = LocalContext.current
    // The initializer runs only when no saved instance exists; otherwise the saver restores the
    // earlier state.
    val state = rememberSaveable(saver = StocksOverviewState.getSaver()) { StocksOverviewState(context) }

    // Fetch basic overview info
    LaunchedEffect(overviewId, RevisionCounter.getRevision()) {
        // Restarts, cancelling any running load, whenever overviewId or the value from
        // RevisionCounter.getRevision() changes.
        state.loadOverview(context, overviewId)
    }

    // Fetch only the card-specific data
    LaunchedEffect(overviewId, state.assetAllocationBy, RevisionCounter.getRevision()) {
        // Also keyed on assetAllocationBy, so switching grouping reloads only the allocation and
        // leaves the overview load alone.
        state.loadAssetAllocation(context, overviewId, state.assetAllocationBy)
    }

    // The same instance is returned on every recomposition, so the effects and the screen read one
    // shared state.
    return state
}
