/*
 * Shows a bottom sheet that lets the user choose purchase or sale for a stock, then opens
 * AddTransactionActivity for that choice. Tapping a row passes the row's position in choiceSet to
 * launchSgbTransaction. That call maps 0 to a new-purchase intent and 1 to a new-sale intent, and
 * any other value starts nothing. After launching, the sheet calls onDismissRequest, so the
 * caller's state decides whether it disappears. The layout is a title row, an adaptive grid of
 * choice rows and a full-width 1dp spacer at the end.
 */
package `in`.synoren.myportfolio.ui.sgb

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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChooseSgbTransactionType(portfolioId: Long, stockId: Long, onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    // Index in this list is the transaction type passed to launchSgbTransaction
    val choiceSet = listOf("Purchase", "Sale")
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 64.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.choose_transaction_type),
                style = MaterialTheme.typography.titleLarge
            )
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(280.dp)
        ) {
            itemsIndexed(choiceSet) { index, type ->
                Row(
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .clickable {
                            // The activity is started before the sheet is dismissed, using the
                            // context captured from LocalContext during composition.
                            launchSgbTransaction(context, portfolioId, stockId, index)
                            onDismissRequest()
                        }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        type,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            // maxLineSpan makes the spacer take a whole row of its own, whatever the column count.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Spacer(modifier = Modifier.height(1.dp))
            }
        }
    }
}

/**
 * Public entry point that only delegates to the private helper with unchanged arguments.
 */
fun launchSgbTransaction(context: Context, portfolioId: Long, stockId: Long, type: Int) {
    startSgbTransaction(context, portfolioId, stockId, type)
}

private fun startSgbTransaction(context: Context, portfolioId: Long, stockId: Long, type: Int) {
    // Only 0 and 1 have branches, so any other type value silently launches nothing.
    when (type) {
        0 -> context.startActivity(
            AddTransactionActivity.createNewPurchaseIntent(
                context,
                portfolioId,
                stockId
            )
        )

        1 -> context.startActivity(
            AddTransactionActivity.createNewSaleIntent(
                context,
                portfolioId,
                stockId
            )
        )
    }
}
