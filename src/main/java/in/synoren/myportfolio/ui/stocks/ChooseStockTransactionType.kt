/*
 * Shows a full-height modal bottom sheet that lists four transaction kinds for one stock in one
 * portfolio, and opens the matching AddTransactionActivity screen when a row is tapped. Each row's
 * position in the label list is passed as a type code to startTransactionActivity, which picks an
 * intent factory by that code. The label order and the when branches must therefore stay aligned.
 */
package `in`.synoren.myportfolio.ui.stocks

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import app.resources.Strings

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShowTransactionTypeSheet(stockId: Long, portfolioId: Long, onDismissRequest: () -> Unit) {
    // Read during composition so the click lambdas below can start an activity later, outside
    // composition.
    val context = LocalContext.current
    // A row's index is its type code: "Sale" sits at index 1, so tapping it reaches branch 1 and
    // newSaleIntent.
    val transactionTypes = listOf("Purchase", "Sale", "Bonus issue", "Dividend")
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Row(modifier = Modifier
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            Text(text = stringResource(Strings.transactionTypeTitle), style = MaterialTheme.typography.titleMedium)
        }
        // Fits as many columns of at least 280dp as the width allows: a 600dp-wide sheet gives two
        // columns, so labels sit side by side on wide screens.
        LazyVerticalGrid(columns = GridCells.Adaptive(280.dp),
            content = {

                itemsIndexed(transactionTypes) { index, transactionType ->
                    Row(modifier = Modifier.heightIn(min = 48.dp)
                        .clickable {
                            startTransactionActivity(context, stockId, portfolioId, index)
                            // Runs after the activity is started, so the sheet closes once the new
                            // screen has been requested.
                            onDismissRequest()
                        }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(text = transactionType, style = MaterialTheme.typography.bodyLarge)
                    }
                }

                item(
                    span = {
                        GridItemSpan(this.maxCurrentLineSpan)
                    }
                ) {
                    // The item takes whatever span is left on its line. With two columns the four
                    // labels fill two rows, so this spacer gets a full third row as bottom
                    // padding.
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        )
    }
}

// type is the index into the list of transaction type labels shown in the sheet
private fun startTransactionActivity(context: Context, stockId: Long, portfolioId: Long, type: Int) {
    // An index outside 0..3 matches no branch, so no activity starts.
    when (type) {
        0 -> context.startActivity(AddTransactionActivity.newPurchaseIntent(context, portfolioId, stockId))
        1 -> context.startActivity(AddTransactionActivity.newSaleIntent(context, portfolioId, stockId))
        2 -> context.startActivity(AddTransactionActivity.newBonusIssueIntent(context, portfolioId, stockId))
        3 -> context.startActivity(AddTransactionActivity.newDividendIntent(context, portfolioId, stockId))
    }
}
