/*
 * Draws the mutual fund overview screen for one portfolio: a top bar, a floating button that opens
 * ChooseMfTransactionType, and a scrolling column with the overview status and an asset allocation
 * card. rememberMfOverviewState creates a saveable MfOverviewState and starts two loads keyed on
 * the portfolio id and RevisionCounter.getRevision(); the allocation load is also keyed on
 * state.allocationBy. Picking an entry in the card's menu hands the choice to
 * state.updateAssetAllocation. getAssetAllocationBy and saveAssetAllocationBy read and write that
 * choice as an enum name under a single SharedPreferences key.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `in`.synoren.myportfolio.ui.alwaysTrueState
import app.ui.composables.enabledState
import app.portfolio.RevisionCounter
import ui.mutualfunds.MfOverviewState
import app.ui.common.AssetAllocation
import app.ui.common.AssetAllocationTable
import app.ui.common.MpCard
import app.ui.common.OverviewStatus
import app.ui.common.Space

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MfOverviewScreen(
    portfolioId: Long,
    showBack: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Loading is driven by effects inside this call, so the screen itself never starts a load; it
    // only reads the state's fields.
    val state = rememberMfOverviewState(portfolioId)
    // The connection is handed to Scaffold's nestedScroll below so the pinned app bar can react to
    // the column's scrolling while staying in place.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    // Plain remember, unlike the saveable overview state, so an open transaction chooser is closed
    // again after a configuration change.
    var isChooseTransactionTypeShowing by remember { mutableStateOf(false) }

    Scaffold(
        modifier = modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = { Text(text = "Overview") },
                navigationIcon = {
                    if (showBack) {
                        // The back arrow appears only when showBack is true.
                        IconButton(onClick = onBack) {
                            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                },
                scrollBehavior = scrollBehavior
            )
        },
        bottomBar = { },
        floatingActionButton = {
            // With a bottom bar only the horizontal navigation bar insets are applied
            val fabModifier = if (enabledState.current) {
                Modifier.windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal))
            } else {
                // Otherwise the button is padded on every side the navigation bar takes, bottom
                // included.
                Modifier.windowInsetsPadding(WindowInsets.navigationBars)
            }
            FloatingActionButton(
                onClick = { isChooseTransactionTypeShowing = true },
                modifier = fabModifier
            ) {
                Icon(imageVector = Icons.Filled.Add, contentDescription = null)
            }
        }
    ) { paddingValues ->
        if (isChooseTransactionTypeShowing) {
            // The chooser is composed inside the content lambda; its dismiss callback clears the
            // flag, which removes it on the next recomposition.
            ChooseMfTransactionType(portfolioId) {
                isChooseTransactionTypeShowing = false
            }
        }

        if (alwaysTrueState.current) {
            // paddingValues is applied before verticalScroll so content starts below the top bar,
            // while the inner 8dp padding belongs to the scrolled content.
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState())
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Shows whatever loadOverview last stored in overviewState.
                OverviewStatus(state.overviewState)
                MfAssetAllocation(
                    selected = state.allocationBy,
                    data = state.allocationState
                ) {
                    // The allocation effect in rememberMfOverviewState is keyed on
                    // state.allocationBy, so a change made here reruns the allocation load and
                    // refills data.
                    state.updateAssetAllocation(context, it)
                }
                // 72dp of space at the end, plus the bottom system bar inset when there is no bottom bar
                val bottomSpace = if (!enabledState.current) {
                    val density = LocalDensity.current
                    // For example a 48px bottom inset at density 2 gives 24dp, plus 72dp, for 96dp
                    // of space.
                    with(density) { WindowInsets.systemBars.getBottom(this).toDp() } + 72.dp
                } else {
                    72.dp
                }
                Space(bottomSpace)
            }
        }
    }
}


@Composable
private fun MfAssetAllocation(
    selected: MfOverviewState.AssetAllocationBy,
    data: AssetAllocation,
    onSelect: (MfOverviewState.AssetAllocationBy) -> Unit
) {
    // The whole card, header and menu included, is skipped while the list is empty, so the menu
    // cannot be reached until allocation data exists.
    if (data.list.isEmpty())
        return

    // Order here is the order of the dropdown entries; each label is paired with the value it
    // selects.
    val items = listOf(
        "Value by Category" to MfOverviewState.AssetAllocationBy.ValueByCategory,
        "Value by Subcategory" to MfOverviewState.AssetAllocationBy.ValueBySubcategory,
        "Investment by Category" to MfOverviewState.AssetAllocationBy.InvestmentByCategory,
        "Investment by Subcategory" to MfOverviewState.AssetAllocationBy.InvestmentBySubcategory
    )

    // Saveable, so an open menu stays open across configuration changes.
    var showMenu by rememberSaveable { mutableStateOf(false) }
    MpCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, top = 8.dp, end = 0.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // first throws NoSuchElementException when selected matches none of these pairs, so
            // every value that can reach this card needs an entry in items.
            Text(
                text = items.first { it.second == selected }.first,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // The Box anchors the DropdownMenu to the icon button's position.
            Box {
                IconButton(onClick = {
                    showMenu = true
                }) {
                    Icon(imageVector = Icons.Filled.ArrowDropDown, contentDescription = null)
                }
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    // Each entry reports its value and then closes the menu; onSelect is called
                    // even when the entry equals the current selection.
                    items.forEach { (text, selection) ->
                        DropdownMenuItem(
                            text = { Text(text = text) },
                            onClick = {
                                onSelect(selection)
                                showMenu = false
                            }
                        )
                    }
                }
            }
        }
        // The table sits under the header row inside the same card.
        AssetAllocationTable(data, modifier = Modifier.padding(bottom = 8.dp))
    }
}

@Composable
private fun rememberMfOverviewState(portfolioId: Long): MfOverviewState {
    val context = LocalContext.current
    // The state survives configuration changes through MfOverviewState.saver; the initializer runs
    // only when nothing was saved.
    val state = rememberSaveable(saver = MfOverviewState.saver) { MfOverviewState(context) }
    // Reloads whenever the portfolio changes or RevisionCounter.getRevision() is bumped; a key change
    // cancels the running load before starting a new one.
    LaunchedEffect(portfolioId, RevisionCounter.getRevision()) {
        state.loadOverview(context, portfolioId)
    }
    LaunchedEffect(portfolioId, state.allocationBy, RevisionCounter.getRevision()) {
        // Because allocationBy is one of the keys, the value read here is the one the effect was
        // started for.
        state.loadAssetAllocation(context, portfolioId, state.allocationBy)
    }
    return state
}

// Falls back to ValueByCategory when the stored value is missing or unknown
fun getAssetAllocationBy(preferences: SharedPreferences): MfOverviewState.AssetAllocationBy =
    try {
        // valueOf needs an exact, case-sensitive constant name; a null from getString becomes the
        // empty default, which valueOf rejects and the catch below turns into ValueByCategory.
        MfOverviewState.AssetAllocationBy.valueOf(preferences.getString("pref_mf_asset_allocation_by", "") ?: "")
    } catch (e: IllegalArgumentException) {
        MfOverviewState.AssetAllocationBy.ValueByCategory
    }

/**
 * Stores the choice so that getAssetAllocationBy can return it later.
 */
fun saveAssetAllocationBy(preferences: SharedPreferences, allocationBy: MfOverviewState.AssetAllocationBy) {
    val editor = preferences.edit()
    // The enum name is stored, the same form valueOf parses, so renaming a constant makes older
    // stored values fall back to ValueByCategory.
    editor.putString("pref_mf_asset_allocation_by", allocationBy.name)
    // apply updates the in-memory preferences at once and writes to disk in the background,
    // without reporting failure.
    editor.apply()
}
