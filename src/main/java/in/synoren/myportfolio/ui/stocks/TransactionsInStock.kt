/*
 * Shows one stock's transactions for a date range as a scrollable list. A four-way filter bar sits
 * on top, followed by group headers and one card per purchase, sale, bonus or dividend row taken
 * from TransactionsInStockState. rememberTransactionsInStockState owns that state and reloads its
 * list whenever the range, the chosen filter or RevisionCounter's revision changes, so the list
 * itself only reads state.transactions. Each card's menu either starts an editing activity through
 * openEditor or stores the row id in pendingId. The confirmation dialog then passes that id to
 * TransactionsInStockModel.deleteTransaction, with -1 meaning nothing is pending.
 */
package `in`.synoren.myportfolio.ui.stocks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.common.LabelValuePair
import app.ui.common.LabelValueVerticalPair
import app.ui.common.MpCard
import `in`.synoren.myportfolio.ui.alwaysTrueState
import app.portfolio.RevisionCounter
import `in`.synoren.myportfolio.R
import android.content.Context
import app.ui.common.TypedValue
import app.format.formatCappedOrDash
import app.format.formatFiniteOrDash
import app.format.formatShortDate
import app.format.isWhole
import app.format.numberFormat
import app.format.percentFormat
import app.stocks.TransactionsInStockModel

/**
 * A three-dot button opens a two-entry menu, Edit and Delete, and hands each choice to the caller;
 * the only state it holds is its own open flag.
 */
@Composable
private fun ListItemOptionsMenu(editClick: () -> Unit, deleteClick: () -> Unit) {
    // Kept with remember rather than rememberSaveable, so an open menu closes when the activity is
    // recreated, unlike the delete dialog whose pending id is saved.
    var menuExpanded by remember { mutableStateOf(false) }
    // The Box wraps just the button, so DropdownMenu is placed relative to the icon rather than to
    // the whole card.
    Box {
        IconButton(
            onClick = { menuExpanded = true },
            modifier = Modifier.size(24.dp),
        ) {
            Icon(
                Icons.Default.MoreVert,
                contentDescription = null,
            )
        }
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
        ) {
            // Closes the menu before calling back, so it isn't left open behind the editor
            // activity that the callback starts.
            DropdownMenuItem(
                text = { Text(stringResource(id = R.string.edit)) },
                onClick = {
                    menuExpanded = false
                    editClick()
                },
            )
            // Same order here: the menu closes first, then the caller sets the pending id that
            // brings up the confirmation dialog.
            DropdownMenuItem(
                text = { Text(stringResource(id = R.string.delete)) },
                onClick = {
                    menuExpanded = false
                    deleteClick()
                },
            )
        }
    }
}

/**
 * Writes the chosen filter straight into state.filter. The filter is a key of the LaunchedEffect
 * in rememberTransactionsInStockState, so a new choice reloads the list there; nothing is filtered
 * in this composable.
 */
@Composable
private fun OptionsBar(state: TransactionsInStockState) {
    Row {
        // weight(1f) lets the segmented group stretch across the whole Row.
        SingleChoiceSegmentedButtonRow(modifier = Modifier.weight(1f)) {
            // Each button's index together with the shared count of 4 gives its item shape,
            // rounding only the outer ends of the group. Adding or removing a filter means
            // updating every index and count below.
            SegmentedButton(
                selected = state.filter == TransactionsInStockState.TransactionFilter.All,
                onClick = { state.filter = (TransactionsInStockState.TransactionFilter.All) },
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 4),
                icon = {},
                label = {
                    Text(
                        text = stringResource(id = R.string.filter_all),
                    )
                },
            )
            SegmentedButton(
                selected = state.filter == TransactionsInStockState.TransactionFilter.Purchase,
                onClick = { state.filter = (TransactionsInStockState.TransactionFilter.Purchase) },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 4),
                icon = {},
                label = {
                    Text(
                        text = stringResource(id = R.string.filter_purchase),
                    )
                },
            )
            SegmentedButton(
                selected = state.filter == TransactionsInStockState.TransactionFilter.Sale,
                onClick = { state.filter = (TransactionsInStockState.TransactionFilter.Sale) },
                shape = SegmentedButtonDefaults.itemShape(index = 2, count = 4),
                icon = {},
                label = {
                    Text(
                        text = stringResource(id = R.string.filter_sale),
                    )
                },
            )
            SegmentedButton(
                selected = state.filter == TransactionsInStockState.TransactionFilter.Dividend,
                onClick = { state.filter = (TransactionsInStockState.TransactionFilter.Dividend) },
                shape = SegmentedButtonDefaults.itemShape(index = 3, count = 4),
                icon = {},
                label = {
                    Text(
                        text = stringResource(id = R.string.filter_dividend),
                    )
                },
            )
        }
    }
}

/**
 * Card for one purchase row: a header with date, title and options menu, then two columns of
 * label–value pairs. The third pair in each column appears only when showBonus is true.
 */
@Composable
private fun PurchaseItem(
    item: TransactionsInStockState.PurchaseItem,
    showBonus: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val unitFormat = numberFormat(fractionDigits = 0)
    val wholeFormat = numberFormat(fractionDigits = 0)
    val priceFormat = numberFormat(fractionDigits = 2)
    val amountFormat = numberFormat(fractionDigits = 4)
    val percentFormat = percentFormat()

    // isWhole picks the format. A price of 250.0 uses wholeFormat with zero fraction digits, while
    // 250.125 uses amountFormat with four.
    val price = item.price.formatFiniteOrDash(if (item.price.isWhole()) wholeFormat else amountFormat)
    val units = item.units.formatFiniteOrDash(percentFormat)
    // Only a value strictly above 1.0 is formatted. Values of 1.0, 0.5, zero, negatives and NaN
    // all fail the comparison and show the dash.
    val value = if (item.value > 1.0) item.value.formatFiniteOrDash(unitFormat) else "–"
    // Same rule as price: a deltaPercent of 3.0 takes wholeFormat, while 3.25 takes amountFormat.
    val delta = item.deltaPercent.formatFiniteOrDash(if (item.deltaPercent.isWhole()) wholeFormat else amountFormat)

    // MpCard gets the 8dp inner padding through contentModifier; spacing between cards comes from
    // the LazyColumn's spacedBy.
    MpCard(contentModifier = Modifier.padding(8.dp)) {
        // CenterVertically centers the menu button, while alignByBaseline on the two texts keeps
        // date and title on one baseline despite their different type styles.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = item.date.formatShortDate(),
                modifier = Modifier.alignByBaseline(),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The 16dp gap separates date and title; the title's weight(1f) then pushes the menu
            // to the far end of the row.
            Spacer(modifier = Modifier.size(16.dp))
            Text(
                text = stringResource(id = R.string.purchase),
                modifier = Modifier.alignByBaseline().weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            ListItemOptionsMenu(
                editClick = onEdit,
                deleteClick = onDelete,
            )
        }
        // Two equal-weight columns with a 16dp gap split the width in half, so pairs in the left
        // and right columns line up row by row.
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(label = R.string.quantity, value = item.balanceUnits.formatFiniteOrDash(unitFormat))
                LabelValuePair(label = R.string.price, value = price)
                // showBonus is TransactionsInStock's showPending flag passed through.
                if (showBonus) {
                    LabelValuePair(label = R.string.value, value = value)
                }
            }
            Spacer(modifier = Modifier.size(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(label = R.string.amount, value = item.amount.formatFiniteOrDash(priceFormat))
                LabelValuePair(label = R.string.percentage, value = units)
                if (showBonus) {
                    LabelValuePair(label = R.string.total, value = delta)
                }
            }
        }
    }
}

/**
 * Sale card with the same layout as PurchaseItem. The left column's third pair depends on
 * showNetGain, while the right column always shows three pairs, the last with an empty label.
 */
@Composable
private fun SaleItem(
    item: TransactionsInStockState.SaleItem,
    showNetGain: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val unitFormat = numberFormat(fractionDigits = 0)
    val wholeFormat = numberFormat(fractionDigits = 0)
    val priceFormat = numberFormat(fractionDigits = 2)
    val amountFormat = numberFormat(fractionDigits = 4)
    val percentFormat = percentFormat()

    // A netGain of 120.0 gets wholeFormat and 120.5 gets amountFormat; netGainPercent below
    // applies the same test to its own value.
    val netGain = item.netGain.formatFiniteOrDash(if (item.netGain.isWhole()) wholeFormat else amountFormat)
    val netGainPercent = item.netGainPercent.formatFiniteOrDash(
        if (item.netGainPercent.isWhole()) wholeFormat else amountFormat,
    )

    MpCard(contentModifier = Modifier.padding(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = item.date.formatShortDate(),
                modifier = Modifier.alignByBaseline(),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.size(16.dp))
            Text(
                text = stringResource(id = R.string.sale),
                modifier = Modifier.alignByBaseline().weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            ListItemOptionsMenu(
                editClick = onEdit,
                deleteClick = onDelete,
            )
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(label = R.string.quantity, value = item.units.formatFiniteOrDash(unitFormat))
                LabelValuePair(label = R.string.price, value = netGain)
                if (showNetGain) {
                    LabelValuePair(label = R.string.total, value = netGainPercent)
                }
            }
            Spacer(modifier = Modifier.size(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(label = R.string.amount, value = item.amount.formatFiniteOrDash(priceFormat))
                LabelValuePair(label = R.string.sale_value, value = item.price.formatFiniteOrDash(unitFormat))
                LabelValuePair(
                    label = "",
                    value = item.balanceUnits.formatCappedOrDash(percentFormat),
                )
            }
        }
    }
}

/**
 * Bonus card. The left column's second pair depends on showAmount, and the right column shows its
 * only pair just when deltaPercent is nonzero.
 */
@Composable
private fun BonusItem(
    item: TransactionsInStockState.BonusItem,
    showAmount: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Here priceFormat has zero fraction digits, unlike priceFormat in the other cards, and serves
    // as the whole-number format for both units and price.
    val priceFormat = numberFormat(fractionDigits = 0)
    val amountFormat = numberFormat(fractionDigits = 4)
    val percentFormat = percentFormat()

    // Units of 10.0 use priceFormat with no fraction digits, while 10.5 uses amountFormat with
    // four.
    val units = item.units.formatFiniteOrDash(if (item.units.isWhole()) priceFormat else amountFormat)
    val price = item.price.formatFiniteOrDash(if (item.price.isWhole()) priceFormat else amountFormat)
    // Unlike the other bonus values, delta always uses percentFormat, whether or not it is whole.
    val delta = item.deltaPercent.formatFiniteOrDash(percentFormat)

    MpCard(contentModifier = Modifier.padding(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = item.date.formatShortDate(),
                modifier = Modifier.alignByBaseline(),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.size(16.dp))
            Text(
                text = stringResource(id = R.string.bonus),
                modifier = Modifier.alignByBaseline().weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            ListItemOptionsMenu(
                editClick = onEdit,
                deleteClick = onDelete,
            )
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(label = R.string.price, value = units)
                if (showAmount) {
                    LabelValuePair(label = R.string.total, value = price)
                }
            }
            Spacer(modifier = Modifier.size(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Only an exact zero deltaPercent hides the percentage; any nonzero factor, however
                // small, still shows it.
                if (item.deltaPercent != 0.0) {
                    LabelValuePair(label = R.string.percentage, value = delta)
                }
            }
        }
    }
}

/**
 * Dividend card: it shows only the amount, in the left column with zero fraction digits, and takes
 * no show flag.
 */
@Composable
private fun DividendItem(
    item: TransactionsInStockState.DividendItem,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val unitFormat = numberFormat(fractionDigits = 0)

    MpCard(contentModifier = Modifier.padding(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = item.date.formatShortDate(),
                modifier = Modifier.alignByBaseline(),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.size(16.dp))
            Text(
                text = stringResource(id = R.string.dividend),
                modifier = Modifier.alignByBaseline().weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            ListItemOptionsMenu(
                editClick = onEdit,
                deleteClick = onDelete,
            )
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(label = R.string.quantity, value = item.amount.formatFiniteOrDash(unitFormat))
            }
            Spacer(modifier = Modifier.size(16.dp))
            // The weighted spacer fills the right half, keeping the left column at the same width
            // as in the other cards.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Header row with a bold title only; it has no options menu, so group rows can be neither edited
 * nor deleted.
 */
@Composable
private fun GroupItem(item: TransactionsInStockState.GroupItem) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text(item.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Asks before a delete and reports the outcome through a single callback. The pending id is passed
 * on Delete, and -1 on Cancel, a tap outside or back.
 */
@Composable
private fun DeleteConfirmationDialog(pendingId: Long, onDismiss: (id: Long) -> Unit) {
    AlertDialog(
        onDismissRequest = { onDismiss(-1L) },
        confirmButton = {
            TextButton(onClick = { onDismiss(pendingId) }) {
                Text(text = stringResource(id = R.string.delete))
            }
        },
        dismissButton = {
            TextButton(onClick = { onDismiss(-1L) }) {
                Text(text = stringResource(id = R.string.cancel))
            }
        },
        text = { Text(text = stringResource(id = R.string.delete_transaction_confirmation)) },
    )
}

/**
 * Entry point for the list. fromDate and toDate pick the range, and a change to either replaces
 * the state object; showPending toggles the optional pairs in purchase, sale and bonus cards.
 */
@Composable
fun TransactionsInStock(fromDate: Long, toDate: Long, contentPadding: PaddingValues, showPending: Boolean = true) {
    val state = rememberTransactionsInStockState(fromDate = fromDate, toDate = toDate)

    // viewModel() returns the model scoped to the nearest ViewModelStoreOwner, so it outlives
    // recomposition and is shared with other callers under that owner.
    val viewModel: TransactionsInStockModel = viewModel()
    // -1 while no deletion is waiting for confirmation
    var pendingId by rememberSaveable { mutableLongStateOf(-1L) }

    // Read once here and captured by the edit callbacks, which start activities from this Context.
    val context = LocalContext.current
    // The dialog is part of composition only while an id is pending: a Delete tap sets pendingId,
    // and this branch then shows the dialog.
    if (pendingId != -1L) {
        // pendingId is reset after both confirm and cancel, so the dialog closes either way, and
        // only a real id reaches deleteTransaction.
        DeleteConfirmationDialog(pendingId = pendingId, onDismiss = { id ->
            if (id != -1L) viewModel.deleteTransaction(id)
            pendingId = -1L
        })
    }

    // The list is composed only while alwaysTrueState.current is true; otherwise nothing shows,
    // not even the filter bar.
    if (alwaysTrueState.current) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The filter bar is the first lazy item, so it scrolls away with the cards instead of
            // staying pinned.
            item { OptionsBar(state) }
            // key = it.id ties each row's composition to its transaction across reloads.
            // LazyColumn throws on duplicate keys, so ids must be unique across all rows, group
            // headers included. contentType lets rows of the same kind reuse each other's layouts.
            items(items = state.transactions, key = { it.id }, contentType = { it.type }) { item ->
                when (item) {
                    is TransactionsInStockState.GroupItem -> GroupItem(item)
                    is TransactionsInStockState.PurchaseItem -> PurchaseItem(
                        item = item,
                        showBonus = showPending,
                        onEdit = { item.openEditor(context) },
                        onDelete = { pendingId = item.id },
                    )
                    is TransactionsInStockState.SaleItem -> SaleItem(
                        item = item,
                        showNetGain = showPending,
                        onEdit = { item.openEditor(context) },
                        onDelete = { pendingId = item.id },
                    )
                    is TransactionsInStockState.BonusItem -> BonusItem(
                        item = item,
                        showAmount = showPending,
                        onEdit = { item.openEditor(context) },
                        onDelete = { pendingId = item.id },
                    )
                    is TransactionsInStockState.DividendItem -> DividendItem(
                        item = item,
                        onEdit = { item.openEditor(context) },
                        onDelete = { pendingId = item.id },
                    )
                }
            }
            // Adds 64dp after the last card, on top of contentPadding's bottom, so the final card
            // can scroll higher than the padding alone allows.
            item { Spacer(modifier = Modifier.height(64.dp)) }
        }
    }
}

/**
 * Remembers a [TransactionsInStockState] for the given range.
 * It calls [TransactionsInStockState.loadList] whenever the range, the filter or the stored data changes.
 */
@Composable
private fun rememberTransactionsInStockState(
    fromDate: Long,
    toDate: Long,
): TransactionsInStockState {
    val context = LocalContext.current
    // Keyed on the range only. A new fromDate or toDate yields a fresh state object, dropping the
    // previously chosen filter and list, while a filter change keeps the same object.
    val state = remember(fromDate, toDate) { TransactionsInStockState() }
    // Any change of range, filter or RevisionCounter.getRevision() cancels a load still running and
    // starts a new one, so an older result can't land after a newer request.
    LaunchedEffect(fromDate, toDate, state.filter, RevisionCounter.getRevision()) {
        // Every launch loads into the same state object that the LazyColumn reads, so a finished
        // load shows up without any other hand-off.
        state.loadList(context, fromDate, toDate)
    }
    return state
}

/**
 * Opens the form that edits this transaction.
 */
private fun TypedValue.openEditor(context: Context) {
    // The else branch covers DividendItem and any other TypedValue. GroupItem rows are given no
    // edit callback, so from the list only dividend rows reach it.
    context.startActivity(
        when (this) {
            is TransactionsInStockState.PurchaseItem -> AddTransactionActivity.editPurchaseIntent(context, id)
            is TransactionsInStockState.SaleItem -> AddTransactionActivity.editSaleIntent(context, id)
            is TransactionsInStockState.BonusItem -> AddTransactionActivity.editBonusIssueIntent(context, id)
            else -> AddTransactionActivity.editDividendIntent(context, id)
        }
    )
}
