/*
 * Renders a ReportSummary as a card with three titled sections: start investment and value; the
 * period's investment, withdrawal, gain on withdrawal and dividend; then end investment and value.
 * Every amount goes through formatFiniteOrDash with one shared number format, and 16 dp spacers
 * separate the sections.
 */
package app.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.format.numberFormat
import app.format.formatFiniteOrDash
import app.resources.Strings

@Composable
fun ReportSummaryCard(summary: ReportSummary) {
    // Requested with zero fraction digits and reused by all eight value rows, so every amount is
    // shown without decimals.
    val numberFormat = numberFormat(fractionDigits = 0)
    // The Investment and Value labels each appear twice, under the start and end titles, so those
    // rows are told apart only by their section heading.
    MpCard(
        modifier = Modifier.padding(8.dp),
        content = {
            Text(text = stringResource(Strings.summaryStartTitle), style = MaterialTheme.typography.bodyMedium)
            LabelValuePair(label = Strings.summaryInvestmentLabel, value = formatFiniteOrDash(summary.investmentOnStart, numberFormat))
            LabelValuePair(label = Strings.summaryValueLabel, value = formatFiniteOrDash(summary.valueOnStart, numberFormat))
            VerticalSpace(16.dp)
            Text(text = stringResource(Strings.summaryPeriodTitle), style = MaterialTheme.typography.bodyMedium)
            LabelValuePair(label = Strings.summaryInvestmentLabel, value = formatFiniteOrDash(summary.investment, numberFormat))
            LabelValuePair(label = Strings.summaryWithdrawalLabel, value = formatFiniteOrDash(summary.withdrawal, numberFormat))
            LabelValuePair(label = Strings.summaryGainOnWithdrawalLabel, value = formatFiniteOrDash(summary.gainOnWithdrawal, numberFormat))
            LabelValuePair(label = Strings.summaryDividendLabel, value = formatFiniteOrDash(summary.dividend, numberFormat))
            VerticalSpace(16.dp)
            Text(text = stringResource(Strings.summaryEndTitle), style = MaterialTheme.typography.bodyMedium)
            LabelValuePair(label = Strings.summaryInvestmentLabel, value = formatFiniteOrDash(summary.investmentOnEnd, numberFormat))
            LabelValuePair(label = Strings.summaryValueLabel, value = formatFiniteOrDash(summary.valueOnEnd, numberFormat))
        },
    )
}
