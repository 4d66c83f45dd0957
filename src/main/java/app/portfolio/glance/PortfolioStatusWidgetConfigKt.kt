/*
 * Shows a configuration screen for a portfolio widget that lists portfolio profiles and, when one
 * is tapped, saves a ProfileActionRequest for the widget id and mode, refreshes the matching
 * widget kind, then reports success. A remembered PortfolioStatusWidgetConfigState holds the
 * profile list: a LaunchedEffect loads it, and ListItem rows render it. Each row's click runs the
 * save, refresh and callback steps in order inside the composition's coroutine scope.
 */
package app.portfolio.glance

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.updateAll
import app.portfolio.RevisionCounter
import app.finance.ProfileActionRequest
import app.finance.getRepository
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PortfolioStatusWidgetConfig(appWidgetId: Int, mode: Int, onResultOk: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one state object across recompositions, so a reload replaces its list rather
    // than starting from a fresh empty state.
    val state = remember { PortfolioStatusWidgetConfigState() }
    // The effect is cancelled and restarted, loading profiles again, whenever
    // RevisionCounter.getRevision() returns a different value at recomposition.
    LaunchedEffect(RevisionCounter.getRevision()) {
        state.loadProfiles(context)
    }
    Column(modifier = Modifier.background(color = MaterialTheme.colorScheme.surface)) {
        TopAppBar(title = { Text(text = "Portfolio") })
        LazyColumn(modifier = Modifier.padding(bottom = 8.dp)) {
            val profiles = state.profiles
            // Profile uuids are the item keys, so they must be unique within the list because
            // LazyColumn throws on duplicate keys.
            items(profiles, key = { it.uuid }) { profile ->
                val onClick: () -> Unit = remember(scope, context, appWidgetId, mode, profile, onResultOk) {
                    {
                        // The coroutine is tied to this composition's scope, so leaving the screen
                        // cancels a save or refresh still in progress.
                        scope.launch {
                            getRepository(context).save(ProfileActionRequest(appWidgetId, mode, profile.uuid))
                            // Refresh the widget kind that matches the configured mode
                            when (mode) {
                                2 -> PortfolioStatusWidget().updateAll(context)
                                3 -> StockPortfolioStatusWidget().updateAll(context)
                            }
                            // This runs only after the save and any refresh finish. A mode other
                            // than 2 or 3 refreshes no widget, but the result is still reported.
                            onResultOk()
                        }
                    }
                }
                ListItem(profile, onClick)
            }
        }
    }
}

@Composable
private fun ListItem(profile: PortfolioStatusWidgetConfigState.Profile, onClick: () -> Unit) {
    // clickable is applied before padding, so the whole row including its padding responds to
    // taps. heightIn keeps the row at least 48 dp tall.
    Row(
        modifier = Modifier.heightIn(min = 48.dp).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = profile.name,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
