/*
 * Registers the overview destination and draws it. A saveable state holder loads the profile's
 * status and its allocation table. These reload when the profile id, the data revision or the
 * chosen display options change. The top bar's overflow menu offers two exclusive amount modes and
 * one grouping toggle; each choice closes the menu and goes through the state holder's update
 * methods. The top-level functions read and write those two choices in SharedPreferences by enum
 * name.
 */
package `in`.synoren.myportfolio.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.portfolio.RevisionCounter
import app.ui.common.AssetAllocationTable
import app.ui.common.MpCard
import app.ui.common.OverviewStatus
import app.ui.common.logScreenView
import app.ui.composables.InvestmentsOverviewSingletons
import `in`.synoren.myportfolio.ui.InvestmentsOverviewState.AmountMode
import `in`.synoren.myportfolio.ui.InvestmentsOverviewState.GroupMode

/** The overview of one profile, or of all profiles with id -1: its status and its allocation by asset type. */
fun NavGraphBuilder.investmentsOverviewScreen(onNavigateUp: () -> Unit) {
    composable(
        route = Destination.InvestmentsOverview().route,
        arguments = Destination.InvestmentsOverview().arguments,
    ) { backStackEntry ->
        logScreenView("investments_overview")
        // A missing argument bundle or id falls back to -1, the all-profiles overview.
        InvestmentsOverviewScreen(backStackEntry.arguments?.getLong("id") ?: -1L, onNavigateUp)
    }
}

/**
 * Owns the screen state and the menu's open flag. The two LaunchedEffects split the loading, so
 * changing a display option reloads only the allocation, not the status.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InvestmentsOverviewScreen(id: Long, onNavigateUp: () -> Unit) {
    val context = LocalContext.current
    // The Saver keeps the state across configuration changes and process recreation. The
    // initializer, which needs the context, runs only when nothing was saved.
    val state = rememberSaveable(saver = InvestmentsOverviewState.Saver) { InvestmentsOverviewState(context) }
    // Restarts on a new profile id or a new revision value, cancelling a load that is still
    // running.
    LaunchedEffect(id, RevisionCounter.getRevision()) {
        state.loadOverview(context, id)
    }
    // Also keyed on both display modes, so picking a menu option reloads the table with the new
    // mode. Any load still running for the old mode is cancelled first.
    LaunchedEffect(id, state.amountToShow, state.options, RevisionCounter.getRevision()) {
        state.loadAssetAllocation(context, id, state.amountToShow, state.options)
    }
    // Held with plain remember, so the menu is closed again after a configuration change, unlike
    // the saved modes.
    var showMenu by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = InvestmentsOverviewSingletons.lambda1,
                navigationIcon = { IconButton(onClick = onNavigateUp, content = InvestmentsOverviewSingletons.lambda2) },
                actions = {
                    Box {
                        IconButton(onClick = { showMenu = true }, content = InvestmentsOverviewSingletons.lambda4)
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            // The two amount modes behave as radio items: only the one equal to
                            // state.amountToShow shows the check.
                            OptionItem(InvestmentsOverviewSingletons.lambda5, state.amountToShow == AmountMode.Investment) {
                                showMenu = false
                                state.updateAmountToShow(context, AmountMode.Investment)
                            }
                            OptionItem(InvestmentsOverviewSingletons.lambda6, state.amountToShow == AmountMode.Value) {
                                showMenu = false
                                state.updateAmountToShow(context, AmountMode.Value)
                            }
                            // The grouping entry is a toggle. Tapping it while bifurcated returns
                            // to Basic; otherwise it switches to BifurcateMutualFunds.
                            val bifurcated = state.options == GroupMode.BifurcateMutualFunds
                            OptionItem(InvestmentsOverviewSingletons.lambda7, bifurcated) {
                                showMenu = false
                                state.updateOptions(context, if (bifurcated) GroupMode.Basic else GroupMode.BifurcateMutualFunds)
                            }
                        }
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(8.dp)
        ) {
            // Status comes first, then the allocation table in a card. The whole column scrolls as
            // one, so a long table is reached by scrolling the page.
            OverviewStatus(state.overview)
            MpCard {
                AssetAllocationTable(state.allocation, modifier = Modifier.padding(vertical = 8.dp))
            }
        }
    }
}

/**
 * The leading icon slot shows a check only for the selected item; unselected items pass
 * InvestmentsOverviewSingletons.lambda3 in that slot.
 */
@Composable
private fun OptionItem(text: @Composable () -> Unit, selected: Boolean, onClick: () -> Unit) {
    DropdownMenuItem(
        text = text,
        onClick = onClick,
        leadingIcon = if (selected) {
            { Icon(Icons.Default.Check, contentDescription = null) }
        } else InvestmentsOverviewSingletons.lambda3
    )
}

// Stored by enum name; a missing or unknown value falls back to the first mode.
fun loadAllocationType(preferences: SharedPreferences): AmountMode =
    AmountMode.entries.firstOrNull { it.name == preferences.getString("pref_investments_overview_amount", null) }
        ?: AmountMode.Investment

/**
 * Same rule as loadAllocationType, applied to the grouping key, with Basic as the fallback. The
 * preference is read again for each enum entry checked.
 */
fun loadOptions(preferences: SharedPreferences): GroupMode =
    GroupMode.entries.firstOrNull { it.name == preferences.getString("pref_investments_overview_group", null) }
        ?: GroupMode.Basic

/**
 * apply() writes asynchronously and reports no failure. Because the value is stored by enum name,
 * renaming a constant makes an old stored value fall back to the default on load.
 */
fun saveAllocationType(preferences: SharedPreferences, amountToShow: AmountMode) =
    preferences.edit().putString("pref_investments_overview_amount", amountToShow.name).apply()

/**
 * Same storage scheme as saveAllocationType, under the group key that loadOptions reads.
 */
fun saveOptions(preferences: SharedPreferences, options: GroupMode) =
    preferences.edit().putString("pref_investments_overview_group", options.name).apply()
