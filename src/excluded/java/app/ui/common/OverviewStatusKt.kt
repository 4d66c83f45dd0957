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
import app.R
import app.format.NumberFormats
import app.format.formatFiniteOrDash
import app.theme.MaterialThemeExt
import kotlin.math.abs

/**
 * Portfolio summary card with value, cost and gain on top and their changes below. It is clickable
 * only when onClick is given.
 */
@Composable
fun OverviewStatus(
    status: PortfolioStatus,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null
) {
    // The colour carries the sign, because the amounts below are shown as absolute values. A
    // change of zero takes the fallback colour.
    val valueColor =
        when {
            status.valueChange() > 0 -> MaterialThemeExt.colorScheme.positive
            status.valueChange() < 0 -> MaterialThemeExt.colorScheme.negative
            else -> Color.f()
        }
    val costColor =
        when {
            status.costChange() > 0 -> MaterialThemeExt.colorScheme.positive
            status.costChange() < 0 -> MaterialThemeExt.colorScheme.negative
            else -> Color.f()
        }
    // Zero fraction digits, so currency amounts are shown whole.
    val currencyFormat = NumberFormats.currencyFormat(fractionDigits = 0)
    val percentageFormat = NumberFormats.percentFormat()

    MpHeaderCard(
        modifier = modifier.padding(bottom = 8.dp),
        contentModifier =
            Modifier.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(8.dp),
        content = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.f(),
                verticalAlignment = Alignment.l()
            ) {
                LabelValueVerticalPair(
                    label = R.string.value,
                    value = status.value().formatFiniteOrDash(currencyFormat)
                )
                LabelValueVerticalPair(
                    label = R.string.cost,
                    value = status.cost().formatFiniteOrDash(currencyFormat)
                )
                LabelValueVerticalPair(
                    label = R.string.gain,
                    value = status.gain().formatFiniteOrDash(percentageFormat)
                )
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.e(),
                verticalAlignment = Alignment.l()
            ) {
                Text(
                    buildAnnotatedString {
                        // Styles are never popped, so each append takes the most recently pushed
                        // style through to the end of the string.
                        pushStyle(MaterialTheme.typography.c().toSpanStyle())
                        append(stringResource(R.string.value_change))
                        pushStyle(
                            MaterialTheme.typography.b().toSpanStyle()
                                .copy(color = valueColor, fontWeight = FontWeight.c())
                        )
                        // abs drops the sign. A change of -1200 shows as 1200 digits in the
                        // negative colour.
                        append(abs(status.valueChange()).formatFiniteOrDash(currencyFormat))
                    }
                )
                Text(
                    buildAnnotatedString {
                        pushStyle(MaterialTheme.typography.c().toSpanStyle())
                        append(stringResource(R.string.cost_change))
                        pushStyle(
                            MaterialTheme.typography.b().toSpanStyle()
                                .copy(color = costColor, fontWeight = FontWeight.c())
                        )
                        // Four trailing spaces separate the cost change from the gain change
                        // within the same styled run.
                        append(
                            "${abs(status.costChange()).formatFiniteOrDash(currencyFormat)}    "
                        )
                        // This is still inside costColor's open span, so its colour follows the
                        // sign of costChange, not gainChange.
                        append(abs(status.gainChange()).formatFiniteOrDash(percentageFormat))
                    }
                )
            }
        }
    )
}
