/*
 * Registers a navigation destination for the stock indices list and draws it from a
 * StockIndicesState. On entering composition the screen syncs once and then loads the list. It
 * also reloads when the revision from RevisionCounter changes, and when the manage sheet closes.
 * The refresh action repeats the sync and the load in that order. Each row is a card showing name,
 * value, a change coloured by its sign, and the sync time.
 */
package app.stocks

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.portfolio.RevisionCounter
import app.resources.Strings
import app.theme.MaterialThemeExt
import app.ui.common.MpCard
import `in`.synoren.myportfolio.ui.Destination
import kotlinx.coroutines.launch

/**
 * Registers the stock indices screen (Tools → Stock indices).
 */
fun NavGraphBuilder.stockIndicesScreen(onNavigateUp: () -> Unit) {
    // The route comes from Destination, and nothing is read from the back stack entry's arguments.
    composable(Destination.StockIndices.route) {
        StockIndices(onNavigateUp)
    }
}

/**
 * The pinned indices with their value, change and the time or date of the value; the refresh
 * button fetches new values and the edit button pins and unpins indices.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockIndices(onNavigateUp: () -> Unit) {
    val context = LocalContext.current
    // remember keeps the state only while this composable stays in composition. Unlike showManage
    // it is not saved, so after recreation a new state is built and the effects below load it
    // again.
    val state = remember { StockIndicesState() }
    val scope = rememberCoroutineScope()
    var showManage by rememberSaveable { mutableStateOf(false) }
    // Keyed on the revision read during composition, so a recomposition with a new revision
    // restarts this effect and reloads. On the first composition it runs alongside the effect
    // below, so a load may finish before the sync does.
    LaunchedEffect(RevisionCounter.getRevision()) {
        state.loadList(context)
    }
    // Runs once per entry into composition, because its key never changes. Sync comes first so
    // that the load after it shows the fetched values.
    LaunchedEffect(Unit) {
        state.sync(context)
        state.loadList(context)
    }
    // The trailing callback clears showManage, which removes the sheet from composition. It
    // reloads in the screen's coroutine scope, which lives as long as this composable rather than
    // the sheet.
    if (showManage) {
        ManageStockIndicesBottomSheet(rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
            showManage = false
            scope.launch { state.loadList(context) }
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Strings.stockIndicesTitle)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateUp) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(Strings.navigateUp))
                    }
                },
                actions = {
                    IconButton(onClick = { scope.launch { state.sync(context); state.loadList(context) } }) {
                        Icon(Icons.Filled.Refresh, contentDescription = stringResource(Strings.refresh))
                    }
                    IconButton(onClick = { showManage = true }) {
                        Icon(Icons.Filled.Edit, contentDescription = stringResource(Strings.stockIndicesLabel))
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Rows are keyed by index id, so ids must be unique in the list; LazyColumn throws on
            // duplicate keys.
            items(state.indices, key = { it.id }) { item ->
                IndexRow(item)
            }
        }
    }
}

@Composable
private fun IndexRow(item: StockIndicesState.ListItem) {
    // Only the sign of changeDirection matters. Above zero uses the theme's positive colour and
    // below zero its negative colour. Zero gives Color.Unspecified, so the text keeps its
    // inherited colour.
    val color = when {
        item.changeDirection > 0 -> MaterialThemeExt.colorScheme.positive
        item.changeDirection < 0 -> MaterialThemeExt.colorScheme.negative
        else -> Color.Unspecified
    }
    MpCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        Column(modifier = Modifier.padding(8.dp)) {
            Text(item.name, style = MaterialTheme.typography.titleMedium)
            Row(modifier = Modifier.fillMaxWidth()) {
                // weight(1f) gives the value all width left after the change text, which pushes
                // the change to the right edge.
                Text(item.value, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
                Text(item.valueChange, color = color, style = MaterialTheme.typography.bodyMedium)
            }
            Text(item.syncOn, style = MaterialTheme.typography.bodySmall)
        }
    }
}
