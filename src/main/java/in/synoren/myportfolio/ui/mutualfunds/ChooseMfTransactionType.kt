/*
 * Shows a bottom sheet listing mutual fund transaction kinds for one asset and, on a tap, starts
 * the matching entry screen and then closes the sheet. ChooseMfTransactionType builds the option
 * list, lays it out in a grid, and passes the tapped row's position to openTransaction, which maps
 * that position to an intent. The list order and the branches in openTransaction must stay
 * aligned, since only the index travels between them.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import `in`.synoren.myportfolio.R

/**
 * A transactionFilter of -1 is the default and means no filter; any other value shows the full
 * list and is passed unchanged to whichever screen is opened.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChooseMfTransactionType(
    assetId: Long,
    transactionFilter: Long = -1L,
    onDismissRequest: () -> Unit,
) {
    val context = LocalContext.current
    // Without a filter only new investments can be recorded
    val options = if (transactionFilter == -1L) {
        listOf(
            "Investment",
            "SIP",
        )
    } else {
        // These positions are what openTransaction switches on: "Redemption" sits at index 4 and
        // so opens the redemption intent, and inserting or reordering an entry shifts every later
        // mapping.
        listOf(
            "Investment",
            "SIP",
            "Dividend (Units)",
            "Dividend (Amount)",
            "Redemption",
            "SWP",
            "Switch",
        )
    }

    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 64.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.choose_transaction_type),
                style = MaterialTheme.typography.titleLarge,
            )
        }

        LazyVerticalGrid(
            columns = GridCells.Adaptive(280.dp),
        ) {
            itemsIndexed(options) { index, option ->
                Row(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .clickable {
                            // The context was read from composition earlier because the click
                            // lambda is not composable and cannot read LocalContext itself.
                            openTransaction(
                                context = context,
                                assetId = assetId,
                                transactionFilter = transactionFilter,
                                type = index,
                            )
                            // The sheet closes right after the activity starts, so coming back
                            // from the entry screen does not show the chooser again.
                            onDismissRequest()
                        }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = option,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }

            // The spacer spans every column, so the bottom gap appears once below the grid rather
            // than inside one cell.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

private fun openTransaction(
    context: Context,
    assetId: Long,
    transactionFilter: Long,
    type: Int,
) {
    // An index outside 0 to 6 matches no branch, so nothing is started.
    when (type) {
        0 -> context.startActivity(AddTransactionActivity.newInvestmentIntent(context, assetId, transactionFilter))
        1 -> context.startActivity(AddSystematicPlanActivity.newSipIntent(context, assetId, transactionFilter))
        2 -> context.startActivity(AddTransactionActivity.newDividendReinvestmentIntent(context, assetId, transactionFilter))
        3 -> context.startActivity(AddTransactionActivity.newDividendPayoutIntent(context, assetId, transactionFilter))
        4 -> context.startActivity(AddTransactionActivity.newRedemptionIntent(context, assetId, transactionFilter))
        5 -> context.startActivity(AddSystematicPlanActivity.newSwpIntent(context, assetId, transactionFilter))
        6 -> context.startActivity(AddSwitchActivity.newIntent(context, assetId, transactionFilter))
    }
}
