/*
 * Shows a modal bottom sheet that lists group headers and transaction rows for one id and lets the
 * user delete editable transactions after confirming. rememberTransactionsInPpfState builds a
 * state object keyed on the id and reloads its list whenever the id or the global revision
 * changes. The sheet draws state.items. Tapping a row's delete icon stores that row's id in a
 * saveable long, and any value other than -1L shows the confirmation dialog. Confirming launches
 * deleteTransaction in a coroutine, and confirming or cancelling both reset the selection to -1L.
 */
package app.ppf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.common.Space as Gap
import app.format.formatShortDate as formatDate
import app.format.formatInt
import app.format.numberFormat as getNumberFormat
import app.portfolio.RevisionCounter
import app.theme.MaterialThemeExt
import kotlinx.coroutines.launch

/**
 * Because remember is keyed on id, a new state object is created when the id changes.
 * LaunchedEffect cancels its running coroutine and starts a new one whenever either of its keys
 * changes, so a load for an old id or revision does not keep running.
 */
@Composable
private fun rememberTransactionsInPpfState(id: Long): TransactionsInPpfState {
    val context = LocalContext.current
    val state = remember(id) { TransactionsInPpfState() }

    // Reload whenever the id or the global revision changes
    LaunchedEffect(id, RevisionCounter.getRevision()) {
        // The load runs inside the effect's coroutine after composition, not during composition
        // itself.
        state.loadList(context, id)
    }

    return state
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransactionsInPpfBottomSheet(
    id: Long,
    sheetState: SheetState,
    onDismissRequest: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = rememberTransactionsInPpfState(id)

    // State to track the selected transaction id for confirmation dialog
    val amountState = rememberSaveable(id) { mutableLongStateOf(-1L) } // -1L indicates no selection

    // Show confirmation dialog when amountState has a valid transaction id
    if (amountState.longValue != -1L) {
        // The callback receives either the stored row id (Delete) or -1L (Cancel or outside
        // dismissal). Both paths reset the selection, which removes the dialog on the next
        // recomposition.
        DeleteConfirmationDialog(amountState.longValue) { amount ->
            if (amount != -1L) {
                // Deletion confirmed
                scope.launch {
                    // The scope comes from rememberCoroutineScope, so a deletion still running
                    // when this composable leaves composition is cancelled.
                    state.deleteTransaction(context, id, amount)
                }
            }
            // Reset the selection
            amountState.longValue = -1L
        }
    }

    // The rectangle shape, missing drag handle and zero content insets make the sheet edge to
    // edge. The trailing spacer in the list handles the bottom inset instead.
    ModalBottomSheet(
        onDismissRequest = { onDismissRequest() },
        sheetState = sheetState,
        shape = RectangleShape,
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0.dp) }
    ) {
        TopAppBar(
            title = { Text("Transactions") },
            navigationIcon = {
                IconButton(onClick = {
                    scope.launch { sheetState.hide() }.invokeOnCompletion {
                        if (!sheetState.isVisible) {
                            onDismissRequest()
                        }
                    }
                }) {
                    Icon(Icons.Filled.Close, contentDescription = "Close")
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = BottomSheetDefaults.ContainerColor)
        )
        // weight(1f) lets the list take the height left below the app bar inside the sheet's
        // column.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Keying by item id keeps row identity stable across reloads, and LazyColumn rejects
            // duplicate keys, so ids must be unique across headers and transactions alike. Items
            // of any other type render nothing.
            items(
                state.items,
                key = { it.id },
                contentType = { it.type }
            ) { item ->
                when (item) {
                    is TransactionsInPpfState.GroupItem -> GroupItem(item)
                    is TransactionsInPpfState.TransactionItem -> {
                        TransactionItem(item) { amount ->
                            amountState.longValue = amount
                        }
                    }
                    else -> {}
                }
            }
            item {
                // With the sheet's insets set to zero, this spacer lets the last row scroll clear
                // of the navigation bar.
                Spacer(modifier = Modifier.navigationBarsPadding())
            }
        }
    }
}

@Composable
private fun DeleteConfirmationDialog(amount: Long, onConfirm: (Long) -> Unit) {
    // Tapping outside the dialog and pressing Cancel both report -1L, so the caller handles them
    // the same way.
    AlertDialog(
        onDismissRequest = { onConfirm(-1L) }, // Pass -1L to indicate cancellation
        confirmButton = {
            TextButton(onClick = { onConfirm(amount) }) {
                Text("Delete")
            }
        },
        dismissButton = {
            TextButton(onClick = { onConfirm(-1L) }) { // Pass -1L to indicate cancellation
                Text("Cancel")
            }
        },
        text = { Text("Delete transaction?") }
    )
}

@Composable
private fun GroupItem(item: TransactionsInPpfState.GroupItem) {
    // The header is one line and is cut off with an ellipsis when too long.
    Row(modifier = Modifier.padding(16.dp)) {
        Text(
            item.title,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialThemeExt.typography.bodyMedium
        )
    }
}

/**
 * onAmount is called with the row's id, which the sheet stores as the pending deletion.
 */
@Composable
private fun TransactionItem(
    item: TransactionsInPpfState.TransactionItem,
    onAmount: (Long) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Row(
            modifier = Modifier
                .padding(16.dp)
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(formatDate(item.date), maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            // Only the title has weight(1f), so on narrow rows the title shrinks and is ellipsized
            // while the date and amount keep their full width.
            Text(
                item.title,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                item.amount.formatInt(getNumberFormat(fractionDigits = 0)),
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Read-only rows get a 48dp gap in place of the 48dp icon button, so their date, title and
        // amount columns line up with editable rows.
        if (item.readOnly) {
            Gap(48.dp)
        } else {
            IconButton(onClick = { onAmount(item.id) }) {
                Icon(Icons.Filled.Delete, contentDescription = null)
            }
        }
    }
}
