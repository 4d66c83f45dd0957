/*
 * Loads one stock's summary figures from the database off the main thread and shows them as a
 * scrolling column of cards. StockSummary keys a LaunchedEffect on the portfolio, the stock and
 * the revision counter, runs loadList, and keeps the returned mixed-type list in Compose state.
 * Each element's runtime type picks the card composable that draws it. loadList runs its queries
 * in a fixed order and adds at most one item per query, so card order follows query order and a
 * query with no row leaves out its card. Amounts are computed as BigDecimal at scale 4 and turned
 * into Double for display, with NaN standing for ratios that cannot be computed.
 */
package app.stocks

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.format.today
import app.format.formatShortDate
import app.format.currencyFormat
import app.format.formatBigDecimalOrDash
import app.format.formatCappedOrDash
import app.format.formatFiniteOrDash
import app.format.formatIstDateTime
import app.format.formatIstTime
import app.format.getBigDecimal
import app.format.getDateTime
import app.format.getNullableDate
import app.format.getNullableDouble
import app.format.getString
import app.format.istZone
import app.format.isWhole
import app.format.numberFormat
import app.format.percentFormat
import app.portfolio.RevisionCounter
import app.portfolio.getDatabase
import app.resources.Strings
import app.theme.MaterialThemeExt
import app.ui.common.LabelValuePair
import app.ui.common.MpCard
import app.ui.common.Space
import ui.mutualfunds.NavSnapshot
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import kotlin.math.abs

@Composable internal fun StockSummary(portfolioId: Long, stockId: Long, contentPadding: PaddingValues) {
    val context = LocalContext.current
    // Starts empty, so until the first load finishes only the trailing spacer is drawn. Holding
    // List<Any> lets one list carry every card type.
    var items: List<Any> by remember { mutableStateOf(emptyList()) }

    // Reloads whenever the portfolio, the stock or RevisionCounter.getRevision() changes. A running
    // load is cancelled when a key changes.
    LaunchedEffect(portfolioId, stockId, RevisionCounter.getRevision()) {
        // Assigning the loaded list to state triggers recomposition; loadList itself switches to
        // the IO dispatcher, so the query work stays off the main thread.
        items = loadList(context, portfolioId, stockId)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {

        // Cards appear in the order loadList added them; any element type not matched below draws
        // nothing.
        for (stockSummaryItem in items) {
            when (stockSummaryItem) {
                is PerformanceSummary -> LatestPriceItem(stockSummaryItem)
                is NavSnapshot -> latestNavItem(stockSummaryItem)
                is OverallSummary -> OverallSummaryItem(stockSummaryItem)
                is UnitsInHandSummary -> UnitsInHandSummaryItem(stockSummaryItem)
                is DividendSummary -> DividendSummaryItem(stockSummaryItem)
                is UnitsRedeemedSummary -> UnitsRedeemedSummaryItem(stockSummaryItem)
                else -> {}
            }
        }

        Space(72.dp)
    }
}

/**
 * Shows what was received for units sold. When units is exactly zero, all three values show an en
 * dash instead of zero figures.
 */
@Composable private fun UnitsRedeemedSummaryItem(item: UnitsRedeemedSummary) {
    val amountFormat = currencyFormat(fractionDigits = 0)
    val irrFormat = percentFormat()

    val amount = if (item.units == 0.0) "\u2013" else formatFiniteOrDash(item.amount, amountFormat)
    val gain = if (item.units == 0.0) "\u2013" else formatFiniteOrDash(item.gain, amountFormat)
    // The gain percent goes through the capped formatter, as the IRR does in the other cards.
    val gainPercent = if (item.units == 0.0) "\u2013" else formatCappedOrDash(item.gainPercent, irrFormat)

    MpCard(contentModifier = Modifier.padding(8.dp)) {
        Text(text = stringResource(Strings.unitsRedeemedTitle), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)

        Space(8.dp)

        Row(Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                LabelValuePair(
                    label = Strings.investedLabel,
                    value = amount)
            }

            Space(16.dp)

            Column(Modifier.weight(1f)) {
                LabelValuePair(
                    label = Strings.gainLabel,
                    value = gain)
                LabelValuePair(
                    label = Strings.irrLabel,
                    value = gainPercent)
            }
        }
    }
}

/**
 * Draws the holdings card. The arrow and colour come from the sign of the day's value change; a
 * NaN change fails both comparisons and falls through to no arrow and unspecified colour.
 */
@Composable private fun UnitsInHandSummaryItem(item: UnitsInHandSummary) {

    val color: Color
    val change: String
    if (item.change > 0) {
        color = MaterialThemeExt.colorScheme.positive
        change = "\u25b2"
    } else if (item.change < 0) {
        color = MaterialThemeExt.colorScheme.negative
        change = "\u25bc"
    } else {
        color = Color.Unspecified
        change = ""
    }

    val amountFormat = currencyFormat(fractionDigits = 0)
    val wholeNumberFormat = numberFormat(fractionDigits = 0)
    val twoDecimalNumberFormat = numberFormat(fractionDigits = 2)
    val fourDecimalNumberFormat = numberFormat(fractionDigits = 4)
    val irrFormat = percentFormat()

    // Whole unit counts use no fraction digits and fractional counts use four, so 12.0 and 12.5
    // are printed at different precision.
    val units = formatFiniteOrDash(
        item.units,
        if (item.units.isWhole()) wholeNumberFormat else fourDecimalNumberFormat)
    val unitsOneYearBefore = formatFiniteOrDash(
        item.unitsOneYearBefore,
        if (item.unitsOneYearBefore.isWhole()) wholeNumberFormat else fourDecimalNumberFormat)

    // A non-zero change smaller than 1 in magnitude would round to 0 with the whole-number format,
    // so it is shown as "< 1"; for example -0.4 gives the down arrow with "< 1". A NaN change
    // fails the < 1 test and takes the first branch.
    val change0: String = if (item.change == 0.0 || !(abs(item.change) < 1)) {
            stringResource(Strings.valueChangeFormat, change, formatFiniteOrDash(abs(item.change), wholeNumberFormat))
        } else {
            stringResource(Strings.valueChangeFormat, change, "< 1")
        }

    MpCard(contentModifier = Modifier.padding(8.dp)) {
        Text(text = stringResource(Strings.unitsInHandTitle), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)

        Space(8.dp)

        Row(Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                LabelValuePair(
                    label = Strings.investedLabel,
                    value = formatFiniteOrDash(item.invested, amountFormat))
                LabelValuePair(
                    label = Strings.currentValueLabel,
                    value = formatFiniteOrDash(item.value, amountFormat))
                // Unlabelled row, so the coloured change sits directly under the current value.
                LabelValuePair(
                    label = "",
                    value = change0,
                    color = color)
                LabelValuePair(
                    label = Strings.unitsLabel,
                    value = units)
                LabelValuePair(
                    label = Strings.unitsOverOneYearLabel,
                    value = unitsOneYearBefore)
            }

            Space(16.dp)

            Column(Modifier.weight(1f)) {
                LabelValuePair(
                    label = Strings.gainLabel,
                    value = formatFiniteOrDash(item.gain, amountFormat))
                LabelValuePair(
                    label = Strings.irrLabel,
                    value = formatCappedOrDash(item.irr, irrFormat))
                // Blank placeholder row that lines the average price up with the units row in the
                // left column, which has one more row above it.
                LabelValuePair(
                    label = "",
                    value = "")
                LabelValuePair(
                    label = Strings.averagePriceLabel,
                    value = formatFiniteOrDash(item.averagePrice, twoDecimalNumberFormat))
            }
        }
    }
}

/**
 * Lifetime totals card: amount put in, gain including dividends and sales, and the overall IRR.
 */
@Composable private fun OverallSummaryItem(item: OverallSummary) {
    val amountFormat = currencyFormat(fractionDigits = 0)
    val irrFormat = percentFormat()
    MpCard(contentModifier = Modifier.padding(8.dp)) {
        Text(text = stringResource(Strings.overallSummaryTitle), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)

        Space(8.dp)

        Row(Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                LabelValuePair(
                    label = Strings.investedLabel,
                    value = formatFiniteOrDash(item.invested, amountFormat))
            }

            Space(16.dp)

            Column(Modifier.weight(1f)) {
                LabelValuePair(
                    label = Strings.gainLabel,
                    value = formatFiniteOrDash(item.gain, amountFormat))
                LabelValuePair(
                    label = Strings.irrLabel,
                    value = formatCappedOrDash(item.irr, irrFormat))
            }
        }
    }
}

/**
 * Dividend card. A zero dividend or zero units shows an en dash, and units use no fraction digits
 * when whole and four otherwise.
 */
@Composable private fun DividendSummaryItem(item: DividendSummary) {
    val amountFormat = currencyFormat(fractionDigits = 0)
    val decimalNumberFormat = numberFormat(fractionDigits = 0)
    val decimalNumberFormat2 = numberFormat(fractionDigits = 4)

    val dividend0 = if (item.dividend == 0.0) "\u2013" else formatFiniteOrDash(item.dividend, amountFormat)
    val units0 = if (item.units == 0.0) "\u2013" else {
        if (item.units.isWhole()) {
            formatFiniteOrDash(item.units, decimalNumberFormat)
        } else {
            formatFiniteOrDash(item.units, decimalNumberFormat2)
        }
    }

    MpCard(contentModifier = Modifier.padding(8.dp)) {
        Text(text = stringResource(Strings.dividendSummaryTitle), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)

        Space(8.dp)

        Row(Modifier.fillMaxWidth()) {
            Column(Modifier.weight(1f)) {
                LabelValuePair(
                    label = Strings.dividendLabel,
                    value = dividend0)
            }

            Space(16.dp)

            Column(Modifier.weight(1f)) {
                LabelValuePair(
                    label = Strings.unitsLabel,
                    value = units0)
            }
        }
    }
}

/**
 * Prefers the second snapshot, which loadList fills from the NSE columns, and falls back to the
 * first (BSE) only when the second is null. When both are null the card is drawn empty.
 */
@Composable fun LatestPriceItem(item: PerformanceSummary) {
    MpCard(modifier = Modifier.fillMaxWidth()) {
        item.second?.let {
            LatestPriceItemContent(stringResource(Strings.nseLabel), it)
        } ?: item.first?.let {
            LatestPriceItemContent(stringResource(Strings.bseLabel), it)
        }
    }
}

/**
 * Draws one exchange's price row: price, signed change with percentage, and update time. The arrow
 * and colour follow the same sign rule as the holdings card.
 */
@Composable fun LatestPriceItemContent(stockExchange: String, info: PerformanceSnapshot) {
    val color: Color
    val change: String
    if (info.change > 0) {
        color = MaterialThemeExt.colorScheme.positive
        change = "\u25b2"
    } else if (info.change < 0) {
        color = MaterialThemeExt.colorScheme.negative
        change = "\u25bc"
    } else {
        color = Color.Unspecified
        change = ""
    }

    val priceFormat = numberFormat(true, 2)
    val dayChangeFormat = numberFormat(false, 2)
    val dayChangePercentFormat = percentFormat()
    // The change text is blank when the change or rate is NaN, which loadList produces when the
    // close price is zero.
    val change2 = if (info.change.isNaN() || info.returnRate.isNaN()) "" else
        stringResource(Strings.priceChangeFormat, change, formatFiniteOrDash(abs(info.change), dayChangeFormat),
            formatFiniteOrDash(abs(info.returnRate), dayChangePercentFormat))

    // The update time is moved to istZone; when its date equals today() only the time is shown,
    // otherwise the date and time.
    val updateTime0: DateTime = info.updateTime.withZone(istZone)
    val istCurrentDate = updateTime0.toLocalDate()
    val isToday = istCurrentDate == today()
    val updateTime = if (isToday) updateTime0.formatIstTime() else updateTime0.formatIstDateTime()

    Row(Modifier.padding(8.dp)) {
        Text(text = stockExchange, modifier = Modifier.alignByBaseline(), overflow = TextOverflow.Ellipsis, maxLines = 1,
            style = MaterialTheme.typography.bodySmall)

        Column(Modifier.alignByBaseline()) {
            Row {
                Text(text = formatFiniteOrDash(info.price, priceFormat), modifier = Modifier.alignByBaseline(),
                    fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                Space(8.dp)
                Text(text = change2, modifier = Modifier.alignByBaseline(), color = color, maxLines = 1,
                    style = MaterialTheme.typography.labelSmall)
            }

            Text(text = stringResource(Strings.lastUpdatedFormat, updateTime), maxLines = 1, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * loadList fills first from the BSE columns and second from the NSE columns; either is null when
 * that exchange has no update time.
 */
data class PerformanceSummary(val first: PerformanceSnapshot?, val second: PerformanceSnapshot?)
/**
 * change is last price minus close price and returnRate is that change divided by the close, as a
 * fraction; both are NaN when the close is zero.
 */
data class PerformanceSnapshot(val price: Double, val change: Double, val returnRate: Double, val updateTime: DateTime)
/**
 * The remaining card models carry plain Doubles; irr and gainPercent are NaN when the database
 * value is null.
 */
private data class OverallSummary(val invested: Double, val gain: Double, val irr: Double)
private data class UnitsInHandSummary(val invested: Double, val value: Double, val change: Double, val gain: Double, val irr: Double,
    val units: Double, val averagePrice: Double, val unitsOneYearBefore: Double)
private data class DividendSummary(val dividend: Double, val units: Double)
private data class UnitsRedeemedSummary(val units: Double, val amount: Double, val gain: Double, val gainPercent: Double)

/**
 * Runs every query on Dispatchers.IO. Each cursor is closed by use, even if reading throws, and
 * only the first row of each result is read.
 */
private suspend fun loadList(context: Context, portfolioId: Long, stockId: Long): List<Any> = withContext(Dispatchers.IO) {
    val list = ArrayList<Any>()
    val database = context.getDatabase()
    database.stocks.getBseNseLatestPrices(stockId).use { cursor ->
        if (cursor.moveToFirst()) {
            val bseCurrentPrice = cursor.getBigDecimal("st_bse_last_price", 4)
            val bseClosePrice = cursor.getBigDecimal("st_bse_close_price", 4)
            val bseUpdateTime =  cursor.getDateTime("st_bse_update_time")
            // compareTo is used because BigDecimal.equals also compares scale. Example: last 105.5
            // and close 100 give a change of 5.5 and a change percent of 0.055.
            val bseChange = if (bseClosePrice.compareTo(BigDecimal.ZERO) == 0) Double.NaN else bseCurrentPrice.subtract(bseClosePrice).toDouble()
            val bseChangePercent = if (bseChange.isNaN()) Double.NaN else bseChange / bseClosePrice.toDouble()

            // A snapshot is built only when its update time is present; the price fields alone do
            // not make one.
            val bse: PerformanceSnapshot? = if (bseUpdateTime == null) null else
                PerformanceSnapshot(bseCurrentPrice.toDouble(), bseChange, bseChangePercent, bseUpdateTime)

            val nseCurrentPrice = cursor.getBigDecimal("st_nse_last_price", 4)
            val nseClosePrice = cursor.getBigDecimal("st_nse_close_price", 4)
            val nseUpdateTime =  cursor.getDateTime("st_nse_update_time")
            val nseChange = if (nseClosePrice.compareTo(BigDecimal.ZERO) == 0) Double.NaN else nseCurrentPrice.subtract(nseClosePrice).toDouble()
            val nseChangePercent = if (nseChange.isNaN()) Double.NaN else nseChange / nseClosePrice.toDouble()

            val nse: PerformanceSnapshot? = if (nseUpdateTime == null) null else
                PerformanceSnapshot(nseCurrentPrice.toDouble(), nseChange, nseChangePercent, nseUpdateTime)

            list.add(PerformanceSummary(bse, nse))
        }
    }

    /**
     * This lookup must run before the scheme query, because it supplies the ISIN used to find the
     * matching fund.
     */
    var isin = ""
    database.stocks.getStockById(stockId).use { cursor ->
        if (cursor.moveToFirst()) isin = cursor.getString("st_isin")
    }

    /**
     * getSchemeByIsin can return null, in which case the NAV card is left out.
     */
    database.mutualFunds.getSchemeByIsin(isin)?.use { cursor ->
        if (cursor.moveToFirst()) {
            val navFormat = numberFormat(true, 4)
            val decimalNumberFormat = numberFormat(false, 4)
            val changePercentFormat = percentFormat()

            val nullableSnapshotDate = cursor.getNullableDate("sc_nav_date")
            val navCurrent = cursor.getBigDecimal("sc_nav", 4)
            val navPrevious = cursor.getBigDecimal("sc_nav_prev", 4)
            // Same change rule as the exchange prices, against the previous NAV; a zero previous
            // NAV makes both change and performance NaN.
            val navChange = if (navPrevious.compareTo(BigDecimal.ZERO) == 0) Double.NaN else navCurrent.subtract(navPrevious).toDouble()
            val navPerformance = if (navChange.isNaN()) Double.NaN else navChange / navPrevious.toDouble()
            val snapshotDate = nullableSnapshotDate
            // No NAV card is added when the NAV date is null, even if NAV values exist.
            if (snapshotDate != null) {
                val navChangeSymbol = if (navChange > 0) "\u25b2" else if (navChange < 0) "\u25bc" else ""
                // Built here as finished text: arrow, absolute change and absolute percentage, or
                // an empty string when either figure is NaN or infinite.
                val navChangeFormatted = 
                    if (navChange.isInfinite() || navChange.isNaN() || navPerformance.isInfinite() || navPerformance.isNaN()) ""
                    else "$navChangeSymbol ${formatFiniteOrDash(abs(navChange), decimalNumberFormat)} (${formatFiniteOrDash(abs(navPerformance), changePercentFormat)})"

                list.add(NavSnapshot(
                    nav = formatBigDecimalOrDash(navCurrent, navFormat),
                    date = "(as on ${snapshotDate.formatShortDate()})",
                    change = navChangeFormatted,
                    rank = if (navChange.isNaN()) 0 else navChange.compareTo(0.0)))
            }
        }
    }

    database.stocks.getStockSummary(portfolioId, stockId).use { cursor ->
        if (cursor.moveToFirst()) {
            val inFlow = cursor.getBigDecimal("ts_amount", 4)
            val lump = cursor.getBigDecimal("ts_v_latest_value", 4)
            val dividend = cursor.getBigDecimal("ts_v_dividend", 4)
            val flow = cursor.getBigDecimal("ts_v_units_sold_value", 4)
            // Total value counts what is still held, dividends received and proceeds of units
            // sold. Example: amount 1000, latest value 900, dividend 50, sold value 200 gives
            // value 1150 and gain 150.
            val value = lump.add(dividend).add(flow)
            val gain = value.subtract(inFlow)
            // A null IRR becomes NaN.
            val irr = cursor.getNullableDouble("ir_st_irr_o") ?: Double.NaN
            list.add(OverallSummary(inFlow.toDouble(), gain.toDouble(), irr))
        }
    }

    database.stocks.getStockHoldings1y(portfolioId, stockId).use { cursor ->
        if (cursor.moveToFirst()) {
            val inFlow = cursor.getBigDecimal("st_v_amount_invested", 4)
            val units = cursor.getBigDecimal("st_v_units_in_hand", 4)
            val unitsOneYearBefore = cursor.getBigDecimal("st_v_units_in_hand_ot1y", 4)
            val irr = cursor.getNullableDouble("ir_st_irr_h") ?: Double.NaN
            val unitPrice = cursor.getBigDecimal("st_price", 4)
            // Current value is price times units rounded half-up to scale 4.
            val value = unitPrice.multiply(units).setScale(4, RoundingMode.HALF_UP)
            val unitPricePrevious = cursor.getBigDecimal("st_price_prev", 4)
            // The day's change is today's value minus the same units at the previous price.
            // Example: 10 units at 105 against 100 gives 50.
            val priceChange = value.subtract(unitPricePrevious.multiply(units).setScale(4, RoundingMode.HALF_UP))
            val gain = value.subtract(inFlow)
            // Zero units gives an average price of zero instead of dividing by zero, which would
            // throw. Otherwise the result keeps the scale of the invested amount and rounds
            // half-up.
            val averagePrice = if (units.compareTo(BigDecimal.ZERO) == 0) BigDecimal.ZERO else inFlow.divide(units, RoundingMode.HALF_UP)
            list.add(UnitsInHandSummary(inFlow.toDouble(), value.toDouble(), priceChange.toDouble(), gain.toDouble(), irr,
                units.toDouble(), averagePrice.toDouble(), unitsOneYearBefore.toDouble()))
        }
    }

    database.stocks.getDividendAndBonusTotals(portfolioId, stockId).use { cursor ->
        if (cursor.moveToFirst()) {
            // Columns are read by position: index 0 is the dividend total and index 1 the units.
            val dividend = cursor.getDouble(0)
            val units = cursor.getDouble(1)
            list.add(DividendSummary(dividend, units))
        }
    }

    database.stocks.getSaleIrrInputs(portfolioId, stockId).use { cursor ->
        if (cursor.moveToFirst()) {
            val units = cursor.getBigDecimal(0, 4)
            val amount = cursor.getBigDecimal(1, 4)
            // Gain is the column 2 value minus the amount read from column 1.
            val gain = cursor.getBigDecimal(2, 4).subtract(amount)
            // A null percentage in column 3 becomes NaN.
            val gainPercent = (if (cursor.isNull(3)) null else cursor.getDouble(3)) ?: Double.NaN
            list.add(UnitsRedeemedSummary(units.toDouble(), amount.toDouble(), gain.toDouble(), gainPercent))
        }
    }

    /**
     * The collected list is the result of withContext and is handed back to StockSummary on the
     * caller's dispatcher.
     */
    list
}

/**
 * The latest NAV of the fund that shares the stock's ISIN (an ETF), with its change.
 */
@Composable private fun latestNavItem(item: NavSnapshot) {
    // Positive rank gives the positive colour and negative rank the negative one; zero, which
    // covers NaN changes, leaves the colour unspecified.
    val color = when {
        item.rank > 0 -> MaterialThemeExt.colorScheme.positive
        item.rank < 0 -> MaterialThemeExt.colorScheme.negative
        else -> Color.Unspecified
    }
    MpCard(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(8.dp)) {
            Text(text = stringResource(Strings.latestNavLabel), modifier = Modifier.alignByBaseline(), maxLines = 1,
                style = MaterialTheme.typography.bodySmall)
            Column(Modifier.alignByBaseline()) {
                Row {
                    Text(text = item.nav, modifier = Modifier.alignByBaseline(), fontWeight = FontWeight.Bold, maxLines = 1,
                        style = MaterialTheme.typography.labelSmall)
                    Space(8.dp)
                    Text(text = item.change, modifier = Modifier.alignByBaseline(), color = color, maxLines = 1,
                        style = MaterialTheme.typography.labelSmall)
                }
                Text(text = item.date, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
