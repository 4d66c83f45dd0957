/*
 * Shows one deposit's details in a full-height modal bottom sheet, with a top bar for going back
 * and a menu to edit, close or delete. DepositDetailsBottomSheet hosts the sheet and passes its
 * ColumnScope into DepositDetails, which loads the record through rememberDepositDetailsState and
 * draws nothing until a record is present. Each menu action runs the caller's callback first, then
 * animates the sheet away before onDismissRequest fires. The record is reloaded whenever the
 * deposit id or the value of RevisionCounter.getRevision() read at composition changes.
 */
package app.ui.deposits

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.portfolio.Deposits
import app.portfolio.RevisionCounter
import app.portfolio.DepositTable
import app.format.isOnOrBefore
import app.format.shortDateFormatter as dateFormatter
import app.format.formatFiniteOrDash as number
import app.format.numberFormat
import app.format.percentFormat
import app.format.formatInt as wholeNumber
import app.format.today
import app.format.yesNo
import app.resources.Strings
import app.ui.common.LabelValuePair as LabelResourceValuePair
import kotlinx.coroutines.launch

/**
 * Keeps one DepositDetailsState per deposit and starts a load for it; a change in either effect
 * key cancels the running load and starts a new one.
 */
@Composable
private fun rememberDepositDetailsState(depositId: Long): DepositDetailsState {
    val context = LocalContext.current
    // Keyed on depositId, so switching to another deposit builds a fresh state object rather than
    // reusing the previous deposit's one.
    val detailsState = remember(depositId) { DepositDetailsState() }

    // Adding the revision to the keys restarts the load when a recomposition reads a different
    // revision, even if the id is unchanged.
    LaunchedEffect(depositId, RevisionCounter.getRevision()) {
        detailsState.loadDepositDetails(context, depositId)
    }

    return detailsState
}

/**
 * columnScope is the sheet's ColumnScope, needed so the scrolling body can use weight(1f) and fill
 * the height left below the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DepositDetails(
    columnScope: ColumnScope,
    depositId: Long,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onClose: () -> Unit,
    onDelete: () -> Unit
) {
    val state = rememberDepositDetailsState(depositId)
    // While the state holds no record, this returns before anything is drawn, the top bar
    // included.
    val deposit = state.value ?: return

    // Used as an expression with no else branch, so a new DepositType constant must be mapped here
    // before the code compiles.
    val title = when (deposit.type) {
        DepositTable.DepositType.NSC -> Strings.depositTypeNsc
        DepositTable.DepositType.FD -> Strings.depositTypeFd
        DepositTable.DepositType.FRSB_2020_TAXABLE -> Strings.depositTypeFrsb2020Taxable
        DepositTable.DepositType.RD -> Strings.depositTypeRd
    }

    CenterAlignedTopAppBar(
        title = { Text(stringResource(title), overflow = TextOverflow.Ellipsis, maxLines = 1) },
        navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) }
        },
        actions = {
            OverflowMenu(deposit = deposit, onEdit = onEdit, onClose = onClose, onDelete = onDelete)
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = BottomSheetDefaults.ContainerColor)
    )

    // Zero fraction digits, so every amount below is shown as a whole number.
    val numberFormat = numberFormat(fractionDigits = 0)
    val percentFormat = percentFormat()
    // Whether the closing date has already been reached
    val isZeroAge = deposit.dateClose.isOnOrBefore(today())

    val itemModifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)

    Column(
        modifier = with(columnScope) { Modifier.weight(1f) }
            .verticalScroll(rememberScrollState())
    ) {
        LabelResourceValuePair(Strings.labelDateOpen, itemModifier, dateFormatter.print(deposit.dateOpen))
        // rateOfInterest is divided by 100 before formatting, so a stored 7.5 reaches
        // percentFormat as 0.075.
        LabelResourceValuePair(
            Strings.labelRateOfInterest,
            itemModifier,
            number(deposit.rateOfInterest / 100, format = percentFormat)
        )

        // Compounding duration is given in months
        val compounding = when (deposit.compoundingDuration) {
            1 -> "monthly"
            3 -> "quarterly"
            6 -> "semi-annually"
            12 -> "annually"
            else -> deposit.compoundingDuration.toString()
        }

        // Branches are checked in order: a zero rate shows a dash whatever the type, and
        // FRSB_2020_TAXABLE is matched before isCumulative. For example, a cumulative deposit with
        // compoundingDuration 3 reads "Yes; interest compounded quarterly", while a duration of 2
        // falls to else and gives "compounded 2".
        val qValue = when {
            deposit.rateOfInterest == 0.0 -> "–"
            deposit.type == DepositTable.DepositType.FRSB_2020_TAXABLE -> "No; Interest paid on Jan 1 and Jul 1"
            deposit.isCumulative -> "Yes; interest compounded $compounding"
            else -> "No; interest paid out $compounding"
        }
        LabelResourceValuePair(Strings.labelCumulative, itemModifier, qValue)

        // RD rows show the instalment amount, a dash, then the cost, such as 5000 – 30000; every
        // other type shows only the amount.
        val wValue = wholeNumber(deposit.amount, numberFormat) +
                if (deposit.type == DepositTable.DepositType.RD) " – ${wholeNumber(deposit.cost, numberFormat)}" else ""
        LabelResourceValuePair(Strings.labelAmount, itemModifier, wValue)

        // Shown only for cumulative deposits that are still open. The principal subtracted is the
        // amount, or for RD the result of Deposits.calcRdTotal over the open and close dates; e.g.
        // an amount of 10000 with maturityInterest 13000 shows 3000.
        if (deposit.isCumulative && !isZeroAge) {
            LabelResourceValuePair(
                Strings.labelMaturityInterest,
                itemModifier,
                number(deposit.maturityInterest - if (deposit.type == DepositTable.DepositType.RD)
                    Deposits.calcRdTotal(deposit.amount, deposit.dateOpen, deposit.dateClose, true) else deposit.amount, format = numberFormat)
            )
        }
        // The maturityInterest field is shown whole as the maturity value here and as the closing
        // value below, while the row above subtracts the principal from it.
        LabelResourceValuePair(Strings.labelMaturityValue, itemModifier, number(deposit.maturityInterest, format = numberFormat))
        if (!isZeroAge) {
            // For RD, the principal is its cost, the instalments paid to date that currentValue
            // holds. Other types count the amount once; interest earned is currentValue minus it.
            val totalDeposits = if (deposit.type == DepositTable.DepositType.RD) deposit.cost else deposit.amount
            // For example, a non-RD deposit with currentValue 10800 and amount 10000 shows 800.
            LabelResourceValuePair(
                Strings.labelInterestEarned,
                itemModifier,
                number(deposit.currentValue - totalDeposits, format = numberFormat)
            )
        }
        LabelResourceValuePair(Strings.labelDateClose, itemModifier, dateFormatter.print(deposit.dateClose))
        // Cumulative deposits, and any with a non-NaN prematureClosureCharges, show currentValue;
        // all others show the amount as a whole number instead.
        LabelResourceValuePair(
            Strings.labelCurrentValue, itemModifier,
            if (deposit.isCumulative || !deposit.prematureClosureCharges.isNaN())
                number(deposit.currentValue, format = numberFormat) else wholeNumber(
                deposit.amount,
                numberFormat
            )
        )
        // Once the closing date is reached, this row appears while the maturity-interest and
        // interest-earned rows above are hidden by their isZeroAge checks.
        if (isZeroAge) {
            LabelResourceValuePair(Strings.labelClosingValue, itemModifier, number(deposit.maturityInterest, format = numberFormat))
        }
        // Yes only when taxTreatment contains the exact substring S80C; the match is
        // case-sensitive.
        LabelResourceValuePair(Strings.labelTaxBenefit, itemModifier, deposit.taxTreatment.contains("S80C").yesNo())
        // Empty text fields show a dash so that every label keeps a visible value.
        LabelResourceValuePair(Strings.labelHolderName, itemModifier, deposit.accountHolder.ifEmpty { "–" })
        LabelResourceValuePair(Strings.labelBank, itemModifier, deposit.bank.ifEmpty { "–" })
        LabelResourceValuePair(Strings.labelAccountNumber, itemModifier, deposit.accountNumber.ifEmpty { "–" })
        LabelResourceValuePair(Strings.labelNominee, itemModifier, deposit.nominee.ifEmpty { "–" })
        LabelResourceValuePair(Strings.labelNote, itemModifier, deposit.note.ifEmpty { "–" })
        // The sheet's content insets are cleared, so this spacer adds the navigation bar height at
        // the bottom, keeping the last row clear of the bar when scrolled to the end.
        Spacer(
            Modifier.padding(
                WindowInsets.navigationBars.only(WindowInsetsSides.Bottom).asPaddingValues()
            )
        )
    }
}

/**
 * Hosts DepositDetails in a modal sheet that is hidden after each action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DepositDetailsBottomSheet(
    depositId: Long,
    onDismissRequest: () -> Unit,
    onEdit: () -> Unit,
    onClose: () -> Unit,
    onDelete: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Passing true skips the partially expanded state, so the sheet opens at full height.
    val sheetState = rememberModalBottomSheetState(true)
    // Animate the sheet away first and report the dismissal once it is hidden
    val internalOnDismiss = remember(scope, sheetState, onDismissRequest) {
        {
            // Checking isVisible on completion keeps onDismissRequest from firing if the hide was
            // cancelled and the sheet is still shown.
            scope.launch { sheetState.hide() }
                .invokeOnCompletion { if (!sheetState.isVisible) onDismissRequest() }
        }
    }
    // Dismissal by the sheet itself goes straight to onDismissRequest without internalOnDismiss.
    // RectangleShape and a null dragHandle give square corners and no handle, and
    // WindowInsets(left = 0.dp) applies no system insets to the content.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = sheetState,
        shape = RectangleShape,
        dragHandle = null,
        contentWindowInsets = { WindowInsets(left = 0.dp) }
    ) {
        // Each action runs the caller's callback before the hide animation starts.
        DepositDetails(
            columnScope = this,
            depositId = depositId,
            onBack = { internalOnDismiss() },
            onEdit = { onEdit(); internalOnDismiss() },
            onClose = { onClose(); internalOnDismiss() },
            onDelete = { onDelete(); internalOnDismiss() }
        )
    }
}

/**
 * The expanded flag uses rememberSaveable, so an open menu stays open across configuration
 * changes.
 */
@Composable
private fun OverflowMenu(
    deposit: Deposits.DepositRecord,
    onEdit: () -> Unit,
    onClose: () -> Unit,
    onDelete: () -> Unit
) {
    var expanded by rememberSaveable { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) { Icon(Icons.Default.MoreVert, null) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item runs its callback and then collapses the menu.
            DropdownMenuItem(text = { Text("Edit") }, onClick = { onEdit(); expanded = false })
            // FRSB_2020_TAXABLE deposits get no Close item, leaving only Edit and Delete.
            if (deposit.type != DepositTable.DepositType.FRSB_2020_TAXABLE) {
                DropdownMenuItem(text = { Text("Close") }, onClick = { onClose(); expanded = false })
            }
            DropdownMenuItem(text = { Text("Delete") }, onClick = { onDelete(); expanded = false })
        }
    }
}
