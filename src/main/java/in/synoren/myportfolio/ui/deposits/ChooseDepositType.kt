/*
 * Shows a bottom sheet of four deposit kinds and opens the add-deposit screen for the one tapped.
 * Each row's position in listItems is the selector that launchDepositActivity maps to a typed
 * factory on AddDepositActivity, so the list order and the when branches must stay aligned. After
 * the launch call, the sheet asks its caller to dismiss it.
 */
package `in`.synoren.myportfolio.ui.deposits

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.resources.Strings

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChooseDepositType(
    id: Long,
    onDismissRequest: () -> Unit,
) {
  val context = LocalContext.current
  // The order is the contract: index 0 opens NSC, 1 a fixed deposit, 2 FRSB, and 3 a recurring
  // deposit.
  val listItems = listOf(
      "National Savings Certificate (NSC)",
      "Fixed Deposit",
      "Floating Rate Savings Bonds 2020 (Taxable)",
      "Recurring Deposit",
  )

  ModalBottomSheet(
      onDismissRequest = onDismissRequest,
      sheetState = rememberModalBottomSheetState(
          skipPartiallyExpanded = true
      ),
  ) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 0.dp)
    ) {
      Text(
          text = stringResource(Strings.chooseDepositTypeTitle),
          style = MaterialTheme.typography.titleLarge,
      )
    }

    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 280.dp),
    ) {
      itemsIndexed(listItems) { index, item ->
        val clicked = remember(
            context,
            id,
            index,
            onDismissRequest,
        ) {
          {
            // This function will launch the AddDepositActivity.
            startDepositActivity(context, id, index)
            // Dismissal is only requested after the launch call; whether the sheet actually closes
            // is up to the caller's handler.
            onDismissRequest()
          }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clickable(
                    onClick = clicked,
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
          Text(
              text = item,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1,
              style = MaterialTheme.typography.bodyLarge,
          )
        }
      }

      item(
          span = { GridItemSpan(maxLineSpan) },
      ) {
        Spacer(modifier = Modifier.height(8.dp))
      }
    }
  }
}

/**
 * This public entry point forwards to the private launcher, so code outside this file can start
 * the same screens by index.
 */
fun startDepositActivity(context: Context, id: Long, which: Int) =
    launchDepositActivity(context, id, which)

private fun launchDepositActivity(
    context: Context,
    id: Long,
    which: Int,
) {
  // An index outside 0..3 matches only the else branch and starts nothing.
  when (which) {
    1 -> context.startActivity(AddDepositActivity.newFixedDepositIntent(context, id))
    2 -> context.startActivity(AddDepositActivity.newFrsbIntent(context, id))
    0 -> context.startActivity(AddDepositActivity.newNscIntent(context, id))
    3 -> context.startActivity(AddDepositActivity.newRecurringDepositIntent(context, id))
    else -> {}
  }
}
