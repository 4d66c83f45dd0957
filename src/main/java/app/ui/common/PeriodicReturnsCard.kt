/*
 * Draws a card that lays out returns as a table with six equal-width columns: year, four quarters
 * and annual. A header row of string-resource labels comes first, then one data row per list
 * entry, in the order given. Each non-null value is multiplied by 100 and passed to
 * formatFiniteOrDash with a two-digit formatter. A null value shows an en dash without calling the
 * formatter.
 */
package app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import `in`.synoren.myportfolio.R
import app.format.formatFiniteOrDash
import app.format.numberFormat

@Composable
fun PeriodicReturnsCard(periodicReturns: List<PeriodicReturns>) {
    // An empty list returns before anything is emitted, so not even the card or its title appears.
    if (periodicReturns.isEmpty()) return

    // The formatter is built once per composition and shared by every cell. It asks for no
    // grouping separators and exactly two fraction digits, so all cells show the same number of
    // decimals.
    val format = numberFormat(grouping = false, minFractionDigits = 2, maxFractionDigits = 2)

    MpCard(modifier = Modifier.padding(8.dp)) {
        // The title is a literal string, while the column headers below come from string
        // resources.
        Text(
            text = "Periodic returns (%)",
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 16.dp)
        )

        // The header uses the same spacing and the same weight(1f) on each cell as the data rows.
        // That is what keeps headers over their values, so a change to one row layout must be made
        // in the other too.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the year cells ellipsize on overflow. The numeric cells are limited to one line
            // without an overflow setting.
            Text(
                text = stringResource(R.string.year),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge
            )

            // Quarter and annual headers are end-aligned to sit above the end-aligned numbers.
            Text(
                text = stringResource(R.string.quarter_1),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge
            )

            Text(
                text = stringResource(R.string.quarter_2),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge
            )

            Text(
                text = stringResource(R.string.quarter_3),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge
            )

            Text(
                text = stringResource(R.string.quarter_4),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge
            )

            Text(
                text = stringResource(R.string.annual),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge
            )
        }

        // Returns are stored as fractions and shown as percentages
        for(periodicReturn in periodicReturns) {
            // Rows follow list order; nothing here sorts entries or removes duplicate years.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = periodicReturn.year.toString(),
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )

                // A stored fraction of 0.025 becomes 2.5 before formatting, so the cell is
                // expected to read 2.50.
                Text(
                    text = periodicReturn.quarter1?.let { formatFiniteOrDash(it.toDouble() * 100, format) } ?: "–",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )

                Text(
                    text = periodicReturn.quarter2?.let { formatFiniteOrDash(it.toDouble() * 100, format) } ?: "–",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )

                Text(
                    text = periodicReturn.quarter3?.let { formatFiniteOrDash(it.toDouble() * 100, format) } ?: "–",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )

                Text(
                    text = periodicReturn.quarter4?.let { formatFiniteOrDash(it.toDouble() * 100, format) } ?: "–",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )

                // The annual value is read from its own field and is not computed from the four
                // quarter values here, so a row can show an annual figure while some quarters are
                // dashes.
                Text(
                    text = periodicReturn.annual?.let { formatFiniteOrDash(it.toDouble() * 100, format) } ?: "–",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
