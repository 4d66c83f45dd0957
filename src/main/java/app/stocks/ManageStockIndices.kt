/*
 * Shows a modal bottom sheet that lists stock indices, each row with a checkbox showing whether
 * that index is pinned. The sheet keeps one ManageStockIndicesState across recompositions, loads
 * the list into it on first composition and again when RevisionCounter reports a new revision, and
 * builds one row per entry in its indices. A tap on a row reports the id and current pinned flag,
 * and the sheet launches a coroutine that asks the state to store the opposite flag.
 */
package app.stocks

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import app.portfolio.RevisionCounter

/**
 * The whole row, at least 48dp tall, is the tap target; it passes the pinned value it was drawn
 * with, and the caller decides the new value.
 */
@Composable
private fun ListItem(
    item: ManageStockIndicesState.IndexItem,
    onToggle: (id: Long, currentlyPinned: Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clickable { onToggle(item.id, item.pinned) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the name all leftover width, which pushes the checkbox to the end of the
        // row.
        Text(
            text = item.name,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(modifier = Modifier.width(16.dp))
        // Toggling is handled by the row's click, so the checkbox itself has no callback
        Checkbox(
            checked = item.pinned,
            onCheckedChange = null
        )
    }
}

/**
 * Bottom sheet listing the stock indices, each of which can be pinned or unpinned.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManageStockIndicesBottomSheet(
    sheetState: SheetState,
    onDismissRequest: () -> Unit
) {
    val context = LocalContext.current
    val state = remember { ManageStockIndicesState() }
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the revision, so a changed revision cancels any running load and starts a new one.
    LaunchedEffect(RevisionCounter.getRevision()) {
        state.loadStockIndicesList(context)
    }
    // Sheet insets are set to zero below, so this bottom navigation-bar padding is added as a
    // trailing spacer, letting the last row scroll clear of the bar.
    val bottomPadding = WindowInsets.navigationBars.only(WindowInsetsSides.Bottom).asPaddingValues()
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        contentWindowInsets = { WindowInsets(0.dp) }
    ) {
        LazyColumn {
            val indices = state.indices
            // Rows are keyed by id, so ids must be unique, since LazyColumn rejects duplicate
            // keys.
            items(
                count = indices.size,
                key = { index -> indices[index].id },
                contentType = { null }
            ) { index ->
                ListItem(indices[index]) { id, currentlyPinned ->
                    coroutineScope.launch {
                        // Negates the tapped value, so a pinned row (true) requests false; the
                        // coroutine is cancelled if the sheet leaves composition.
                        state.setIndexPinned(context, id, !currentlyPinned)
                    }
                }
            }
            item {
                Spacer(Modifier.padding(bottomPadding))
            }
        }
    }
}
