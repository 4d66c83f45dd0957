/*
 * Lays out an asset allocation as text rows. A bold title comes first, then each group in bold
 * with its amount and its share of the whole, then that group's entries, indented, with their
 * share of the group. share does the division and AllocationRow draws every line.
 */
package app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.format.currencyFormat
import app.format.format
import app.format.formatFinite
import app.format.percentFormat

/**
 * An allocation as a table: each group with its amount and share of the total, and under it the
 * entries of the group with their share of the group.
 */
@Composable
fun AssetAllocationTable(allocation: AssetAllocation, modifier: Modifier = Modifier) {
    val money = currencyFormat(fractionDigits = 0)
    val percent = percentFormat(1)
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        AllocationRow(allocation.title, "", "", FontWeight.Bold)
        for (group in allocation.list) {
            // A group's share is taken against allocation.amount; for example, a group of 250 in a
            // total of 1000 gives 0.25 before formatting.
            AllocationRow(group.title, group.amount.format(money), share(group.amount, allocation.amount).formatFinite(percent), FontWeight.Bold)
            for (entry in group.list) {
                // Entries are indented by four spaces, and their share is of the group's amount,
                // not of the whole allocation.
                AllocationRow("    " + entry.title, entry.amount.format(money), share(entry.amount, group.amount).formatFinite(percent), FontWeight.Normal)
            }
        }
    }
}

/**
 * A zero whole gives 0.0 instead of dividing by zero, which for doubles would give NaN or
 * infinity.
 */
private fun share(part: Int, whole: Int): Double = if (whole == 0) 0.0 else part.toDouble() / whole

@Composable
private fun AllocationRow(title: String, amount: String, share: String, weight: FontWeight) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // The title takes the width left by the amount and share and is cut with an ellipsis; the
        // share text is never bold.
        Text(title, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
            fontWeight = weight, style = MaterialTheme.typography.bodyMedium)
        Text(amount, modifier = Modifier.padding(start = 8.dp), fontWeight = weight, style = MaterialTheme.typography.bodyMedium)
        Text(share, modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyMedium)
    }
}
