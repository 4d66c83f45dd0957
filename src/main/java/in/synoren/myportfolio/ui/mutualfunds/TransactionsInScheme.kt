/*
 * Shows the transactions of one mutual fund for one investor as a list of cards that can be
 * filtered, and each card can be edited, removed or have its history toggled.
 * rememberTransactionsInSchemeState holds a TransactionsInSchemeState tied to the fund and
 * investor and refills it through loadList. The options bar writes typeFilter, which starts a new
 * load, and TransactionEntry picks a card composable for each entry by its runtime type. Removing
 * an entry first stores a pending id in TransactionsInScheme, then the confirmation dialog runs
 * model.deleteTransaction only on OK. Edit actions start AddTransactionActivity, and the history
 * action calls model.toggleTransactionStatusMissed.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import `in`.synoren.myportfolio.ui.alwaysTrueState
import `in`.synoren.myportfolio.ui.mutualfunds.TransactionsInSchemeState.DividendPayoutItem as DividendPayoutModel
import `in`.synoren.myportfolio.ui.mutualfunds.TransactionsInSchemeState.DividendReinvestmentItem as DividendReinvestmentModel
import `in`.synoren.myportfolio.ui.mutualfunds.TransactionsInSchemeState.GroupItem as GroupModel
import `in`.synoren.myportfolio.ui.mutualfunds.TransactionsInSchemeState.InvestmentItem as InvestmentModel
import `in`.synoren.myportfolio.ui.mutualfunds.TransactionsInSchemeState.RedemptionItem as RedemptionModel
import `in`.synoren.myportfolio.ui.mutualfunds.TransactionsInSchemeState.TransactionType
import android.content.Context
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
import androidx.compose.material3.ExperimentalMaterial3Api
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
import app.ui.common.MpCard
import app.portfolio.RevisionCounter
import `in`.synoren.myportfolio.R
import ui.mutualfunds.TransactionsInSchemeModel

/**
 * Root of the screen. shouldShowIcon is passed down to the cards as showMenu, where it only
 * decides whether the balance-unit and gain rows appear; the overflow menu is drawn on every card
 * that has one.
 */
@Composable
fun TransactionsInScheme(
    mutualFund: Long,
    investor: Long,
    contentPadding: PaddingValues,
    shouldShowIcon: Boolean = true
) {
    // The list data comes from this state holder, which reloads itself. The view model below is
    // used only for write actions such as delete and the missed toggle.
    val state = rememberTransactionsInSchemeState(mutualFund = mutualFund, investor = investor)
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so every entry's
    // callbacks share one model.
    val model: TransactionsInSchemeModel = viewModel()

    // Transaction id and kind waiting for the user to confirm the deletion.
    var showDeleteDialogState by rememberSaveable {
        // null means no dialog is open. The Boolean is true only for dividend reinvestment
        // entries, as set in TransactionEntry, and it changes the dialog wording. rememberSaveable
        // lets a pending confirmation outlive activity recreation.
        mutableStateOf<Pair<Long, Boolean>?>(null)
    }

    // The dialog is composed outside the list and before it, so it stays visible however far the
    // list is scrolled.
    showDeleteDialogState?.let { (transactionId, isDividendReinvestment) ->
        DeleteConfirmationDialog(transactionId, isDividendReinvestment, onDismiss = { id ->
            if (id != null) {
                // A null id means the user cancelled, so nothing is deleted. The pending state is
                // cleared in both cases so that the dialog closes.
                model.deleteTransaction(id)
            }
            showDeleteDialogState = null
        })
    }

    val context = LocalContext.current
    // The list is only composed while alwaysTrueState.current is true. Otherwise the screen shows
    // nothing but a possible delete dialog.
    if (alwaysTrueState.current) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = contentPadding,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The filter bar is the first list item, so it scrolls away with the entries instead
            // of staying pinned.
            item {
                OptionsBar(state = state)
            }

            // Keys must be unique across every entry, group headers included, because LazyColumn
            // rejects duplicate keys. contentType lets rows of the same type reuse each other's
            // composition while scrolling.
            items(state.transactions, key = { it.id }, contentType = { it.type }) { transaction ->
                TransactionEntry(
                    value = transaction,
                    shouldShowIcon = shouldShowIcon,
                    context = context,
                    model = model,
                    onDelete = { id, isDividendReinvestment ->
                        // Marking for deletion makes the confirmation dialog appear.
                        showDeleteDialogState = Pair(id, isDividendReinvestment)
                    })
            }

            // Adds 8dp after the last card, on top of contentPadding and the 8dp item spacing.
            item {
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Picks a card by the runtime type of value. Any other type, null included, matches no branch and
 * draws nothing. Only the dividend reinvestment branch passes true to onDelete, and only the
 * investment branch wires the history action.
 */
@Composable
private fun TransactionEntry(
    value: Any?,
    shouldShowIcon: Boolean,
    context: Context,
    model: TransactionsInSchemeModel,
    onDelete: (Long, Boolean) -> Unit
) {
    // Each edit lambda builds its intent from the same context and the entry id, so the launched
    // editor depends on which branch matched.
    when (value) {
        is GroupModel -> GroupItem(item = value)
        is InvestmentModel -> InvestmentItem(
            item = value,
            showMenu = shouldShowIcon,
            onEdit = { context.startActivity(AddTransactionActivity.editInvestmentIntent(context, value.id)) },
            onHistory = { model.toggleTransactionStatusMissed(value.id) },
            onRemove = { onDelete(value.id, false) })
        is RedemptionModel -> RedemptionItem(
            item = value,
            showMenu = shouldShowIcon,
            onEdit = { context.startActivity(AddTransactionActivity.editRedemptionIntent(context, value.id)) },
            onRemove = { onDelete(value.id, false) })
        is DividendReinvestmentModel -> DividendReinvestmentItem(
            item = value,
            showMenu = shouldShowIcon,
            onEdit = { context.startActivity(AddTransactionActivity.editDividendReinvestmentIntent(context, value.id)) },
            onRemove = { onDelete(value.id, true) })
        is DividendPayoutModel -> DividendPayoutItem(
            item = value,
            onEdit = { context.startActivity(AddTransactionActivity.editDividendPayoutIntent(context, value.id)) },
            onRemove = { onDelete(value.id, false) })
    }
}

/**
 * Builds the state and keeps it filled. The remember keys mean that a new fund or investor yields
 * a fresh state, and with it the default filter, instead of reusing the old one.
 */
@Composable
private fun rememberTransactionsInSchemeState(mutualFund: Long, investor: Long): TransactionsInSchemeState {
    val context = LocalContext.current
    // Without these keys, switching funds would keep the previous fund's list and filter until the
    // reload ends.
    val state = remember(mutualFund, investor) {
        TransactionsInSchemeState()
    }
    // Reload whenever the fund, investor, filter or the stored data changes.
    LaunchedEffect(mutualFund, investor, state.typeFilter, RevisionCounter.getRevision()) {
        // When any key changes while a load is running, LaunchedEffect cancels the old coroutine
        // before starting the new one, so a stale load cannot finish after a newer one has
        // started.
        state.loadList(context, mutualFund, investor)
    }
    return state
}

/**
 * Four segments write state.typeFilter, and that value is also a LaunchedEffect key, so one tap
 * both changes the highlighted segment and starts a reload.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OptionsBar(state: TransactionsInSchemeState) {
    Row {
        // weight(1f) lets the segment row take the full width of the enclosing Row.
        SingleChoiceSegmentedButtonRow(modifier = Modifier.weight(1f)) {
            // index and count give each segment its corner shape. count must stay 4, and indices 0
            // to 3 must follow the visual order, or the rounded ends will appear on the wrong
            // buttons.
            SegmentedButton(
                selected = state.typeFilter == TransactionType.All,
                onClick = { state.typeFilter = (TransactionType.All) },
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 4),
                icon = {},
                label = { Text("All") })
            SegmentedButton(
                selected = state.typeFilter == TransactionType.Investment,
                onClick = { state.typeFilter = (TransactionType.Investment) },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 4),
                icon = {},
                label = { Text("Investment") })
            SegmentedButton(
                selected = state.typeFilter == TransactionType.Redemption,
                onClick = { state.typeFilter = (TransactionType.Redemption) },
                shape = SegmentedButtonDefaults.itemShape(index = 2, count = 4),
                icon = {},
                label = { Text("Redemption") })
            SegmentedButton(
                selected = state.typeFilter == TransactionType.IDCW,
                onClick = { state.typeFilter = (TransactionType.IDCW) },
                shape = SegmentedButtonDefaults.itemShape(index = 3, count = 4),
                icon = {},
                label = { Text("IDCW") })
        }
    }
}

/**
 * Overflow menu for a card. Every item closes the menu before running its callback, so an action
 * that starts an activity or opens a dialog does not leave the dropdown open.
 */
@Composable
private fun ListItemOptionsMenu(
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    showHistory: Boolean = false,
    onHistory: () -> Unit = {}
) {
    // Plain remember, so an open menu is closed again after the activity is recreated.
    var expanded by remember {
        mutableStateOf(false)
    }
    Box {
        IconButton(onClick = { expanded = true }, modifier = Modifier.size(24.dp)) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(text = { Text(stringResource(R.string.menu_edit)) }, onClick = {
                expanded = false
                onEdit()
            })
            // The history entry only appears when the caller asks for it; InvestmentItem asks only
            // for SIP investments.
            if (showHistory) {
                DropdownMenuItem(text = { Text(stringResource(R.string.menu_investment_history)) }, onClick = {
                    expanded = false
                    onHistory()
                })
            }
            DropdownMenuItem(text = { Text(stringResource(R.string.menu_remove)) }, onClick = {
                expanded = false
                onRemove()
            })
        }
    }
}

/**
 * Investment card. The header shows the date, a lumpsum or SIP label and the menu, and the body
 * has two equal-width columns of values.
 */
@Composable
private fun InvestmentItem(
    item: InvestmentModel,
    showMenu: Boolean,
    onEdit: () -> Unit,
    onHistory: () -> Unit,
    onRemove: () -> Unit
) {
    // A sipId of -1 marks a lumpsum investment. Any other value is treated as a SIP, so for
    // example sipId 5 shows the SIP label and enables the history menu entry.
    val typeLabel = if (item.sipId == -1L) {
        R.string.label_lumpsum
    } else {
        R.string.label_sip
    }
    MpCard(modifier = Modifier.padding(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(item.date, modifier = Modifier.alignByBaseline(), style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.size(16.dp))
            Text(
                stringResource(typeLabel),
                modifier = Modifier.alignByBaseline().weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            // The history entry follows the same sipId test as the label, so lumpsum cards never
            // offer the missed toggle.
            ListItemOptionsMenu(
                onEdit = onEdit,
                onRemove = onRemove,
                showHistory = item.sipId != -1L,
                onHistory = onHistory
            )
        }
        run {
            Row(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) {
                    LabelValuePair(R.string.label_amount, value = item.amount)
                    LabelValuePair(R.string.label_units, value = item.units)
                    // Both columns hide one row when showMenu is false, so they keep the same
                    // height: 2 rows each instead of 3.
                    if (showMenu) {
                        LabelValuePair(R.string.label_balance_units, value = item.balanceUnits)
                    }
                }
                Spacer(modifier = Modifier.size(16.dp))
                Column(modifier = Modifier.weight(1f)) {
                    LabelValuePair(R.string.label_nav, value = item.nav)
                    LabelValuePair(R.string.label_value, value = item.value)
                    if (showMenu) {
                        LabelValuePair(R.string.label_gain, value = item.deltaPercent)
                    }
                }
            }
        }
    }
}

/**
 * Redemption card. It has the same header layout as the investment card, with a fixed redemption
 * label and no history action.
 */
@Composable
private fun RedemptionItem(item: RedemptionModel, showMenu: Boolean, onEdit: () -> Unit, onRemove: () -> Unit) {
    MpCard(modifier = Modifier.padding(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(item.date, modifier = Modifier.alignByBaseline(), style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.size(16.dp))
            Text(
                stringResource(R.string.label_redemption),
                modifier = Modifier.alignByBaseline().weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            ListItemOptionsMenu(onEdit = onEdit, onRemove = onRemove)
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.label_amount, value = item.amount)
                LabelValuePair(R.string.label_units, value = item.units)
                // Only the left column is gated by showMenu. The right column always shows three
                // rows, the gain amount and then its percentage on an unlabelled line.
                if (showMenu) {
                    LabelValuePair(R.string.label_balance_units, value = item.balanceUnits)
                }
            }
            Spacer(modifier = Modifier.size(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.label_nav, value = item.nav)
                LabelValuePair(R.string.label_gain, value = item.netGain)
                LabelValuePair("", item.netGainPercent)
            }
        }
    }
}

/**
 * Dividend payout card. It shows only the amount and takes no showMenu flag, so its contents are
 * the same everywhere.
 */
@Composable
private fun DividendPayoutItem(item: DividendPayoutModel, onEdit: () -> Unit, onRemove: () -> Unit) {
    MpCard(modifier = Modifier.padding(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(item.date, modifier = Modifier.alignByBaseline(), style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.size(16.dp))
            Text(
                stringResource(R.string.label_idcw),
                modifier = Modifier.alignByBaseline().weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            ListItemOptionsMenu(onEdit = onEdit, onRemove = onRemove)
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.label_amount, value = item.amount)
            }
            // The 16dp spacer and the weighted spacer copy the gap and right column of the other
            // cards, so the amount column keeps half the width.
            Spacer(modifier = Modifier.size(16.dp))
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Dividend reinvestment card. It shows units and NAV instead of an amount, and it reuses the IDCW
 * label that the payout card also shows.
 */
@Composable
private fun DividendReinvestmentItem(
    item: DividendReinvestmentModel,
    showMenu: Boolean,
    onEdit: () -> Unit,
    onRemove: () -> Unit
) {
    MpCard(modifier = Modifier.padding(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(item.date, modifier = Modifier.alignByBaseline(), style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.size(16.dp))
            Text(
                stringResource(R.string.label_idcw),
                modifier = Modifier.alignByBaseline().weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            ListItemOptionsMenu(onEdit = onEdit, onRemove = onRemove)
        }
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.label_units, value = item.units)
                // With showMenu false both columns fall to a different height: one row on the left
                // against two on the right.
                if (showMenu) {
                    LabelValuePair(R.string.label_balance_units, value = item.balanceUnits)
                }
            }
            Spacer(modifier = Modifier.size(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.label_nav, value = item.nav)
                LabelValuePair(R.string.label_gain, value = item.deltaPercent)
            }
        }
    }
}

/**
 * Header row that groups the cards below it. It has no card, menu or actions.
 */
@Composable
private fun GroupItem(item: GroupModel) {
    Column(modifier = Modifier.padding(8.dp)) {
        Text(item.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
    }
}

// Reports the confirmed transaction id, or null when the deletion is cancelled.
@Composable
private fun DeleteConfirmationDialog(
    transactionId: Long,
    isDividendReinvestment: Boolean,
    onDismiss: (Long?) -> Unit
) {
    // Tapping outside the dialog, pressing back or pressing Cancel all report null, so only OK
    // sends the id on to be deleted.
    AlertDialog(
        onDismissRequest = { onDismiss(null) },
        confirmButton = {
            TextButton(onClick = { onDismiss(transactionId) }) {
                Text(stringResource(android.R.string.ok))
            }
        },
        dismissButton = {
            TextButton(onClick = { onDismiss(null) }) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = {
            if (isDividendReinvestment) {
                // Only the dividend reinvestment dialog gets a title. Other kinds show the general
                // confirm text as their body instead.
                Text(stringResource(R.string.confirm_delete))
            }
        },
        text = {
            if (isDividendReinvestment) {
                Text(stringResource(R.string.confirm_delete_reinvestment))
            } else {
                Text(stringResource(R.string.confirm_delete))
            }
        }
    )
}
