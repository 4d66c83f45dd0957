/*
 * Renders the deposits screen as a lazy list plus an overflow menu, both driven by the default
 * shared preferences. rememberDepositInvestmentsState keeps a saveable DepositInvestmentsState per
 * deposit id and reloads it in a LaunchedEffect with the stored grouping, sort order and
 * direction. DepositsList maps each state item to a row and chains the actions dialog, the delete
 * confirmation and state.deleteDeposit through two -1L-sentinel ids. DepositsActions shares no
 * state with the list; it only writes the preferences the loader reads.
 */
package `in`.synoren.myportfolio.ui.deposits

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.common.LabelValueVerticalPair as LabelResourceValuePair
import app.ui.common.MpHeaderCard
import app.portfolio.RevisionCounter
import app.ui.deposits.DepositDetailsBottomSheet as DepositActionsDialog
import `in`.synoren.myportfolio.R
import `in`.synoren.myportfolio.ui.alwaysTrueState as LocalContentVisible
import `in`.synoren.myportfolio.ui.deposits.DepositInvestmentsState.DepositsArchivedItem
import `in`.synoren.myportfolio.ui.deposits.DepositInvestmentsState.DepositsGroupItem
import `in`.synoren.myportfolio.ui.deposits.DepositInvestmentsState.DepositsItem
import `in`.synoren.myportfolio.ui.deposits.DepositInvestmentsState.DepositsSummaryItem
import kotlinx.coroutines.launch
import app.format.getDefaultPreferences
import app.format.getDepositsSortOrder
import app.format.getGroupDepositsBy
import app.format.isDepositsSortAscending
import app.format.sharedPreferencesFlow as observePreferenceChanges
import app.format.setDepositsSortAscending
import app.format.setDepositsSortOrder
import app.format.setGroupDepositsBy
import app.theme.MaterialThemeExt

/**
 * Returns the same state instance across recompositions and, through the saver, across
 * configuration changes; a new depositId yields a fresh instance.
 */
@Composable
private fun rememberDepositInvestmentsState(depositId: Long): DepositInvestmentsState {

    val context = LocalContext.current

    // remember with no keys creates the preference flow once for this composition.
    // preferencesVersion is 0L until the first emission, and its number is never read: it only
    // serves as an effect key, so each emission restarts the reload.
    val preferencesVersion by remember {
        observePreferenceChanges(context)
    }.collectAsState(initial = 0L)

    // Keying on depositId discards the old state when the deposit changes instead of showing its
    // items; DepositInvestmentsState.saver decides what survives recreation.
    val state = rememberSaveable(depositId, saver = DepositInvestmentsState.saver) {
        DepositInvestmentsState()
    }

    // Reload whenever the deposit, the data revision, the archive toggle or the preferences change
    LaunchedEffect(depositId, RevisionCounter.getRevision(), state.isCumulative, preferencesVersion) {
        // When any key changes, Compose cancels the running coroutine and starts a new one. The
        // preferences are read fresh on each run, so after choosing sort by amount the next run
        // passes order 3. RevisionCounter.getRevision() is read during composition, so a new
        // revision restarts the effect on the next recomposition of this function.
        state.reload(
            context,
            depositId,
            getDefaultPreferences(context).getGroupDepositsBy(),
            getDefaultPreferences(context).getDepositsSortOrder(),
            getDefaultPreferences(context).isDepositsSortAscending()
        )
    }

    return state
}

/**
 * depositId defaults to -1L and is passed to the state unchanged; both dialog ids are keyed on it,
 * so they reset when it changes.
 */
@Composable
fun DepositsList(modifier: Modifier = Modifier, depositId: Long = -1L) {

    val state = rememberDepositInvestmentsState(depositId)

    val listState = rememberLazyListState()

    val context = LocalContext.current

    val scope = rememberCoroutineScope()

    // -1L means nothing is selected; any other value keeps the actions dialog open for that id,
    // also across rotation.
    var selectedDepositId by rememberSaveable(depositId) { mutableLongStateOf(-1L) }

    var deleteDepositId by rememberSaveable(depositId) { mutableLongStateOf(-1L) }

    if (selectedDepositId != -1L) {
        // onEdit and onClose start activities for the selected id without clearing it, and
        // onDelete copies the id into deleteDepositId without clearing the selection, so both
        // dialogs stay in the composition together.
        DepositActionsDialog(
            depositId = selectedDepositId,
            onDismissRequest = { selectedDepositId = -1L },
            onEdit = { context.startActivity(AddDepositActivity.newDepositIntent(context, selectedDepositId)) },
            onClose = { context.startActivity(CloseDepositActivity.newCloseDepositIntent(context, selectedDepositId)) },
            onDelete = { deleteDepositId = selectedDepositId }
        )
    }

    // The dialog reports the id to delete or -1L for cancel. Only a real id launches deletion, in
    // the composition-scoped coroutine scope, which is cancelled if this screen leaves the
    // composition. deleteDepositId is reset in both cases, so the dialog closes at once instead of
    // waiting for the delete.
    if (deleteDepositId != -1L) {
        DeleteConfirmationDialog(
            deleteId = deleteDepositId,
            onDismiss = {
                if (it != -1L) {
                    scope.launch { state.deleteDeposit(context, it) }
                }
                deleteDepositId = -1L
            }
        )
    }

    // While items is empty or LocalContentVisible.current is false, nothing is drawn, not even the
    // bottom spacer.
    if (state.items.isNotEmpty() && LocalContentVisible.current) {
        LazyColumn(
            modifier = modifier.fillMaxSize(),
            state = listState
        ) {
            // Keys are item ids and must be unique across all item types, since LazyColumn rejects
            // duplicate keys; contentType lets rows of the same type reuse layouts. Any item not
            // matched by the four types falls through to ConfigItem, whose click flips
            // state.isCumulative, an effect key, so the flip triggers a reload.
            items(
                items = state.items,
                key = { it.id },
                contentType = { it.type }
            ) { item ->
                when (item) {

                    is DepositsSummaryItem -> HeaderItem(item)

                    is DepositsGroupItem -> GroupHeaderItem(item)

                    is DepositsItem ->
                        GeneralListItem(
                            item = item
                        ) { selectedDepositId = item.id }

                    is DepositsArchivedItem ->
                        ArchivedListItem(
                            item = item
                        ) { selectedDepositId = item.id }

                    else -> ConfigItem { state.isCumulative = !state.isCumulative }
                }
            }
            // Trailing spacer as tall as the navigation bar inset, so the last row can scroll
            // clear of the system navigation bar.
            item {
                Spacer(modifier = Modifier.navigationBarsPadding())
            }
        }
    }
}

/**
 * Summary card with cost, value and irr spread evenly across one row, each under its string
 * resource label.
 */
@Composable
private fun HeaderItem(item: DepositsSummaryItem) {
    MpHeaderCard(
        modifier = Modifier.padding(8.dp),
        contentModifier = Modifier.padding(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround
        ) {
            LabelResourceValuePair(R.string.cost, item.cost)

            LabelResourceValuePair(R.string.value, item.value)

            LabelResourceValuePair(R.string.irr, item.irr)
        }
    }
}

/**
 * The Row measures the unweighted subtitle first, so it keeps its one-line width and the weighted
 * title takes what is left and ellipsizes; a long institution name is cut while the subtitle stays
 * whole. Both texts are uppercased.
 */
@Composable
private fun GroupHeaderItem(item: DepositsGroupItem) {
    Row(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = item.title.uppercase(),
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialThemeExt.typography.groupHeader
        )

        Spacer(modifier = Modifier.width(8.dp))

        Text(
            text = item.subTitle.uppercase(),
            maxLines = 1,
            style = MaterialThemeExt.typography.groupHeader
        )
    }
}

/**
 * Clickable deposit row with title and value on one line, laid out like GroupHeaderItem, and the
 * description below with no line limit. clickable precedes padding, so the whole padded area
 * responds to taps.
 */
@Composable
private fun GeneralListItem(
    item: DepositsItem,
    onClick: () -> Unit
) {
    Column(modifier = Modifier
        .clickable(onClick = onClick)
        .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = item.title,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialThemeExt.typography.listItem
            )

            Spacer(modifier = Modifier.width(8.dp))

            Text(
                text = item.value,
                maxLines = 1,
                style = MaterialThemeExt.typography.listItem
            )
        }

        Text(
            text = item.description,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Archived deposits use the same layout as GeneralListItem, showing maturityAmount where that row
 * shows value.
 */
@Composable
private fun ArchivedListItem(
    item: DepositsArchivedItem,
    onClick: () -> Unit
) {
    Column(modifier = Modifier
        .clickable(onClick = onClick)
        .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                text = item.title,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialThemeExt.typography.listItem
            )

            Spacer(modifier = Modifier.width(8.dp))

            Text(
                text = item.maturityAmount,
                maxLines = 1,
                style = MaterialThemeExt.typography.listItem
            )
        }

        Text(
            text = item.description,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
private fun ConfigItem(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center
    ) {
        TextButton(
            onClick = onClick
        ) {
            Text(stringResource(R.string.archived_deposits))
        }
    }
}

/**
 * Reports its outcome through one callback: deleteId for Delete, -1L for Cancel or for dismissing
 * by back press or an outside tap, so the caller must treat -1L as cancel.
 */
@Composable
private fun DeleteConfirmationDialog(
    deleteId: Long,
    onDismiss: (Long) -> Unit
) {
    AlertDialog(
        onDismissRequest = {
            onDismiss(-1L)
        },
        confirmButton = {
            TextButton(onClick = { onDismiss(deleteId) }) {
                Text(stringResource(R.string.delete))
            }
        },
        dismissButton = {
            TextButton(onClick = { onDismiss(-1L) }) {
                Text(stringResource(R.string.cancel))
            }
        },
        text = { Text(stringResource(R.string.delete_deposit_confirmation)) }
    )
}

/**
 * All three menus read one saved integer, so at most one is expanded at a time. Choosing an option
 * writes the preference and closes the menu; the list sees the change only through the preferences
 * it reads.
 */
@Composable
fun DepositsActions() {
    val context = LocalContext.current

    // 0: no menu, 1: main menu, 2: sort menu, 3: group menu
    var currentlyShowingMenu by rememberSaveable { mutableIntStateOf(0) }

    Box {
        // Opening always starts at the main menu; picking Sort or Group sets 2 or 3, which
        // collapses the main menu as the submenu expands.
        IconButton(onClick = { currentlyShowingMenu = 1 }) {
            Icon(Icons.Filled.MoreVert, contentDescription = null)
        }

        DropdownMenu(
            expanded = currentlyShowingMenu == 1,
            onDismissRequest = { currentlyShowingMenu = 0 }
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.sort)) },
                onClick = { currentlyShowingMenu = 2 },
                trailingIcon = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.group)) },
                onClick = { currentlyShowingMenu = 3 },
                trailingIcon = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
            )
        }

        DropdownMenu(
            expanded = currentlyShowingMenu == 2,
            onDismissRequest = { currentlyShowingMenu = 0 }
        ) {
            // Read when the submenu content is composed, that is each time it opens, so the
            // checkmarks follow the stored values.
            val sortOrder = getDefaultPreferences(context).getDepositsSortOrder()
            val sortAscending = getDefaultPreferences(context).isDepositsSortAscending()

            // Disabled item acting as a heading; its click does nothing.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.sort_by)) },
                onClick = { },
                enabled = false
            )
            // Sort codes are 0 name, 1 start date, 2 maturity date and 3 amount; the check marks
            // the item whose code matches, so a stored 2 marks maturity date.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.sort_by_name)) },
                onClick = {
                    currentlyShowingMenu = 0
                    getDefaultPreferences(context).setDepositsSortOrder(0)
                },
                trailingIcon = { if (sortOrder == 0) Icon(Icons.Filled.Check, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.sort_by_start_date)) },
                onClick = {
                    currentlyShowingMenu = 0
                    getDefaultPreferences(context).setDepositsSortOrder(1)
                },
                trailingIcon = { if (sortOrder == 1) Icon(Icons.Filled.Check, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.sort_by_maturity_date)) },
                onClick = {
                    currentlyShowingMenu = 0
                    getDefaultPreferences(context).setDepositsSortOrder(2)
                },
                trailingIcon = { if (sortOrder == 2) Icon(Icons.Filled.Check, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.sort_by_amount)) },
                onClick = {
                    currentlyShowingMenu = 0
                    getDefaultPreferences(context).setDepositsSortOrder(3)
                },
                trailingIcon = { if (sortOrder == 3) Icon(Icons.Filled.Check, contentDescription = null) }
            )

            HorizontalDivider()

            // Direction is stored apart from the order, so switching to descending keeps the
            // chosen field.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.ascending)) },
                onClick = {
                    currentlyShowingMenu = 0
                    getDefaultPreferences(context).setDepositsSortAscending(true)
                },
                trailingIcon = { if (sortAscending) Icon(Icons.Filled.Check, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.descending)) },
                onClick = {
                    currentlyShowingMenu = 0
                    getDefaultPreferences(context).setDepositsSortAscending(false)
                },
                trailingIcon = { if (!sortAscending) Icon(Icons.Filled.Check, contentDescription = null) }
            )
        }

        DropdownMenu(
            expanded = currentlyShowingMenu == 3,
            onDismissRequest = { currentlyShowingMenu = 0 }
        ) {
            // Group codes are 0 institution and 1 type; any other stored value leaves both items
            // without a check.
            val groupBy = getDefaultPreferences(context).getGroupDepositsBy()

            DropdownMenuItem(
                text = { Text(stringResource(R.string.group_by)) },
                onClick = { },
                enabled = false
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.group_by_institution)) },
                onClick = {
                    currentlyShowingMenu = 0
                    getDefaultPreferences(context).setGroupDepositsBy(0)
                },
                trailingIcon = { if (groupBy == 0) Icon(Icons.Filled.Check, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.group_by_type)) },
                onClick = {
                    currentlyShowingMenu = 0
                    getDefaultPreferences(context).setGroupDepositsBy(1)
                },
                trailingIcon = { if (groupBy == 1) Icon(Icons.Filled.Check, contentDescription = null) }
            )
        }
    }
}
