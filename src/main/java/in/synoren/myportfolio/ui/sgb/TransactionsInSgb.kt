/*
 * Shows a scrollable list of the transactions of one SGB in a portfolio, with a filter bar, a card
 * for each kind of transaction, and edit and delete actions on purchases and sales.
 * TransactionsInSgb gets its TransactionsInSgbState from rememberTransactionsInSgbState, which
 * reruns loadList whenever the ids, the filter or the revision change. OptionsBar writes the
 * filter through setFilter, and that feeds back into the reload. Each list entry is sent to a
 * composable by its runtime type. Edit starts AddTransactionActivity, while delete goes through a
 * saveable deleteId and a confirmation dialog before the view model's deleteTransaction is called.
 */
package `in`.synoren.myportfolio.ui.sgb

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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import `in`.synoren.myportfolio.R
import `in`.synoren.myportfolio.ui.alwaysTrueState
import `in`.synoren.myportfolio.ui.sgb.TransactionsInSgbState.ItemFilter
import `in`.synoren.myportfolio.ui.sgb.TransactionsInSgbState.GroupItem
import `in`.synoren.myportfolio.ui.sgb.TransactionsInSgbState.InterestItem
import `in`.synoren.myportfolio.ui.sgb.TransactionsInSgbState.PurchaseItem
import `in`.synoren.myportfolio.ui.sgb.TransactionsInSgbState.SaleItem
import app.ui.common.LabelValuePair
import app.ui.common.MpCard
import app.portfolio.RevisionCounter
import app.format.currencyFormat
import app.format.formatFiniteOrDash
import app.format.formatShortDate
import app.format.isWhole
import app.format.numberFormat
import app.format.percentFormat
import app.sgb.TransactionsInSgbModel

@Composable
fun TransactionsInSgb(portfolioId: Long, sgbId: Long, contentPadding: PaddingValues, showDetails: Boolean = true) {
    // The state is remembered per portfolioId and sgbId pair, so changing either id gives a new
    // state object and a new load.
    val state = rememberTransactionsInSgbState(portfolioId, sgbId)
    // The model is only used here to delete a confirmed transaction.
    val vm = viewModel<TransactionsInSgbModel>()
    // -1 means no deletion is pending confirmation
    var deleteId by rememberSaveable { mutableLongStateOf(-1L) }
    // The dialog stays on screen while deleteId holds an id; since deleteId is saved with
    // rememberSaveable, a pending confirmation survives a configuration change.
    if (deleteId != -1L) {
        // The callback gets either the confirmed id or -1 for cancel or dismiss, and deleteId is
        // reset in both cases so the dialog closes; for example, confirming id 42 calls
        // deleteTransaction(42) and then sets deleteId back to -1.
        DeleteConfirmationDialog(deleteId) { id ->
            if (id != -1L) vm.deleteTransaction(id)
            deleteId = -1L
        }
    }
    // The context is read during composition and captured by the edit lambdas, which use it both
    // to build the intent and to start the activity.
    val context = LocalContext.current
    if (alwaysTrueState.current) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The options bar is the first list item, so it scrolls away with the cards rather
            // than staying pinned.
            item {
                OptionsBar(state)
            }
            // Keying by id keeps remembered per-row state, such as an open options menu, with the
            // right transaction when the list reloads; Compose rejects duplicate keys, so ids must
            // be unique across all item kinds in one list. contentType lets rows of the same kind
            // reuse each other's compositions.
            items(state.items, key = { it.id }, contentType = { it.type }) { item ->
                when (item) {
                    is GroupItem -> GroupItem(item)
                    is PurchaseItem -> PurchaseItem(item, showDetails,
                        onEdit = { context.startActivity(AddTransactionActivity.createEditPurchaseIntent(context, item.id)) },
                        onDelete = { deleteId = item.id })
                    is SaleItem -> SaleItem(item, showDetails,
                        onEdit = { context.startActivity(AddTransactionActivity.createEditSaleIntent(context, item.id)) },
                        onDelete = { deleteId = item.id })
                    is InterestItem -> InterestItem(item)
                    else -> {}
                }
            }
            // Leaves 80dp of empty space after the last card so it can be scrolled up past the
            // bottom edge.
            item {
                Spacer(Modifier.height(80.dp))
            }
        }
    }
}

@Composable
private fun rememberTransactionsInSgbState(portfolioId: Long, sgbId: Long): TransactionsInSgbState {
    val context = LocalContext.current
    // The effect below runs loadList in a coroutine tied to composition, so leaving the screen
    // also cancels a load in progress.
    val state = remember(portfolioId, sgbId) { TransactionsInSgbState() }
    // Keys include the filter and RevisionCounter.getRevision(), so changing the filter or bumping the
    // version cancels any running load and starts a fresh loadList.
    LaunchedEffect(portfolioId, sgbId, state.filter, RevisionCounter.getRevision()) {
        state.loadList(context, portfolioId, sgbId)
    }
    return state
}

@Composable
private fun OptionsBar(state: TransactionsInSgbState) {
    Row {
        // The weight makes the segmented buttons share the full width of the row.
        SingleChoiceSegmentedButtonRow(Modifier.weight(1f)) {
            // The order of this list sets both the button order and the index given to itemShape;
            // the count 4 passed there must match the list size so the first and last buttons get
            // the rounded ends.
            listOf(
                ItemFilter.All to R.string.filter_all,
                ItemFilter.Purchase to R.string.filter_purchase,
                ItemFilter.Sale to R.string.filter_sale,
                ItemFilter.Interest to R.string.filter_interest,
            ).forEachIndexed { index, (itemFilter, labelStringId) ->
                SegmentedButton(selected = state.filter == itemFilter,
                    onClick = { state.setFilter(itemFilter) },
                    shape = SegmentedButtonDefaults.itemShape(index, 4),
                    icon = {}) { Text(stringResource(labelStringId)) }
            }
        }
    }
}

@Composable
private fun PurchaseItem(item: PurchaseItem,
                         showDetails: Boolean,
                         onEdit: () -> Unit,
                         onDelete: () -> Unit) {
    val currencyFormat = currencyFormat(fractionDigits = 0)
    val wholeFormat = numberFormat(fractionDigits = 0)
    val priceFormat = numberFormat(fractionDigits = 2)
    val unitsFormat = numberFormat(fractionDigits = 4)
    val percentFormat = percentFormat()
    val units = item.units
    // Whole unit counts use the zero-digit format and fractional ones the four-digit format, so
    // 10.0 units show with no decimals while 2.5 units go through the four-digit format.
    val unitsText = units.formatFiniteOrDash(if (units.isWhole()) wholeFormat else unitsFormat)
    // The rate row shows deltaPercent through the percent format.
    val rateText = item.deltaPercent.formatFiniteOrDash(percentFormat)
    // Values of 1.0 or less show a dash rather than an amount, so a value of exactly 1 is not
    // shown.
    val chargesText = if (item.value > 1.0) item.value.formatFiniteOrDash(currencyFormat) else "\u2013"
    val balanceUnits = item.balanceUnits
    val balanceUnitsText =
        balanceUnits.formatFiniteOrDash(if (balanceUnits.isWhole()) wholeFormat else unitsFormat)
    MpCard(modifier = Modifier.padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(item.date.formatShortDate(), Modifier.alignByBaseline(),
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.size(16.dp))
            Text(stringResource(R.string.purchase), Modifier.alignByBaseline().weight(1f),
                style = MaterialTheme.typography.titleMedium)
            ListItemOptionsMenu(onEdit, onDelete)
        }
        Row(Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                LabelValuePair(R.string.amount, value = item.amount.formatFiniteOrDash(currencyFormat))
                LabelValuePair(R.string.units, value = unitsText)
                // Charges in the left column and balance units in the right appear only when
                // showDetails is true.
                if (showDetails) LabelValuePair(R.string.charges, value = chargesText)
            }
            Spacer(Modifier.size(16.dp))
            Column(Modifier.weight(1f)) {
                LabelValuePair(R.string.price, value = item.price.formatFiniteOrDash(priceFormat))
                LabelValuePair(R.string.rate, value = rateText)
                if (showDetails) LabelValuePair(R.string.balance_units, value = balanceUnitsText)
            }
        }
    }
}

@Composable
private fun SaleItem(item: SaleItem,
                     showDetails: Boolean,
                     onEdit: () -> Unit,
                     onDelete: () -> Unit) {
    val currencyFormat = currencyFormat(fractionDigits = 0)
    val wholeFormat = numberFormat(fractionDigits = 0)
    val priceFormat = numberFormat(fractionDigits = 2)
    val unitsFormat = numberFormat(fractionDigits = 4)
    val percentFormat = percentFormat()
    val units = item.units
    val unitsText = units.formatFiniteOrDash(if (units.isWhole()) wholeFormat else unitsFormat)
    val balanceUnits = item.balanceUnits
    val balanceUnitsText =
        balanceUnits.formatFiniteOrDash(if (balanceUnits.isWhole()) wholeFormat else unitsFormat)
    MpCard(modifier = Modifier.padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(item.date.formatShortDate(), Modifier.alignByBaseline(),
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.size(16.dp))
            Text(stringResource(R.string.sale), Modifier.alignByBaseline().weight(1f),
                style = MaterialTheme.typography.titleMedium)
            ListItemOptionsMenu(onEdit, onDelete)
        }
        Row(Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                LabelValuePair(R.string.amount, value = item.amount.formatFiniteOrDash(currencyFormat))
                LabelValuePair(R.string.units, value = unitsText)
                // Unlike the purchase card, balance units sit in the left column here.
                if (showDetails) LabelValuePair(R.string.balance_units, value = balanceUnitsText)
            }
            Spacer(Modifier.size(16.dp))
            Column(Modifier.weight(1f)) {
                LabelValuePair(R.string.price, value = item.price.formatFiniteOrDash(priceFormat))
                LabelValuePair(R.string.gain, value = item.netGain.formatFiniteOrDash(currencyFormat))
                // The empty label puts the gain percentage on its own line directly under the gain
                // amount.
                LabelValuePair("", item.netGainPercent.formatFiniteOrDash(percentFormat))
            }
        }
    }
}

@Composable
private fun ListItemOptionsMenu(onEdit: () -> Unit, onDelete: () -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The button is held to 24dp so the menu fits in the header row beside the title.
        IconButton(onClick = { expanded = true }, modifier = Modifier.size(24.dp)) {
            Text("\u22EE")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each entry closes the menu before running its callback, so the menu is not left open
            // behind the edit screen or the delete dialog.
            DropdownMenuItem(text = { Text(stringResource(R.string.edit)) }, onClick = {
                expanded = false
                onEdit()
            })
            DropdownMenuItem(text = { Text(stringResource(R.string.delete)) }, onClick = {
                expanded = false
                onDelete()
            })
        }
    }
}

@Composable
private fun DeleteConfirmationDialog(
    id: Long,
    onResult: (Long) -> Unit
) {
    AlertDialog(
        onDismissRequest = { onResult(-1L) },
        confirmButton = {
            TextButton(onClick = { onResult(id) })
            {
                Text(stringResource(R.string.delete))
            }
        },
        dismissButton = {
            TextButton(onClick = { onResult(-1L) })
            {
                Text(stringResource(R.string.cancel))
            }
        },
        text = {
            Text(stringResource(R.string.delete_transaction_confirmation))
        })
}

@Composable
private fun GroupItem(item: GroupItem) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text(item.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun InterestItem(item: InterestItem) {
    val currencyFormat = currencyFormat(fractionDigits = 0)
    MpCard(modifier = Modifier.padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(item.date.formatShortDate(), Modifier.alignByBaseline(),
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.size(16.dp))
            Text(stringResource(R.string.interest), Modifier.alignByBaseline().weight(1f),
                style = MaterialTheme.typography.titleMedium)
        }
        Row(Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                LabelValuePair(R.string.amount, value = item.amount.formatFiniteOrDash(currencyFormat))
            }
            Spacer(Modifier.size(16.dp))
            // The weighted spacer keeps the amount column at half the width, matching the
            // two-column layout of the other cards.
            Spacer(Modifier.weight(1f))
        }
    }
}
