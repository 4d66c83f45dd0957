/*
 * Shows two report cards, interest received and profit or loss on sale, for one sgbId within a
 * DateRange. SgbReports holds one SgbState per card in remembered Compose state. A LaunchedEffect
 * fills both states by querying the database on the IO dispatcher. Each loader walks a cursor,
 * builds one SgbItem per row and sums the amounts as BigDecimal. The cards then render a bold
 * total row followed by one row per item, and the profit or loss card also colors amounts by sign.
 */
package app.sgb

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.format.formatFinite
import app.format.getBigDecimal
import app.format.numberFormat
import app.portfolio.getDatabase
import app.resources.Strings
import app.theme.MaterialThemeExt
import app.ui.common.MpCard
import app.ui.composables.DateRange
import `in`.synoren.myportfolio.ui.LocalContentVisible
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate
import java.math.BigDecimal

@Composable
fun SgbReports(sgbId: Long, period: DateRange, modifier: Modifier = Modifier) {
    // Both states start as a default SgbState, so the cards draw their defaults first and redraw
    // once each loader assigns its result.
    var interestReceivedState by remember { mutableStateOf(SgbState()) }
    var plOnSaleState by remember { mutableStateOf(SgbState()) }

    val context = LocalContext.current
    // Keyed on sgbId and period, so changing either cancels any load in flight and restarts it.
    // The two loads run one after the other, which means the profit or loss card is updated only
    // after the interest query has finished.
    LaunchedEffect(sgbId, period) {
        interestReceivedState = loadInterestReceived(context, sgbId, period.dateFrom, period.dateTo)
        plOnSaleState = loadPlOnSale(context, sgbId, period.dateFrom, period.dateTo)
    }

    // When this is false nothing is emitted, but the LaunchedEffect above still runs, so the data
    // is ready once content becomes visible.
    if (LocalContentVisible.current) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            InterestReceived(state = interestReceivedState)
            PlOnSale(summary = plOnSaleState)
        }
    }
}

@Composable
private fun InterestReceived(state: SgbState) {

    // Two fraction digits, shared by the total row and every item row in this card.
    val nf =
        numberFormat(fractionDigits = 2)

    MpCard(
        modifier = Modifier
            .padding(8.dp),
    ) {
        // The label takes weight 1f, so it fills the leftover width and ellipsizes on one line.
        // The amount gets a minimum of 80dp and is right-aligned. Item rows use the same widths,
        // so totals and item amounts line up in one column.
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(Strings.interestReceived),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                state.total.formatFinite(nf),
                modifier = Modifier.widthIn(min = 80.dp),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // One row per item, in the order the cursor returned them. Only the title is shown; the
        // subtitle is not rendered here.
        state.sgb.forEach { item ->
            Row(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    item.title,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    item.amount.formatFinite(nf),
                    modifier = Modifier.widthIn(min = 80.dp),
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

}


@Composable
private fun PlOnSale(summary: SgbState) {

    val nf =
        numberFormat(fractionDigits = 2)

    MpCard(
        modifier = Modifier
            .padding(8.dp),
    ) {
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Picks the color by sign. A total of 12.5 uses positive, -3.0 uses negative, and 0.0
            // or NaN uses Unspecified (both comparisons are false for NaN), which falls back to
            // the text style's color.
            val color = when {
                summary.total > 0 -> MaterialThemeExt.colorScheme.positive
                summary.total < 0 -> MaterialThemeExt.colorScheme.negative
                else -> Color.Unspecified
            }
            Text(
                stringResource(Strings.plOnSale),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                summary.total.formatFinite(nf),
                modifier = Modifier.widthIn(min = 80.dp),
                color = color,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        summary.sgb.forEach { item ->
            Row(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each item is colored independently of the total, so a net positive total can
                // still list negative rows in the negative color.
                val color = when {
                    item.amount > 0 -> MaterialThemeExt.colorScheme.positive
                    item.amount < 0 -> MaterialThemeExt.colorScheme.negative
                    else -> Color.Unspecified
                }
                Text(
                    item.title,
                    modifier = Modifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    item.amount.formatFinite(nf),
                    modifier = Modifier.widthIn(min = 80.dp),
                    color = color,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

}

/**
 * Runs on Dispatchers.IO and reads the interestReceivedRows cursor. That cursor must expose
 * sgb_id, sgb_name, sgb_symbol and tgb_amount, otherwise getColumnIndexOrThrow throws before any
 * row is read. The use block closes the cursor even when a read throws.
 */
private suspend fun loadInterestReceived(
    context: Context, sgbId: Long, from: LocalDate, to: LocalDate,
): SgbState {
    return withContext(Dispatchers.IO) {
        val sgb = context.getDatabase().sgb
        val cursor = sgb.interestReceivedRows(sgbId, from, to)
        // The sum is kept as BigDecimal so that many two-decimal rows add exactly. For example,
        // 0.10 plus 0.20 gives exactly 0.30, where doubles would give 0.30000000000000004. The sum
        // is converted to Double only once, at the end.
        var total = BigDecimal.ZERO
        val entries = mutableListOf<SgbItem>()
        cursor.use { c ->
            val idColumnIndex = c.getColumnIndexOrThrow("sgb_id")
            val nameColumnIndex = c.getColumnIndexOrThrow("sgb_name")
            val symbolColumnIndex = c.getColumnIndexOrThrow("sgb_symbol")
            val amountColumnIndex = c.getColumnIndexOrThrow("tgb_amount")
            while (c.moveToNext()) {
                val id = c.getLong(idColumnIndex)
                val name = c.getString(nameColumnIndex)
                val symbol = c.getString(symbolColumnIndex)
                val amount = c.getBigDecimal(amountColumnIndex, 2)

                // The item stores its own amount as Double, while the running total keeps the
                // unconverted BigDecimal.
                val item = SgbItem(id = id, title = name, subtitle = symbol, amount = amount.toDouble())
                total += amount
                entries.add(item)
            }
        }

        // An empty cursor yields a total of zero and an empty list, so the card shows only its
        // header with 0.
        SgbState(total = total.toDouble(), sgb = entries)
    }
}

/**
 * Mirrors loadInterestReceived but reads netGainRows and the tgb_net_gain column. Amounts here can
 * be negative, which PlOnSale colors by sign.
 */
private suspend fun loadPlOnSale(
    context: Context, sgbId: Long, from: LocalDate, to: LocalDate,
): SgbState {
    return withContext(Dispatchers.IO) {
        val sgb = context.getDatabase().sgb
        val cursor = sgb.netGainRows(sgbId, from, to)
        var total = BigDecimal.ZERO
        val entries = mutableListOf<SgbItem>()
        cursor.use { c ->
            val idColumnIndex = c.getColumnIndexOrThrow("sgb_id")
            val nameColumnIndex = c.getColumnIndexOrThrow("sgb_name")
            val symbolColumnIndex = c.getColumnIndexOrThrow("sgb_symbol")
            val amountColumnIndex = c.getColumnIndexOrThrow("tgb_net_gain")
            while (c.moveToNext()) {
                val id = c.getLong(idColumnIndex)
                val name = c.getString(nameColumnIndex)
                val symbol = c.getString(symbolColumnIndex)
                val amount = c.getBigDecimal(amountColumnIndex, 2)

                val item = SgbItem(id = id, title = name, subtitle = symbol, amount = amount.toDouble())
                // Gains and losses net against each other. For example, rows of 150.00 and -40.25
                // total 109.75.
                total += amount
                entries.add(item)
            }
        }

        SgbState(total = total.toDouble(), sgb = entries)
    }
}
