/*
 * Builds the summary screen for one SGB holding in a portfolio. A suspend loader reads price,
 * summary and redemption cursors on the IO dispatcher and turns each row it finds into a typed
 * item. A composable then lays those items out as cards, reloading whenever the portfolio id, the
 * SGB id or the revision counter value changes. Items live in a list of Any and are dispatched by
 * type, so cards appear in the order loadList appends them, and a section whose cursor is empty is
 * left out. Amounts are computed in BigDecimal and turned into Double only when the private data
 * holders are built, with NaN marking values that cannot be computed.
 */
package app.sgb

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
import androidx.compose.ui.unit.dp
import app.ui.common.HorizontalSpace
import app.ui.common.LabelValuePair
import app.ui.common.MpCard
import app.ui.common.Space
import app.ui.common.VerticalSpace
import app.format.currencyFormat
import app.format.numberFormat
import app.format.formatCappedOrDash
import app.format.formatFiniteOrDash
import app.format.getBigDecimal
import app.format.getDateTime
import app.format.getNullableDate
import app.format.getNullableDouble
import app.format.isWhole
import app.format.percentFormat
import app.portfolio.RevisionCounter
import app.portfolio.getDatabase
import app.resources.Strings
import app.stocks.PerformanceSnapshot
import app.stocks.PerformanceSummary
import app.stocks.LatestPriceItem
import app.theme.MaterialThemeExt
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the overall card with the invested amount on the left and gain and IRR on the right,
 * amounts formatted with no decimals.
 */
@Composable
private fun OverallSummaryItem(summary: OverallSummary) {
    val amountFormat = currencyFormat(fractionDigits = 0)

    val irrFormat = percentFormat()

    MpCard(
        modifier = Modifier.fillMaxWidth(),
        contentModifier = Modifier.padding(8.dp)
    ) {
        Text(
            text = stringResource(Strings.overallSummary),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
        VerticalSpace(8.dp)
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1F)) {
                LabelValuePair(
                    Strings.amountInvested, value =
                    formatFiniteOrDash(summary.amountInvested, amountFormat)
                )
            }
            HorizontalSpace(16.dp)
            Column(modifier = Modifier.weight(1F)) {
                LabelValuePair(Strings.gain, value = formatFiniteOrDash(summary.gain, amountFormat))
                LabelValuePair(Strings.irr, value = formatCappedOrDash(summary.irr, irrFormat))
            }
        }
    }
}

@Composable
fun SgbSummary(portfolioId: Long, sgbId: Long, contentPadding: PaddingValues) {
    val context = LocalContext.current
    // Starts empty, so until the first load finishes only the trailing space is drawn; each load
    // replaces the whole list at once.
    var items by remember { mutableStateOf(emptyList<Any>()) }

    // Because the revision value is a key, a new revision restarts this effect; changing keys
    // cancels a load still running, so its result never lands.
    LaunchedEffect(portfolioId, sgbId, RevisionCounter.getRevision()) {
        items = loadList(context, portfolioId, sgbId)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The when has no else branch, so an item of any other type draws nothing.
        items.forEach { item ->
            when (item) {
                is PerformanceSummary -> {
                    LatestPriceItem(item)
                }

                is OverallSummary -> {
                    OverallSummaryItem(item)
                }

                is UnitsInHandSummary -> {
                    UnitsInHandSummaryItem(item)
                }

                is UnitsRedeemedSummary -> {
                    UnitsRedeemedSummaryItem(item)
                }
            }
        }
        Space(72.dp)
    }
}

/**
 * Shows the units-in-hand card: cost, value, day change and units on the left, gain, IRR and
 * average price on the right.
 */
@Composable
private fun UnitsInHandSummaryItem(summary: UnitsInHandSummary) {
    val compositeColor: Color
    val sign: String
    // A NaN day change fails both comparisons and falls to the last branch, getting no arrow and
    // an unspecified colour.
    if (summary.dayChange > 0.0) {
        compositeColor = MaterialThemeExt.colorScheme.positive
        sign = "▲"
    } else if (summary.dayChange < 0.0) {
        compositeColor = MaterialThemeExt.colorScheme.negative
        sign = "▼"
    } else {
        compositeColor = Color.Unspecified
        sign = ""
    }

    val amountFormat = currencyFormat(fractionDigits = 0)

    val wholeFormat = numberFormat(fractionDigits = 0)

    val priceFormat = numberFormat(fractionDigits = 2)

    val quantityFormat = numberFormat(fractionDigits = 4)

    val irrFormat = percentFormat()

    // Changes below one (in absolute value) are shown as "< 1" rather than rounded to zero
    val gainValue = if (summary.dayChange == 0.0 || !(abs(summary.dayChange) < 1.0)) {
        // Reached for zero, for magnitudes of one or more, and for NaN, since !(NaN < 1.0) is
        // true; for example -12.6 shows ▼ with 12.6 formatted without decimals.
        stringResource(Strings.valueChangeFormat, sign, formatFiniteOrDash(abs(summary.dayChange), wholeFormat))
    } else {
        // For example 0.4 shows ▲ with "< 1", and -0.4 shows ▼ with "< 1".
        stringResource(Strings.valueChangeFormat, sign, "< 1")
    }
    // Whole unit counts such as 10.0 use no decimals, while fractional ones such as 2.5 use four
    // decimal places.
    val maturityValue = summary.units.let {
        formatFiniteOrDash(it, if (it.isWhole()) wholeFormat else quantityFormat)
    }

    MpCard(
        modifier = Modifier.fillMaxWidth(),
        contentModifier = Modifier.padding(8.dp)
    ) {
        Text(
            text = stringResource(Strings.unitsInHand),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
        VerticalSpace(8.dp)
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.weight(1F)
            ) {
                LabelValuePair(
                    Strings.amountInvested, value =
                    formatFiniteOrDash(summary.amountInvested, amountFormat)
                )
                LabelValuePair(
                    Strings.currentValue, value =
                    formatFiniteOrDash(summary.currentValue, amountFormat)
                )
                // An unlabelled row directly under current value carries the day change, tinted by
                // its direction.
                LabelValuePair("", gainValue, color = compositeColor)
                LabelValuePair(Strings.units, value = maturityValue)
            }
            HorizontalSpace(16.dp)
            Column(
                modifier = Modifier.weight(1F)
            ) {
                LabelValuePair(
                    Strings.gain, value =
                    formatFiniteOrDash(summary.gain, amountFormat)
                )
                LabelValuePair(
                    Strings.irr, value =
                    formatCappedOrDash(summary.irr, irrFormat)
                )
                // The blank pair keeps average price on the same row as units in the left column,
                // since each column otherwise has four rows.
                LabelValuePair("", "")
                LabelValuePair(
                    Strings.averagePrice, value =
                    formatFiniteOrDash(summary.averagePrice, priceFormat)
                )
            }
        }
    }
}

/**
 * Shows the redeemed card, swapping every value for a dash when the item's units field is zero.
 */
@Composable
private fun UnitsRedeemedSummaryItem(summary: UnitsRedeemedSummary) {
    val amountFormat = currencyFormat(fractionDigits = 0)

    val irrFormat = percentFormat()

    // Nothing redeemed yet: show dashes instead of zeros
    val amountValue = if (summary.units == 0.0) "–" else formatFiniteOrDash(summary.amountInvested, amountFormat)
    val gainValue = if (summary.units == 0.0) "–" else formatFiniteOrDash(summary.gain, amountFormat)
    val irrValue = if (summary.units == 0.0) "–" else formatCappedOrDash(summary.irr, irrFormat)

    MpCard(
        modifier = Modifier.fillMaxWidth(),
        contentModifier = Modifier.padding(8.dp)
    ) {
        Text(
            text = stringResource(Strings.unitsRedeemed),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
        VerticalSpace(8.dp)
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1F)) {
                LabelValuePair(Strings.amountInvested, value = amountValue)
            }
            HorizontalSpace(16.dp)
            Column(modifier = Modifier.weight(1F)) {
                LabelValuePair(Strings.gain, value = gainValue)
                LabelValuePair(Strings.irr, value = irrValue)
            }
        }
    }
}


/**
 * Runs all queries on the IO dispatcher and returns the cards in display order, with each cursor
 * closed by use after reading its first row.
 */
private suspend fun loadList(
    context: Context,
    portfolioId: Long,
    sgbId: Long
) = withContext(Dispatchers.IO) {
    val list = mutableListOf<Any>()

    context.getDatabase().apply {
        sgb.sgbPriceCursor(sgbId).use {
            if (it.moveToFirst()) {
                val priceDate = (it.getNullableDate("sgb_price_date"))
                val price = it.getBigDecimal("sgb_price", 4)
                val prevPrice = it.getBigDecimal("sgb_price_prev", 4)
                val priceTime = it.getDateTime("sgb_price_update_time")

                // A zero previous price gives NaN here, and the next step then never divides by
                // it; for example price 6000 and previous 5950 give 50.
                val priceChange = if (prevPrice.signum() != 0) {
                    (price - prevPrice).toDouble()
                } else {
                    Double.NaN
                }

                val priceChangePct = if (priceChange.isNaN()) {
                    Double.NaN
                } else {
                    // The change is kept as a fraction of the previous price: 50 / 5950 is about
                    // 0.0084.
                    priceChange / prevPrice.toDouble()
                }

                // A missing price date or update time leaves the snapshot null, but the price item
                // is still added because the row exists.
                val snapshot = if (priceDate == null || priceTime == null) {
                    null
                } else {
                    PerformanceSnapshot(
                        price.toDouble(),
                        priceChange,
                        priceChangePct,
                        priceTime
                    )
                }

                list += PerformanceSummary(null, snapshot)
            }
        }

        // The value passed as the gain field is latest value plus interest plus sold value minus
        // amount; for example 9000 + 500 + 1200 - 10000 gives 700.
        sgb.getSummary(portfolioId, sgbId).use {
            if (it.moveToFirst()) {
                val amount = it.getBigDecimal("tgb_amount", 4)
                val currentValue = it.getBigDecimal("tgb_v_latest_value", 4) +
                        it.getBigDecimal("tgb_v_interest", 4) +
                        it.getBigDecimal("tgb_v_units_sold_value", 4) -
                        amount

                // A null IRR column becomes NaN.
                val gainValue = it.getNullableDouble("ir_sgb_irr_o") ?: Double.NaN

                list += OverallSummary(
                    amount.toDouble(),
                    currentValue.toDouble(),
                    gainValue
                )
            }
        }

        // The same summary query runs again with a fresh cursor, this time for the units still
        // held.
        sgb.getSummary(portfolioId, sgbId).use {
            if (it.moveToFirst()) {
                val amount = it.getBigDecimal("tgb_v_units_in_hand_cost", 4)
                val units = it.getBigDecimal("tgb_v_units_in_hand", 4)
                val gainPct = it.getNullableDouble("ir_sgb_irr_h")
                    ?: Double.NaN
                // Value is price times units, rounded half up to four places; for example 10 units
                // at 6000 give 60000.0000.
                val currentValue = it.getBigDecimal("sgb_price", 4)
                    .multiply(units).setScale(4, RoundingMode.HALF_UP)
                val prevPrice = it.getBigDecimal("sgb_price_prev", 4)
                // With previous price 5950 the previous value is 59500, so the day gain is 500; a
                // zero previous price gives NaN.
                val dayGain = if (prevPrice.signum() != 0) {
                    currentValue
                        .subtract(
                            prevPrice
                                .multiply(units)
                                .setScale(4, RoundingMode.HALF_UP)
                        ).toDouble()
                } else {
                    Double.NaN
                }
                // Gain adds the accrued amount from a separate query to the current value and then
                // subtracts the cost.
                val gainValue = currentValue
                    .add(sgb.getAccrued(portfolioId, sgbId))
                    .subtract(amount)
                // Zero units give an average price of zero instead of dividing by zero, which
                // would throw; otherwise the quotient keeps the cost's scale, rounded half up.
                val pc1 = if (units.signum() != 0) {
                    amount.divide(units, RoundingMode.HALF_UP)
                } else {
                    BigDecimal.ZERO
                }

                list += UnitsInHandSummary(
                    amount.toDouble(),
                    currentValue.toDouble(),
                    dayGain,
                    gainValue.toDouble(),
                    gainPct,
                    units.toDouble(),
                    pc1.toDouble()
                )
            }
        }

        // Columns are read by position: 0 and 1 become the first two fields, column 2 feeds the
        // gain, and column 3 is the IRR.
        sgb.getRedeemed(portfolioId, sgbId).use {
            if (it.moveToFirst()) {
                val redemption = it.getBigDecimal(0, 4)
                val gainBeforeTax = it.getBigDecimal(1, 4)
                // Gain is column 2 plus the interest from a separate query minus column 1.
                val gainValue = it.getBigDecimal(2, 4)
                    .add(sgb.getInterest(portfolioId, sgbId))
                    .subtract(gainBeforeTax)
                // A null IRR becomes NaN.
                val gainPct = (if (it.isNull(3)) null else it.getDouble(3)) ?: Double.NaN

                list += UnitsRedeemedSummary(
                    redemption.toDouble(),
                    gainBeforeTax.toDouble(),
                    gainValue.toDouble(),
                    gainPct
                )
            }
        }
    }

    list
}

/**
 * Holds a total and a list of SgbItem, defaulting to zero and an empty list.
 */
class SgbSummary(
    val total: Double = 0.0,
    val sgb: List<app.sgb.SgbItem> = emptyList(),
)

/**
 * Built positionally in loadList, so gain receives the net value computed there and irr the
 * overall IRR.
 */
private data class OverallSummary(val amountInvested: Double, val gain: Double, val irr: Double)
/**
 * dayChange is NaN when there is no previous price, and averagePrice is zero when no units are
 * held.
 */
private data class UnitsInHandSummary(val amountInvested: Double, val currentValue: Double, val dayChange: Double, val gain: Double,
    val irr: Double, val units: Double, val averagePrice: Double)
/**
 * Built positionally in loadList, so units receives column 0 and amountInvested column 1 of the
 * redeemed cursor.
 */
private data class UnitsRedeemedSummary(val units: Double, val amountInvested: Double, val gain: Double, val irr: Double)
