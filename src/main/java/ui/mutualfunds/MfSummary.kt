/*
 * Builds the summary screen for one mutual fund scheme in one portfolio. MfSummary runs loadList
 * on the IO dispatcher, which reads several database cursors in turn and appends one display item
 * per section in a fixed order: latest NAV, overall returns, units in hand, dividends, units
 * redeemed and systematic plans. Amounts arrive in those items as ready-made strings, so the
 * private card composables only lay them out and pick colours from sign fields. MfSummary
 * dispatches each item by type to its card. It also holds the flag that the plans card's button
 * sets to open the systematic plans bottom sheet.
 */
package ui.mutualfunds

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
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.common.Space as Gap
import app.ui.common.LabelValuePair
import app.ui.common.MpCard
import app.ui.common.SummaryItem
import app.portfolio.RevisionCounter
import app.portfolio.getDatabase
import app.format.currencyFormat
import app.format.formatBigDecimalOrDash
import app.format.formatCappedOrDash
import app.format.formatFiniteOrDash
import app.format.formatShortDate
import app.format.getBigDecimal
import app.format.getNullableDate
import app.format.getNullableDouble
import app.format.getNullableString
import app.format.getString
import app.format.numberFormat
import app.format.percentFormat
import `in`.synoren.myportfolio.ui.mutualfunds.MfSystematicPlansBottomSheet
import `in`.synoren.myportfolio.R
import `in`.synoren.myportfolio.ui.alwaysTrueState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate
import app.theme.MaterialThemeExt
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

@Composable
fun LatestNavItem(item: NavSnapshot) {
    // The colour follows the sign of rank set in loadList: a rise uses the primary colour, a fall
    // uses the error colour, and zero uses Unspecified so the change text keeps its default
    // colour.
    val color = when {
        item.rank > 0 -> MaterialThemeExt.colorScheme.primary
        item.rank < 0 -> MaterialThemeExt.colorScheme.error
        else          -> Color.Unspecified
    }

    MpCard(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(8.dp)) {
            // The label and the value column are both aligned by baseline, so the label sits on
            // the same line as the NAV row, which is the column's first baseline.
            Text(
                stringResource(id = R.string.latest_nav),
                modifier = Modifier.alignByBaseline(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
            Column(modifier = Modifier.alignByBaseline()) {
                Row {
                    Text(
                        item.nav,
                        modifier = Modifier.alignByBaseline(),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Gap(8.dp)
                    // item.change is empty when the change or ratio could not be computed, so only
                    // the NAV shows on this row.
                    Text(
                        item.change,
                        modifier = Modifier.alignByBaseline(),
                        color = color,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                // The date already holds its "(as on …)" wrapper from loadList.
                Text(item.date, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun OverallSummaryItem(item: ReturnsSummary) {
    // Every value here is a preformatted string from loadList; the equal weights split the card
    // into two half-width columns.
    MpCard(contentModifier = Modifier.padding(8.dp)) {
        Text(
            stringResource(id = R.string.overall_summary),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        Gap(8.dp)
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.invested, value = item.cost)
            }
            Gap(16.dp)
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.gain, value = item.gain)
                LabelValuePair(R.string.irr, value = item.irr)
            }
        }
    }
}

@Composable
private fun UnitsInHandSummaryItem(item: SchemeSummary) {
    // valueChangeSign is the comparison of the day's value change with zero, so a gain is primary,
    // a loss is error and no change keeps the default colour.
    val color = when {
        item.valueChangeSign > 0 -> MaterialThemeExt.colorScheme.primary
        item.valueChangeSign < 0 -> MaterialThemeExt.colorScheme.error
        else                     -> Color.Unspecified
    }

    MpCard(contentModifier = Modifier.padding(8.dp)) {
        Text(
            stringResource(id = R.string.units_in_hand),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        Gap(8.dp)
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.invested, value = item.cost)
                LabelValuePair(R.string.current_value, value = item.value)
                // An unlabelled row under current value shows the arrow and amount of the day's
                // change, coloured by its sign.
                LabelValuePair("", item.valueChange, color = color)
                LabelValuePair(R.string.units, value = item.units)
                // unitsLocked is non-null only for ELSS schemes. Those show locked units, and the
                // right column drops its over-3-years row. Every other scheme shows units held
                // over 1 and over 3 years.
                if (item.unitsLocked == null)
                    LabelValuePair(R.string.units_over_1_year, value = item.unitsOt1y)
                else
                    LabelValuePair(R.string.units_locked, value = item.unitsLocked)
            }
            Gap(16.dp)
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.gain, value = item.gain)
                LabelValuePair(R.string.irr, value = item.irr)
                // A blank pair pads the right column by one row so average NAV sits level with the
                // units row on the left.
                LabelValuePair("", "")
                LabelValuePair(R.string.average_nav, value = item.averageNav)
                if (item.unitsLocked == null)
                    LabelValuePair(R.string.units_over_3_years, value = item.unitsOt3y)
            }
        }
    }
}

@Composable
private fun DividendSummaryItem(item: AmountHolder) {
    MpCard(contentModifier = Modifier.padding(8.dp)) {
        Text(
            stringResource(id = R.string.dividends),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        Gap(8.dp)
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                // The amount is already a dash when the dividend total is zero.
                LabelValuePair(R.string.dividend_amount, value = item.amount)
            }
            Gap(16.dp)
            // Empty column keeps the amount column at half the card width
            Column(modifier = Modifier.weight(1f)) {
                Gap(16.dp)
            }
        }
    }
}

@Composable
private fun UnitsRedeemedSummaryItem(item: SchemeReturns) {
    MpCard(contentModifier = Modifier.padding(8.dp)) {
        Text(
            stringResource(id = R.string.units_redeemed),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        Gap(8.dp)
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                // These values are already dashes when no units were redeemed.
                LabelValuePair(R.string.invested, value = item.cost)
            }
            Gap(16.dp)
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.gain, value = item.gain)
                LabelValuePair(R.string.irr, value = item.irr)
            }
        }
    }
}

@Composable
private fun ActiveSpSummaryItem(item: ListState, onClick: () -> Unit) {
    // The plural form is chosen by the count, but a count of 0 passes "No" as the format argument
    // instead of the number.
    val sipText = pluralStringResource(
        R.plurals.active_sips,
        item.activeSips,
        if (item.activeSips > 0) item.activeSips.toString() else "No"
    )
    // nextSip holds the formatted due date first and the formatted amount second, so the sentence
    // reads amount then date.
    val nextSipText = item.nextSip?.let { "Next installment for ${it.second} due on ${it.first}." }
    val swpText = pluralStringResource(
        R.plurals.active_swps,
        item.activeSwps,
        if (item.activeSwps > 0) item.activeSwps.toString() else "No"
    )
    val nextSwpText = item.nextSwp?.let { "Next installment for ${it.second} due on ${it.first}." }

    MpCard(contentModifier = Modifier.padding(8.dp)) {
        Text(
            stringResource(id = R.string.systematic_plans),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
        Gap(8.dp)
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(id = R.string.list_bullet), style = MaterialTheme.typography.bodyMedium)
            Gap(8.dp)
            // The next-installment sentence goes on its own line and is left out when there is no
            // upcoming installment.
            Text(
                sipText + (nextSipText?.let { "\n$it" } ?: ""),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Gap(8.dp)
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(id = R.string.list_bullet), style = MaterialTheme.typography.bodyMedium)
            Gap(8.dp)
            Text(
                swpText + (nextSwpText?.let { "\n$it" } ?: ""),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // total counts every SIP and SWP row, active or not, so the manage button shows whenever
        // the scheme has any plan at all.
        if (item.total > 0) {
            Gap(8.dp)
            TextButton(onClick = onClick) {
                Text(stringResource(id = R.string.manage_plans))
            }
        }
    }
}

@Composable
fun MfSummary(portfolioId: Long, schemeId: Long, contentPadding: PaddingValues) {
    val context = LocalContext.current
    // The list starts empty, so nothing is drawn until the first load finishes.
    var summaryList by remember { mutableStateOf(listOf<SummaryItem>()) }
    val key = RevisionCounter.getRevision()
    // The load re-runs whenever the portfolio, the scheme or the value from
    // RevisionCounter.getRevision changes, replacing the whole list.
    LaunchedEffect(portfolioId, schemeId, key) {
        summaryList = loadList(context, portfolioId, schemeId)
    }
    // Keyed by both ids, so switching to another scheme starts with the sheet closed.
    var showSystematicPlansSheet by remember(portfolioId, schemeId) { mutableStateOf(value = false) }
    if (showSystematicPlansSheet) {
        MfSystematicPlansBottomSheet(
            profileId = portfolioId,
            schemeId = schemeId,
            onDismissRequest = { showSystematicPlansSheet = false }
        )
    }
    // Sections are drawn in the order loadList added them, with 8 dp between cards.
    if (summaryList.isNotEmpty() && alwaysTrueState.current) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each item type maps to one card; only the plans card takes a click handler, which
            // opens the bottom sheet.
            summaryList.forEach { item ->
                when (item) {
                    is NavSnapshot             -> LatestNavItem(item)
                    is ReturnsSummary          -> OverallSummaryItem(item)
                    is SchemeSummary           -> UnitsInHandSummaryItem(item)
                    is AmountHolder            -> DividendSummaryItem(item)
                    is SchemeReturns           -> UnitsRedeemedSummaryItem(item)
                    is ListState -> ActiveSpSummaryItem(item) {
                        showSystematicPlansSheet = true
                    }
                }
            }
            // Extra space after the last card at the bottom of the scroll content.
            Gap(72.dp)
        }
    }
}

/**
 * Returns items in this order: NAV only when the scheme has a NAV row with a date; overall,
 * holdings and redemption items each only when their cursor has a first row; dividends only under
 * the growth rule below; and the plans item always. A finished load is therefore never empty.
 */
private suspend fun loadList(context: Context, portfolioId: Long, schemeId: Long): List<SummaryItem> =
    withContext(Dispatchers.IO) {
        val db = context.getDatabase()
        val summaryList = mutableListOf<SummaryItem>()
        // Currency shows whole amounts; unit counts use 3 to 4 decimals; NAVs use 4 decimals
        // without grouping.
        val currencyFormat = currencyFormat(fractionDigits = 0)
        val decimalLongFormat = numberFormat(minFractionDigits = 3, maxFractionDigits = 4)
        val decimalFormat = numberFormat(fractionDigits = 0)
        val nonGroupFormat = numberFormat(grouping = false, fractionDigits = 4)
        val decimalZeroFormat = numberFormat(grouping = true, fractionDigits = 4)
        val percentFormat = percentFormat()
        // A missing NAV row, or a row with no NAV date, yields null, and the NAV card is then left
        // out.
        val latestNav = db.mutualFunds.getSchemeNavCursor(schemeId).use { cursor ->
            when {
                cursor.moveToFirst() -> cursor.run {
                    val navDate = getNullableDate("sc_nav_date")
                    val currentNav = getBigDecimal("sc_nav", 4)
                    val previousNav = getBigDecimal("sc_nav_prev", 4)
                    // A zero previous NAV gives a NaN change, which also keeps the ratio below
                    // from dividing by zero.
                    val navChange = if (previousNav.compareTo(BigDecimal.ZERO) != 0)
                        currentNav.subtract(previousNav).toDouble()
                    else
                        Double.NaN
                    // Example: NAV 105.5 against 100 gives a change of 5.5, a ratio of 0.055 and
                    // rank 1, so the text is "▲" followed by the absolute change and ratio.
                    val navRatio = if (!navChange.isNaN())
                        navChange / previousNav.toDouble()
                    else
                        Double.NaN
                    // NaN.compareTo(0.0) is 1, so a NaN change is given rank 0 here, like an
                    // unchanged NAV.
                    val rank = if (navChange.isNaN()) 0 else navChange.compareTo(0.0)
                    // The change text is left empty if either the change or the ratio is NaN or
                    // infinite; otherwise both are shown as absolute values after the arrow.
                    navDate?.let {
                        NavSnapshot(
                            nav = currentNav.formatBigDecimalOrDash(nonGroupFormat),
                            date = "(as on ${it.formatShortDate()})",
                            change = if (navChange.isInfinite() || navChange.isNaN() || navRatio.isInfinite() || navRatio.isNaN())
                                ""
                            else
                                "${when {
                                    rank > 0 -> "▲"
                                    rank < 0 -> "▼"
                                    else     -> ""
                                }} ${abs(navChange).formatFiniteOrDash(
                                    decimalZeroFormat
                                )} (${abs(navRatio).formatFiniteOrDash(
                                    percentFormat
                                )})",
                            rank = rank
                        )
                    }
                }
                else -> null
            }
        }
        if (latestNav != null)
            summaryList.add(latestNav)
        // Overall gain is latest value plus dividend payouts plus redeemed value, minus the amount
        // invested. Example: invested 10000, latest 9000, payouts 500, redeemed 2000 gives 1500. A
        // null IRR becomes NaN before formatting.
        db.mutualFunds.getHoldingSummary(portfolioId, schemeId).use { cursor ->
            if (cursor.moveToFirst()) cursor.run {
                val amountInvested = getBigDecimal("tr_amount", 4)
                val gainValue = getBigDecimal("tr_v_latest_value", 4)
                    .plus(getBigDecimal("tr_v_dividend_payout", 4))
                    .plus(getBigDecimal("tr_v_units_redeemed_value", 4))
                    .minus(amountInvested)
                val irr = getNullableDouble("ir_irr_o") ?: Double.NaN
                summaryList.add(
                    element = ReturnsSummary(
                        cost = amountInvested.formatBigDecimalOrDash(currencyFormat),
                        gain = gainValue.formatBigDecimalOrDash(currencyFormat),
                        irr = irr.formatCappedOrDash(percentFormat)
                    )
                )
            }
        }
        // Units-in-hand section. Current value is NAV times units, rounded to 4 places HALF_UP.
        // The day's change subtracts the previous NAV times units, rounded the same way.
        db.mutualFunds.getSchemeHoldings(portfolioId, schemeId).use { cursor ->
            if (cursor.moveToFirst()) cursor.run {
                val subcategory = getNullableString("sc_subcategory")
                val amountInvested = getBigDecimal("sc_v_amount_invested_adjusted", 4)
                val unitsInHand = getBigDecimal("sc_v_units_in_hand", 4)
                val unitsOt1Y = getBigDecimal("sc_v_units_in_hand_ot1y", 4)
                val unitsOt3Y = getBigDecimal("sc_v_units_in_hand_ot3y", 4)
                val irr = getNullableDouble("ir_irr_h") ?: Double.NaN
                // Example: NAV 20 and previous NAV 19.5 on 100 units give a value of 2000 and a
                // change of 50.
                val currentValue = getBigDecimal("sc_nav", 4).multiply(unitsInHand)
                    .setScale(4, RoundingMode.HALF_UP)
                val valueChange = currentValue.subtract(
                    getBigDecimal("sc_nav_prev", 4).multiply(unitsInHand)
                        .setScale(4, RoundingMode.HALF_UP)
                )
                // The gain adds accrued dividends and subtracts sc_v_amount_invested, while
                // average NAV below uses the adjusted invested amount.
                val gainValue = currentValue
                    .plus(db.mutualFunds.getDividendAccrued(portfolioId, schemeId))
                    .minus(getBigDecimal("sc_v_amount_invested", 4))
                // With no units in hand the average is zero, because BigDecimal division by zero
                // would throw. Otherwise the result keeps the scale of amountInvested, e.g. 1500
                // over 120 units gives 12.5.
                val averageNav =
                    if (unitsInHand.compareTo(BigDecimal.ZERO) == 0)
                        BigDecimal.ZERO
                    else
                        amountInvested.divide(unitsInHand, RoundingMode.HALF_UP)
                // ELSS units held for less than three years
                val elssUnits = if (subcategory?.equals("ELSS") == true)
                    unitsInHand.subtract(unitsOt3Y)
                else
                    null
                // This sign drives both the arrow here and the card's colour through
                // valueChangeSign.
                val rankByCost = valueChange.compareTo(BigDecimal.ZERO)
                val sign = when {
                    rankByCost > 0 -> "▲"
                    rankByCost < 0 -> "▼"
                    else           -> ""
                }
                // A non-zero change smaller than 1 in magnitude is shown as "< 1" after the arrow.
                // decimalFormat has no fraction digits and would otherwise round it to 0; a change
                // of 0.4, for example, shows as "▲ < 1".
                summaryList.add(
                    element = SchemeSummary(
                        amountInvested.formatBigDecimalOrDash(currencyFormat),
                        currentValue.formatBigDecimalOrDash(currencyFormat),
                        if (valueChange.compareTo(BigDecimal.ZERO) != 0 &&
                            valueChange.abs().compareTo(BigDecimal.ONE) < 0)
                            "$sign < 1"
                        else
                            "$sign ${valueChange.abs().formatBigDecimalOrDash(decimalFormat)}",
                        rankByCost,
                        gainValue.formatBigDecimalOrDash(currencyFormat),
                        irr.formatCappedOrDash(percentFormat),
                        unitsInHand.formatBigDecimalOrDash(decimalLongFormat),
                        averageNav.formatBigDecimalOrDash(nonGroupFormat),
                        unitsOt1Y.formatBigDecimalOrDash(decimalLongFormat),
                        unitsOt3Y.formatBigDecimalOrDash(decimalLongFormat),
                        elssUnits?.formatBigDecimalOrDash(decimalLongFormat)
                    )
                )
            }
        }
        // A scheme with no details row counts as not growth.
        val isGrowth = db.mutualFunds.querySchemeDetails(schemeId).use { cursor ->
            cursor.moveToFirst() && cursor.getString("sc_option") == "Growth"
        }
        // The total is compared with 0.0 exactly. Non-growth schemes always get the dividend card,
        // and a zero total shows a dash.
        val dividend = db.mutualFunds.getDividendTotal(portfolioId, schemeId)
        // Growth schemes show dividends only when some were paid
        if (!isGrowth || dividend != 0.0)
            summaryList.add(
                element = AmountHolder(
                    amount = if (dividend == 0.0) "–" else dividend.formatFiniteOrDash(currencyFormat)
                )
            )
        // Columns are read by position: units redeemed, amount redeemed, a third amount that the
        // gain starts from, and IRR. The gain adds dividends on sales to the third column and
        // subtracts the amount redeemed.
        db.mutualFunds.getInvestmentSummary(portfolioId, schemeId).use { cursor ->
            if (cursor.moveToFirst()) cursor.run {
                val unitsRedeemed = getBigDecimal(0, 4)
                val amountRedeemed = getBigDecimal(1, 4)
                val gainValue = getBigDecimal(2, 4)
                    .plus(db.mutualFunds.getDividendsForSales(portfolioId, schemeId))
                    .minus(amountRedeemed)
                // A null IRR column becomes NaN.
                val irr = if (isNull(3)) Double.NaN else getDouble(3)
                // When no units were redeemed, every field is a dash whatever the other columns
                // hold.
                summaryList.add(
                    element = SchemeReturns(
                        units = if (unitsRedeemed.compareTo(BigDecimal.ZERO) == 0)
                            "–"
                        else
                            unitsRedeemed.formatBigDecimalOrDash(decimalLongFormat),
                        cost = if (unitsRedeemed.compareTo(BigDecimal.ZERO) == 0)
                            "–"
                        else
                            amountRedeemed.formatBigDecimalOrDash(currencyFormat),
                        gain = if (unitsRedeemed.compareTo(BigDecimal.ZERO) == 0)
                            "–"
                        else
                            gainValue.formatBigDecimalOrDash(currencyFormat),
                        irr = if (unitsRedeemed.compareTo(BigDecimal.ZERO) == 0)
                            "–"
                        else
                            irr.formatCappedOrDash(percentFormat)
                    )
                )
            }
        }
        // SIP pass. sipTotal counts all rows. Only active plans whose next installment is non-null
        // enter fullList, so activeSips counts those and can be below the number of active flags.
        var sipTotal = 0
        var activeSips = 0
        var nextSip: Pair<String, String>? = null
        db.mutualFunds.getSipCursor(portfolioId, schemeId, 0).use { cursor ->
            sipTotal = cursor.count
            val siIdIndex = cursor.getColumnIndexOrThrow("si_id")
            val vActiveIndex = cursor.getColumnIndexOrThrow("si_v_active")
            val fullList = mutableListOf<Pair<LocalDate, Double>>()
            // A fresh cursor starts before its first row, so moveToNext visits every row.
            while (cursor.moveToNext()) {
                val id = cursor.getLong(siIdIndex)
                if (cursor.getInt(vActiveIndex) != 0) {
                    val table = db.mutualFunds.getNextSipInstallment(id)
                    if (table != null)
                        fullList.add(table)
                }
            }
            // Sorting by due date ascending makes the first entry the earliest upcoming
            // installment, which becomes nextSip.
            fullList.sortWith { a, b -> a.first.compareTo(b.first) }
            activeSips = fullList.size
            nextSip = fullList.firstOrNull()?.let { pair ->
                pair.first.formatShortDate() to
                        pair.second.formatFiniteOrDash(currencyFormat)
            }
        }
        // SWP pass, built the same way as the SIP pass from the SWP cursor and its own active
        // flag.
        var swpTotal = 0
        var activeSwps = 0
        var nextSwp: Pair<String, String>? = null
        db.mutualFunds.getSwpList(portfolioId, schemeId, 0).use { cursor ->
            swpTotal = cursor.count
            val swIdIndex = cursor.getColumnIndexOrThrow("sw_id")
            val vActiveIndex = cursor.getColumnIndexOrThrow("sw_v_is_active")
            val fullList = mutableListOf<Pair<LocalDate, Double>>()
            while (cursor.moveToNext()) {
                val id = cursor.getLong(swIdIndex)
                if (cursor.getInt(vActiveIndex) != 0) {
                    val table = db.mutualFunds.getNextSwpInstallment(id)
                    if (table != null)
                        fullList.add(table)
                }
            }
            // The earliest active SWP installment by date becomes nextSwp.
            fullList.sortWith { a, b -> a.first.compareTo(b.first) }
            activeSwps = fullList.size
            nextSwp = fullList.firstOrNull()?.let { pair ->
                pair.first.formatShortDate() to
                        pair.second.formatFiniteOrDash(currencyFormat)
            }
        }
        // Added even when there are no plans, so the card always appears and reads "No" for both
        // kinds.
        summaryList.add(
            element = ListState(
                total = sipTotal + swpTotal,
                activeSips = activeSips,
                nextSip = nextSip,
                activeSwps = activeSwps,
                nextSwp = nextSwp
            )
        )
        // The list is returned from the IO context and assigned to state back in MfSummary's
        // effect.
        summaryList
    }
