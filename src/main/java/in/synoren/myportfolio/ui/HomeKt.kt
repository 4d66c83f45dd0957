/*
 * Runs a list sync when the home route opens, then sends the user on to Profiles and optionally to
 * one investments page. addHomeGraph registers the route and deep link, reads the optional page
 * argument and builds the navigation callback that HomeScreen calls. HomeScreen keeps its
 * SyncState in memory and a saveable retry counter. An effect keyed on that counter runs the sync,
 * and the Retry button bumps the counter to run it again.
 */
package `in`.synoren.myportfolio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.navDeepLink

import app.license.BackgroundTasks
import app.lists.ListSync
import app.resources.Strings

@Composable
private fun HomeScreen(onClick: () -> Unit) {
    var syncState by remember { mutableStateOf(SyncState.Idle) }
    // Saveable so the counter survives recreation, while syncState is plain remember and restarts
    // at Idle, so the effect runs again after recreation.
    var retryTick by rememberSaveable { mutableIntStateOf(0) }
    val context = LocalContext.current
    // Re-runs the sync each time the retry counter changes
    LaunchedEffect(retryTick) {
        // Skips starting another sync while the state still reads Syncing.
        if (syncState == SyncState.Syncing) return@LaunchedEffect
        syncState = SyncState.Syncing
        val ok = BackgroundTasks.syncLists(context)
        // A failed sync shows Error only while ListSync still reports pending work, so ok=false
        // with needsSync()=false still counts as Synced and navigates on.
        syncState = when {
            ok -> SyncState.Synced
            ListSync(context).needsSync() -> SyncState.Error
            else -> SyncState.Synced
        }
    }
    Scaffold { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (syncState) {
                // Draws nothing; this is seen only before the effect first sets Syncing.
                SyncState.Idle -> Unit
                SyncState.Syncing -> {
                    Text(stringResource(Strings.syncing))
                    CircularProgressIndicator()
                }
                SyncState.Error -> {
                    Text(stringResource(Strings.syncFailed))
                    Button(onClick = { retryTick++ }) {
                        Text(stringResource(Strings.retry))
                    }
                }
                // Navigates once the sync is done, as an effect rather than during composition.
                SyncState.Synced -> LaunchedEffect(Unit) { onClick() }
            }
        }
    }
}

/**
 * An optional investments_page argument names the AssetType to open after Profiles; an unknown
 * name is ignored.
 */
fun NavGraphBuilder.addHomeGraph(onNavigate: (Destination) -> Unit) {
    composable(
        route = Destination.Home().route,
        arguments = Destination.Home().arguments,
        deepLinks = listOf(navDeepLink { uriPattern = Destination.Home().toUrl() }),
    ) { backstackEntry ->
        val page = backstackEntry.arguments?.getString(
            "investments_page",
        )?.let { name -> AssetType.values().firstOrNull { it.name == name } }
        // Keyed on onNavigate and page so the callback is rebuilt only when either changes.
        val onClick = remember(onNavigate, page) {
            {
                onNavigate(Destination.Profiles)
                // Profiles is pushed first, so the chosen investments page sits above it on the
                // back stack.
                if (page != null) onNavigate(Destination.Investments(page))
            }
        }
        HomeScreen(onClick)
    }
}
