/*
 * Shows one PPF account as a scrolling column of cards: a summary header, recent transactions,
 * targets with progress bars and a scheme comparison list, plus a separate overflow menu for
 * deleting the account. PpfList gets a PpfViewModel, reads four of its streams through
 * observeAsState with a default for each, and hands accountId to the view model with setTipId. The
 * private card composables receive plain values and callbacks and keep no data of their own. Taps
 * leave the screen in different ways: settings starts an activity, view all opens a transactions
 * bottom sheet, a comparison row calls onNavigate with the row's id, and the menu calls
 * onDeleteAccount.
 */
package `in`.synoren.myportfolio.ui.ppf

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import app.ui.livedata.observeAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import `in`.synoren.myportfolio.ui.Destination
import `in`.synoren.myportfolio.ui.alwaysTrueState as LocalContentVisible
import `in`.synoren.myportfolio.ui.ppf.PpfViewModel.PpfSummary
import `in`.synoren.myportfolio.ui.ppf.PpfViewModel.ProgressInfo
import `in`.synoren.myportfolio.ui.ppf.PpfViewModel.SchemeItem
import `in`.synoren.myportfolio.ui.ppf.PpfViewModel.TransactionRow
import app.ui.common.LabelValueVerticalPair as HeaderLabelValue
import app.ui.common.LabelValuePair as LabelResourceValuePair
import app.ui.common.MpCard
import app.ui.common.MpHeaderCard
import app.ui.common.Space
import app.ui.common.VerticalSpace
import app.theme.LocalWideScreen
import app.resources.Strings
import app.ppf.TransactionsInPpfBottomSheet as PpfTransactionsSheet
import app.theme.LocalEdgeToEdge
import app.theme.MaterialThemeExt as MpTheme
import kotlinx.coroutines.launch

/**
 * Overflow button with a one-item dropdown menu. Whether the menu is open is kept as an int, 1 for
 * open and 0 for closed, and rememberSaveable carries it across configuration changes.
 */
@Composable
fun InvestmentsInPpfActions(
    onDeleteAccount: () -> Unit,
) {
    // Only 0 and 1 are ever written here, and the menu is expanded only when the value equals 1.
    var menuIndex by rememberSaveable { mutableIntStateOf(0) }
    Box {
        IconButton(onClick = { menuIndex = 1 }) {
            Icon(Icons.Default.MoreVert, contentDescription = null)
        }
        DropdownMenu(
            expanded = menuIndex == 1,
            onDismissRequest = { menuIndex = 0 }
        ) {
            // The menu is set closed before onDeleteAccount runs, so it is already dismissed
            // whatever the callback does next.
            DropdownMenuItem(
                text = { Text(stringResource(Strings.deleteAccount)) },
                onClick = {
                    menuIndex = 0
                    onDeleteAccount()
                }
            )
        }
    }
}

/**
 * When [expanded] is true the header row also shows deposits, interest and withdrawals,
 * and the expandable details leave them out.
 */
@Composable
private fun Summary(
    summary: PpfSummary,
    onOpenSettings: () -> Unit,
    expanded: Boolean = false
) {
    // This local toggle is separate from the expanded parameter. PpfList never passes expanded, so
    // on this screen the header row shows only current value and returns.
    var summaryExpanded by rememberSaveable { mutableStateOf(false) }
    MpHeaderCard(modifier = Modifier.padding(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // With expanded true the row holds five label/value pairs, and SpaceBetween spreads
            // them across the full width.
            if (expanded) {
                HeaderLabelValue(Strings.deposits, summary.deposits)
                HeaderLabelValue(Strings.interestEarned, summary.interestEarned)
                HeaderLabelValue(Strings.withdrawals, summary.withdrawals)
            }
            HeaderLabelValue(Strings.currentValue, summary.balance)
            HeaderLabelValue(Strings.returns, summary.irr)
        }
        // The detail block slides in and out with the default AnimatedVisibility transitions
        // whenever summaryExpanded changes.
        AnimatedVisibility(visible = summaryExpanded) {
            Column {
                Space(8.dp)
                // The three totals are skipped when the header row already shows them, so each
                // figure appears only once on the card.
                if (!expanded) {
                    LabelResourceValuePair(
                        label = Strings.totalDeposits,
                        value = summary.deposits
                    )
                    LabelResourceValuePair(
                        label = Strings.totalInterest,
                        value = summary.interestEarned
                    )
                    LabelResourceValuePair(
                        label = Strings.totalWithdrawals,
                        value = summary.withdrawals
                    )
                    Space(8.dp)
                }
                LabelResourceValuePair(
                    label = Strings.balance,
                    value = summary.balance
                )
                LabelResourceValuePair(
                    label = Strings.irr,
                    value = summary.irr
                )
                Space(8.dp)
                LabelResourceValuePair(
                    label = Strings.startDate,
                    value = summary.accountOpenedOn
                )
                LabelResourceValuePair(
                    label = Strings.maturityDate,
                    value = summary.accountCanBeClosedOn
                )
                Space(8.dp)
                LabelResourceValuePair(
                    label = Strings.maxLoan,
                    value = summary.maxLoan
                )
            }
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // One button toggles the details, and its label switches between show more and show
            // less to match the current state.
            TextButton(onClick = { summaryExpanded = !summaryExpanded }) {
                Text(
                    text = stringResource(
                        if (summaryExpanded) Strings.showLess else Strings.showMore
                    )
                )
            }
            // The settings button is shown only while the details are open, and it fades in and
            // out rather than sliding.
            AnimatedVisibility(
                visible = summaryExpanded,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                TextButton(onClick = onOpenSettings) {
                    Text(stringResource(Strings.settings))
                }
            }
        }
    }
}

/**
 * Draws one row for every item in transactions, in the order given. Picking and trimming the
 * recent items happens before this is called.
 */
@Composable
private fun RecentTransactions(
    transactions: List<TransactionRow>,
    onShowAll: () -> Unit
) {
    MpCard(modifier = Modifier.padding(8.dp)) {
        Text(
            text = stringResource(Strings.recentTransactions),
            fontWeight = FontWeight.Bold,
            style = MpTheme.typography.cardTitle
        )
        Space(16.dp)
        transactions.forEach { tx ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
            ) {
                // Date, type and amount are aligned on their text baselines, so the bodyLarge and
                // bodyMedium styles sit on one line.
                Text(
                    text = tx.date,
                    modifier = Modifier.alignByBaseline(),
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
                Space(16.dp)
                // Only the type column has a weight, so it takes the leftover width and is
                // ellipsized. The date and amount keep their full single-line width.
                Text(
                    text = tx.type,
                    modifier = Modifier
                        .alignByBaseline()
                        .weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
                Space(16.dp)
                Text(
                    text = tx.amount,
                    modifier = Modifier.alignByBaseline(),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
        HorizontalDivider(modifier = Modifier.padding(8.dp))
        TextButton(onClick = onShowAll) { Text(stringResource(Strings.viewAll)) }
    }
}

/**
 * Two labelled progress bars, one for the annual target and one for the maturity target. Each bar
 * reads its ratio through a lambda at draw time.
 */
@Composable
private fun Targets(
    targets: ProgressInfo
) {
    MpCard(modifier = Modifier.padding(8.dp)) {
        Text(
            text = stringResource(Strings.targets),
            fontWeight = FontWeight.Bold,
            style = MpTheme.typography.cardTitle
        )
        Space(16.dp)
        LabelResourceValuePair(
            label = Strings.annualTarget,
            value = targets.annualDescription
        )
        // An empty drawStopIndicator draws nothing at the end of the track.
        LinearProgressIndicator(
            progress = { targets.annualRatio },
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.secondary,
            drawStopIndicator = {}
        )
        Space(16.dp)
        LabelResourceValuePair(
            label = Strings.maturityTarget,
            value = targets.maturityDescription
        )
        LinearProgressIndicator(
            progress = { targets.maturityRatio },
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.secondary,
            drawStopIndicator = {}
        )
    }
}

/**
 * The card pads only vertically. The title, header row and item rows each add their own 8dp
 * horizontal padding, so a row's click area reaches the card edges.
 */
@Composable
private fun Comparison(
    comparison: List<SchemeItem>,
    selectAccount: (Long) -> Unit
) {
    MpCard(modifier = Modifier.padding(vertical = 8.dp)) {
        Text(
            text = stringResource(Strings.comparison),
            modifier = Modifier.padding(horizontal = 8.dp),
            fontWeight = FontWeight.Bold,
            style = MpTheme.typography.cardTitle
        )
        Space(16.dp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp, end = 8.dp, bottom = 8.dp)
        ) {
            // Column headers are drawn in a dimmed content colour.
            CompositionLocalProvider(
                LocalContentColor provides MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
            ) {
                // The weights are 2:1:1 for scheme, IRR and returns, the same as in the item rows
                // below, so the header columns line up with the values.
                Text(
                    text = stringResource(Strings.scheme),
                    modifier = Modifier.weight(2f),
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
                Space(16.dp)
                Text(
                    text = stringResource(Strings.comparisonIrr),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
                Space(16.dp)
                Text(
                    text = stringResource(Strings.returns),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // Applying clickable before padding puts the padding inside the touch area. A tap passes
        // that row's id to selectAccount.
        comparison.forEach { item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { selectAccount(item.id) }
                    .padding(8.dp)
            ) {
                Text(
                    text = item.schemeName,
                    modifier = Modifier.weight(2f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
                Space(16.dp)
                Text(
                    text = item.irr,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
                Space(16.dp)
                Text(
                    text = item.value,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PpfList(
    accountId: Long,
    onNavigate: (Destination) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The view model comes from viewModel(), so it is scoped to the current ViewModelStoreOwner
    // and shared by recompositions of this screen.
    val viewModel: PpfViewModel = viewModel()
    // Each stream gets a default value, so the cards have values to render even before data
    // arrives: an empty PpfSummary, empty lists and an empty ProgressInfo.
    val summary by viewModel.summaryLive.observeAsState(PpfSummary())
    val transactions by viewModel.transactionsLive.observeAsState(emptyList())
    val targets by viewModel.progressLive.observeAsState(ProgressInfo())
    val comparison by viewModel.schemesLive.observeAsState(emptyList())
    val scrollState = rememberScrollState()
    // This call is in the composable body, so it runs again on every recomposition, each time with
    // the same accountId.
    viewModel.setTipId(accountId)
    // Kept with plain remember, not rememberSaveable, so after an activity recreation the
    // transactions sheet starts closed.
    var showTransactions by remember { mutableStateOf(false) }
    // Setting skipPartiallyExpanded to true makes the sheet go straight to its fully expanded
    // state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    if (showTransactions) {
        // The sheet is composed outside the content check below. Its dismiss callback clears the
        // flag, which removes the sheet on the next recomposition.
        PpfTransactionsSheet(accountId, sheetState) { showTransactions = false }
    }
    // The scrolling content is composed only while this composition local reads true.
    if (LocalContentVisible.current) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The settings action builds its intent from the same accountId that the screen was
            // opened with.
            Summary(
                summary = summary,
                onOpenSettings = {
                    val intent = PpfSettingsActivity.newIntent(
                        context = context,
                        ppfId = accountId
                    )
                    context.startActivity(intent)
                }
            )

            // Each card after the summary is skipped when its data is empty: an empty list, or a
            // ProgressInfo whose hasData is false.
            if (transactions.isNotEmpty()) {
                RecentTransactions(transactions) {
                    // The flag is set from a coroutine launched in the composition's scope, and
                    // the sheet appears on the recomposition that follows.
                    scope.launch { showTransactions = true }
                }
            }

            if (targets.hasData) {
                Targets(targets)
            }

            if (comparison.isNotEmpty()) {
                // The id a comparison row reports is wrapped in Destination.MfPerformanceDetails
                // and passed to onNavigate.
                Comparison(comparison) { onNavigate(Destination.MfPerformanceDetails(it)) }
            }

            // Room below the content, plus the navigation bar inset when drawing edge to edge.
            val bottomSpace = if (!LocalWideScreen.current && LocalEdgeToEdge.current) {
                // The inset comes back in pixels and is converted with the current density. For
                // example, a 48px bottom inset at density 2.0 becomes 24dp, giving 96dp in total.
                val density = LocalDensity.current
                with(density) { WindowInsets.navigationBars.getBottom(density).toDp() } + 72.dp
            } else {
                // On wide screens, or when not drawing edge to edge, the bottom space is a flat
                // 72dp with no inset added.
                72.dp
            }
            // This spacer is the last child of the scrolling column, so the extra room scrolls
            // together with the cards.
            VerticalSpace(bottomSpace)
        }
    }
}
