/*
 * Draws the portfolio summary card from a PortfolioStatus. The colours come from the signs of the
 * change and the gain, and two shared formats turn the numbers into text. The top row holds three
 * label and value pairs. The bottom row shows the change and the gain as styled text, with their
 * absolute values and the sign carried only by colour.
 */
package app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.format.currencyFormat
import app.format.formatCappedOrDash
import app.format.formatFiniteOrDash
import app.format.percentFormat
import `in`.synoren.myportfolio.R
import app.theme.MaterialThemeExt
import kotlin.math.abs

/**
 * What the summary card shows: cost, value, the change since the last closing (valueChange, and
 * valueChangePercent as a ratio), total gain and IRR (a ratio; NaN when unknown).
 */
data class PortfolioStatus(
    val cost: Double = 0.0,
    val value: Double = 0.0,
    val valueChange: Double = 0.0,
    val valueChangePercent: Double = 0.0,
    val gain: Double = 0.0,
    val irr: Double = Double.NaN,
)

/**
 * Portfolio summary card with value, cost and IRR on top, the change since the last closing and the
 * gain below. It is clickable only when onClick is given.
 */
@Composable
fun OverviewStatus(
    status: PortfolioStatus,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    /**
     * Zero and NaN both fall to Unspecified, since NaN fails both comparisons, and the text then
     * keeps its inherited colour.
     */
    val valueColor =
        when {
            status.valueChange > 0 -> MaterialThemeExt.colorScheme.positive
            status.valueChange < 0 -> MaterialThemeExt.colorScheme.negative
            else -> Color.Unspecified
        }
    /**
     * Same rule as for the change: a gain of -500 selects the negative colour, and 0 or NaN
     * selects Unspecified.
     */
    val gainColor =
        when {
            status.gain > 0 -> MaterialThemeExt.colorScheme.positive
            status.gain < 0 -> MaterialThemeExt.colorScheme.negative
            else -> Color.Unspecified
        }
    /**
     * Value, cost, change and gain all share this format with fractionDigits 0. The IRR and the
     * change ratio share the percent format.
     */
    val currencyFormat = currencyFormat(fractionDigits = 0)
    val percentageFormat = percentFormat()

    /**
     * The bottom padding sits outside the card. The click handler is set before the inner 8 dp
     * padding, so the padded area also takes clicks. With no onClick, then adds an empty Modifier
     * and nothing is clickable.
     */
    MpHeaderCard(
        modifier = modifier.padding(bottom = 8.dp),
        contentModifier =
            Modifier.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(8.dp),
        content = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                LabelValueVerticalPair(
                    label = R.string.value,
                    value = status.value.formatFiniteOrDash(currencyFormat)
                )
                LabelValueVerticalPair(
                    label = R.string.cost,
                    value = status.cost.formatFiniteOrDash(currencyFormat)
                )
                // IRR goes through formatCappedOrDash rather than formatFiniteOrDash, so it is
                // formatted differently from the currency amounts.
                LabelValueVerticalPair(
                    label = R.string.irr,
                    value = status.irr.formatCappedOrDash(percentageFormat)
                )
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    buildAnnotatedString {
                        // The label takes bodySmall. The next pushed style is never popped, so
                        // both the amount and the ratio that follow take the bold coloured style.
                        pushStyle(MaterialTheme.typography.bodySmall.toSpanStyle())
                        append(stringResource(R.string.value_change) + " ")
                        pushStyle(
                            MaterialTheme.typography.bodyMedium.toSpanStyle()
                                .copy(color = valueColor, fontWeight = FontWeight.Bold)
                        )
                        // abs drops the sign. A change of -1200 shows as 1200 digits in the
                        // negative colour; the ratio follows after four spaces.
                        append(
                            "${abs(status.valueChange).formatFiniteOrDash(currencyFormat)}    "
                        )
                        // The ratio also drops its sign: -0.05 is formatted from 0.05 and takes
                        // the same colour as the amount.
                        append(abs(status.valueChangePercent).formatFiniteOrDash(percentageFormat))
                    }
                )
                Text(
                    buildAnnotatedString {
                        pushStyle(MaterialTheme.typography.bodySmall.toSpanStyle())
                        append(stringResource(R.string.gain) + " ")
                        pushStyle(
                            MaterialTheme.typography.bodyMedium.toSpanStyle()
                                .copy(color = gainColor, fontWeight = FontWeight.Bold)
                        )
                        // abs drops the sign here too: a gain of -500 shows as 500 in the negative
                        // colour.
                        append(abs(status.gain).formatFiniteOrDash(currencyFormat))
                    }
                )
            }
        }
    )
}
