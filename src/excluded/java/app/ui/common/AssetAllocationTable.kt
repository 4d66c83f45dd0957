package app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.format.currencyFormat
import app.format.percentFormat

/**
 * The allocation as a table: one row per group of allocation.list with its amount and share of
 * allocation.amount; a tap on a group shows or hides its own entries.
 */
@Composable
fun AssetAllocationTable(allocation: AssetAllocation, modifier: Modifier = Modifier) {
    val amountFormat = currencyFormat(fractionDigits = 0)
    val shareFormat = percentFormat(maxFractionDigits = 1)
    var expanded by rememberSaveable { mutableStateOf("") }
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        AllocationRow(allocation.title, "", "", bold = true)
        for (group in allocation.list) {
            val share = if (allocation.amount == 0) 0.0 else group.amount.toDouble() / allocation.amount
            AllocationRow(group.title, amountFormat.format(group.amount), shareFormat.format(share), bold = false,
                modifier = Modifier.clickable { expanded = if (expanded == group.title) "" else group.title })
            if (expanded == group.title) {
                for (entry in group.list) {
                    val entryShare = if (allocation.amount == 0) 0.0 else entry.amount.toDouble() / allocation.amount
                    AllocationRow(entry.title, amountFormat.format(entry.amount), shareFormat.format(entryShare),
                        bold = false, modifier = Modifier.padding(start = 16.dp))
                }
            }
        }
    }
}

@Composable
private fun AllocationRow(title: String, amount: String, share: String, bold: Boolean, modifier: Modifier = Modifier) {
    val weight = if (bold) FontWeight.Bold else null
    Row(modifier = modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(title, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
            fontWeight = weight, style = MaterialTheme.typography.bodyMedium)
        Text(amount, modifier = Modifier.weight(0.6f), textAlign = TextAlign.End, fontWeight = weight,
            style = MaterialTheme.typography.bodyMedium)
        Text(share, modifier = Modifier.weight(0.4f), textAlign = TextAlign.End, fontWeight = weight,
            style = MaterialTheme.typography.bodyMedium)
    }
}
