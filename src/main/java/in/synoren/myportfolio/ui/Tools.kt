/*
 * Adds a tools destination to a navigation graph: a scaffold with a pinned top bar, a bottom bar
 * marked on Destination.Tools, and a scrolling column of clickable card rows. The screen never
 * acts on clicks itself; each row and the settings icon call a lambda supplied by toolsScreen. Two
 * rows go through onNavigate, the calculator row sends a ProfilesAction through onEvent, and the
 * settings icon starts MainPreferencesActivity. When the layout is wide, the route leaves itself
 * through onNavigateUp.
 */
package `in`.synoren.myportfolio.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.ui.common.AppNavigationBar
import app.ui.common.MpCard
import `in`.synoren.myportfolio.ui.preferences.MainPreferencesActivity
import app.resources.Strings
import app.theme.LocalWideScreen

/**
 * The clickable modifier sits outside the 8dp padding, so taps on the padded inset of the card
 * also fire onClick.
 */
@Composable
private fun ToolsRow(title: String, onClick: () -> Unit) {
    MpCard(
        modifier =
            Modifier.clickable(
                onClick = onClick,
            ).padding(8.dp),
        content = {
            Text(
                title,
                modifier = Modifier.fillMaxWidth(),
                style =
                    MaterialTheme.typography.titleMedium,
            )
        },
    )
}

/**
 * Takes callbacks instead of a Context or navigation controller, so what each row does is decided
 * by the caller in toolsScreen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ToolsScreen(onOpenCalculator: () -> Unit, onOpenPreferences: () -> Unit, onNavigate: (Destination) -> Unit) {
    // The same behavior object goes to both the Scaffold's nestedScroll and the TopAppBar. Without
    // the nestedScroll link, the bar never receives the column's scroll events.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    // The Scaffold's paddingValues are applied before the scroll, so the column stays between the
    // two bars. The second 8dp padding lies inside the scrollable area.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(Strings.toolsTitle),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                actions = {
                    IconButton(onClick = onOpenPreferences) {
                        Icon(Icons.Filled.Settings, contentDescription = "Preferences")
                    }
                },
                scrollBehavior =      scrollBehavior,
            )
        },
        bottomBar = {
            AppNavigationBar(Destination.Tools, onNavigate)
        },
        content = { paddingValues ->
            Column(
                modifier =
                    Modifier.padding(paddingValues)
                        .verticalScroll(rememberScrollState())
                        .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = {
                    ToolsRow(stringResource(Strings.linkTool1), onClick = { onNavigate(Destination.ExploreMutualFunds) })
                    ToolsRow(stringResource(Strings.linkTool4), onClick = { onNavigate(Destination.StockIndices) })
                    ToolsRow(stringResource(Strings.linkTool13), onClick = onOpenCalculator)
                },
            )
        },
    )
}

/**
 * onNavigateUp is called only from the wide-screen effect below, and onEvent only for the
 * calculator row.
 */
fun NavGraphBuilder.toolsScreen(
    onNavigate: (Destination) -> Unit,
    onNavigateUp: () -> Unit,
    onEvent: (ProfilesAction) -> Unit,
) {
    composable(
        route = Destination.Tools.route,
        content = {
            val isWideScreen = LocalWideScreen.current
            LaunchedEffect(isWideScreen) {
                // The effect is keyed on isWideScreen, so it runs again whenever the flag changes.
                // Moving to a wide layout at any time pops this route, while a narrow layout
                // leaves it in place.
                if (isWideScreen) {
                    onNavigateUp()
                }
            }
            val context = LocalContext.current
            ToolsScreen(
                onOpenCalculator = {
                    onEvent(ProfilesAction.OpenFinancialCalculator)
                },
                onOpenPreferences = {
                    context.startActivity(Intent(context, MainPreferencesActivity::class.java))
                },
                onNavigate = onNavigate,
            )
        },
    )
}
