/*
 * Renders a card that tabulates trailing returns: a bold title, a header row, then one row per
 * TrailingReturn in list order. Every column in the header and data rows has weight 1f with the
 * same padding and 8dp spacing, so the columns line up. Numeric columns are right-aligned. Each
 * return is multiplied by 100 and then formatted through formatFiniteOrDash with one shared number
 * format.
 */
package app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.format.numberFormat
import app.format.formatFiniteOrDash
import app.resources.Strings

@Composable
fun TrailingReturnsCard(tr: List<TrailingReturn>) {
    // An empty list composes nothing at all, not even an empty card or its title.
    if(tr.isEmpty())
        return

    // Built once per composition and reused for both numeric columns of every row. It passes
    // grouping off and both the minimum and maximum fraction digits as 2.
    val numberStyle = numberFormat(grouping = false, minFractionDigits = 2, maxFractionDigits = 2)

    MpCard {
        // The title is a literal string, while the column headers come from Strings resources. Its
        // 16dp bottom padding separates it from the header row.
        Text(
            text = "Trailing returns (%)",
            modifier = Modifier
                .padding(8.dp, 8.dp, 8.dp, 16.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        //header
        Row(
            modifier = Modifier.padding(8.dp, 0.dp, 8.dp, 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Header cells use labelMedium and ellipsize, while data cells below use bodyMedium.
            // The return headers are end-aligned to sit over their numbers.
            Text(
                text = stringResource(Strings.period),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                text = stringResource(Strings.absoluteReturn),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                text = stringResource(Strings.annualisedReturn),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // Rows are emitted in list order with no key, so they are matched by position when the
        // list changes.
        for (t in tr) {
            Row(
                modifier = Modifier
                    .padding(8.dp, 0.dp, 8.dp, 8.dp)
                    .then(Modifier),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = t.period,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The stored return is scaled to a percent to match the title's "(%)". For
                // example, 0.0525 becomes 5.25 before formatting.
                Text(
                    text = (t.absoluteReturn * 100).formatFiniteOrDash(numberStyle),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
                // Same scaling as the absolute column: an annualised value of 0.1 is formatted
                // from 10.0.
                Text(
                    text = (t.annualisedReturn * 100).formatFiniteOrDash(numberStyle),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
