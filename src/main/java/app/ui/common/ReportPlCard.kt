/*
 * Draws a card with a bold total line and then one block per entry, each block colored by the sign
 * of its amount. The `expanded` flag is shared by the entry loop and the toggle button. While the
 * flag is false, the loop stops after the first `limit` entries. The button flips the flag, and
 * `animateContentSize` animates the resulting change in height.
 */
package app.ui.common

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.format.currencyFormat
import app.format.percentFormat
import app.format.formatCappedOrDash
import app.format.formatFiniteOrDash
import app.resources.Strings
import app.theme.MaterialThemeExt

/**
 * A `limit` of zero or below never matches an index in the loop and hides the toggle, so every
 * entry shows. For example, the default 0 gives a break index of -1.
 */
@Composable
fun ReportPlCard(
    title: String,
    pl: ReportPl,
    limit: Int = 0
) {
    // `rememberSaveable` keeps the expanded choice across recomposition and restored saved state,
    // so the list does not collapse on its own.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Amounts are shown with no fraction digits. Both formats are passed into every amount and irr
    // text below.
    val currencyNumberFormat = currencyFormat(fractionDigits = 0)
    val percentNumberFormat = percentFormat()

    MpCard(
        modifier = Modifier.padding(8.dp)
    ) {
        Column(
            modifier = Modifier.animateContentSize()
        ) {
            Row(
                modifier = Modifier.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The color follows the sign of the total. A zero amount, or NaN (for which both
                // comparisons are false), gets `Color.Unspecified` and keeps the default text
                // color.
                val color = when {
                    pl.amount > 0.0 -> MaterialThemeExt.colorScheme.primary
                    pl.amount < 0.0 -> MaterialThemeExt.colorScheme.error
                    else -> Color.Unspecified
                }
                // The title takes all width left over after the 80dp-minimum value column, and is
                // cut to one line with an ellipsis.
                Text(
                    modifier = Modifier.weight(1f),
                    text = title,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
                // The values stack right-aligned: the total, then the irr when present. The irr
                // takes the total's color, not one from its own sign.
                Column(
                    modifier = Modifier.widthIn(min = 80.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    Text(
                        text = formatFiniteOrDash(pl.amount, currencyNumberFormat),
                        color = color,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.End,
                        maxLines = 1
                    )
                    pl.irr?.let { irr ->
                        Text(
                            text = formatCappedOrDash(irr.toDouble(), percentNumberFormat),
                            color = color,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyLarge,
                            textAlign = TextAlign.End,
                            maxLines = 1
                        )
                    }
                }
            }
            // `withIndex` supplies the position that the truncation check at the end of each pass
            // compares against `limit`.
            for ((index, entry) in pl.entries.withIndex()) {
                Column(
                    modifier = Modifier.padding(vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Without a subtitle the title may use a second line
                    val titleLines = if (entry.subtitle.isEmpty()) 2 else 1
                    // Same sign rule as the total: positive uses primary, negative uses error, and
                    // zero or NaN stays unspecified.
                    val color = when {
                        entry.amount > 0.0 -> MaterialThemeExt.colorScheme.primary
                        entry.amount < 0.0 -> MaterialThemeExt.colorScheme.error
                        else -> Color.Unspecified
                    }
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Setting `minLines` equal to `maxLines` fixes the title's height, so a
                        // subtitle-less title reserves two lines even when its text is short.
                        Text(
                            modifier = Modifier.weight(1f),
                            text = entry.title,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = titleLines,
                            minLines = titleLines,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        Text(
                            modifier = Modifier.widthIn(min = 80.dp),
                            text = formatFiniteOrDash(entry.amount, currencyNumberFormat),
                            color = color,
                            style = MaterialTheme.typography.bodyLarge,
                            textAlign = TextAlign.End,
                            maxLines = 1
                        )
                    }
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // An empty subtitle adds no text here, but the row can still hold the
                        // entry's irr on the right.
                        if (entry.subtitle.isNotEmpty()) {
                            Text(
                                modifier = Modifier.weight(1f),
                                text = entry.subtitle.uppercase(),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialThemeExt.typography.subtitle
                            )
                        }
                        // The entry's irr is tinted by the entry amount's sign.
                        entry.irr?.let { irr ->
                            Text(
                                modifier = Modifier.widthIn(min = 80.dp),
                                text = formatCappedOrDash(irr, percentNumberFormat),
                                color = color,
                                style = MaterialTheme.typography.bodyLarge,
                                textAlign = TextAlign.End,
                                maxLines = 1
                            )
                        }
                    }
                }
                // Only the first [limit] entries are shown until expanded
                val truncate = index == limit - 1 && !expanded
                // The break comes after the entry is drawn, so index `limit - 1` is the last one
                // shown. With `limit` 3 and five entries, indices 0 to 2 appear.
                if (truncate) {
                    break
                }
            }

            // The toggle appears only when a positive limit is below the number of entries. Its label
            // flips between show more and show less.
            if (pl.entries.size > limit && limit > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 8.dp)
                )
                // Toggling the flag recomposes the card. The loop then either runs through all
                // entries or stops again at `limit`.
                TextButton(
                    onClick = { expanded = !expanded }
                ) {
                    Text(
                        text = stringResource(if (expanded) Strings.showLess else Strings.showMore)
                    )
                }
            }
        }
    }
}
