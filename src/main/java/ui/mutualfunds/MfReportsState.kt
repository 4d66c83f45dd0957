/*
 * Holds the observable state of a mutual fund reports screen and fills it from the portfolio
 * database for one date range. load first refreshes price history for the schemes held in the
 * range. It then computes a trade timeline, an overall profit and loss summary with rows per
 * scheme, unrealised P/L, dividends received and P/L on redemption, one after another, each on the
 * IO dispatcher. Each result goes into its own MutableState as soon as it is ready, and a loading
 * flag is raised before the sequence and cleared after it. Setters are private, so only load
 * changes what the getters return.
 */
package ui.mutualfunds

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.finance.CombinedTimeline
import app.finance.TimelineBuilder
import app.format.formatIsoDate
import app.format.getBigDecimal
import app.format.getLong
import app.format.getString
import app.format.joinWithSeparator
import app.format.roundHalfUp
import app.license.Xirr
import app.mutualfunds.HistoricalData
import app.portfolio.getDatabase
import app.resources.Strings
import app.ui.common.ReportPl
import app.ui.common.ReportPlEntry
import app.ui.common.ReportSummary
import app.ui.composables.DateRange
import java.math.BigDecimal
import java.util.TreeSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

internal class MfReportsState {
    /**
     * Each report lives in its own MutableState, so a Compose reader of one getter recomposes when
     * load replaces that value, not when the others change.
     */
    private val dividendReceived: MutableState<ReportPl>
    private val loading: MutableState<Boolean>
    private val overallPl: MutableState<ReportSummary>
    private val overallReport: MutableState<ReportPl>
    private val plOnRedemption: MutableState<ReportPl>
    private val timeline: MutableState<Set<TimelineBuilder.TimelineEntry>>
    private val unrealisedPl: MutableState<ReportPl>

    /**
     * Every state starts as an empty report, an empty timeline or false, so the getters can be
     * read before load has run.
     */
    init {
        val state = mutableStateOf(ReportSummary())
        this.overallPl = state
        val state2 = mutableStateOf(ReportPl())
        this.overallReport = state2
        this.timeline = mutableStateOf(emptySet())
        this.unrealisedPl = mutableStateOf(ReportPl())
        this.dividendReceived = mutableStateOf(ReportPl())
        this.plOnRedemption = mutableStateOf(ReportPl())
        this.loading = mutableStateOf(false)
    }

    fun getLoading(): Boolean = this.loading.value

    fun getDividendReceived(): ReportPl = this.dividendReceived.value

    fun getOverallReport(): ReportPl = this.overallReport.value

    fun getOverallPl(): ReportSummary = this.overallPl.value

    fun getPlOnRedemption(): ReportPl = this.plOnRedemption.value

    fun getTimeline(): Set<TimelineBuilder.TimelineEntry> = this.timeline.value

    fun getUnrealisedPl(): ReportPl = this.unrealisedPl.value

    private fun setDividendReceived(reportPl: ReportPl) {
        this.dividendReceived.value = reportPl
    }

    private fun setLoading(loading: Boolean) {
        this.loading.value = loading
    }

    private fun setOverallPl(reportSummary: ReportSummary) {
        this.overallPl.value = reportSummary
    }

    private fun setOverallReport(reportPl: ReportPl) {
        this.overallReport.value = reportPl
    }

    private fun setPlOnRedemption(reportPl: ReportPl) {
        this.plOnRedemption.value = reportPl
    }

    private fun setTimeline(set: Set<TimelineBuilder.TimelineEntry>) {
        this.timeline.value = set
    }

    private fun setUnrealisedPl(reportPl: ReportPl) {
        this.unrealisedPl.value = reportPl
    }

    /**
     * The steps run in sequence, not in parallel, and each setter is called as soon as its report
     * is computed. The UI can therefore show the timeline while later reports are still loading.
     */
    suspend fun load(context: Context, portfolioId: Long, dateRange: DateRange) {
        setLoading(loading = true)
        val heldSchemeCodes = context.getDatabase().mutualFunds.getHeldSchemeCodes(portfolioId, dateRange.dateFrom, dateRange.dateTo)
        // This runs before any report is computed, so the NAV lookups in loadOverallPl come after
        // the update for the held schemes.
        HistoricalData.updateFunds(context, heldSchemeCodes)
        setTimeline(loadTimeline(context, portfolioId, dateRange.dateFrom, dateRange.dateTo))
        // A single pass over the schemes yields both the summary totals (first) and the rows per
        // scheme with ROI (second).
        val loadOverallPl = loadOverallPl(context, portfolioId, dateRange.dateFrom, dateRange.dateTo)
        setOverallPl(loadOverallPl.first)
        setOverallReport(loadOverallPl.second)
        setUnrealisedPl(loadUnrealisedPl(context, portfolioId, dateRange.dateFrom, dateRange.dateTo))
        setDividendReceived(loadDividendReceived(context, portfolioId, dateRange.dateFrom, dateRange.dateTo))
        setPlOnRedemption(loadPlOnRedemption(context, portfolioId, dateRange.dateFrom, dateRange.dateTo))
        setLoading(loading = false)
    }

    /**
     * Each cursor row becomes one entry, with the scheme id as its id and its amount as a double.
     * The total is summed as BigDecimal and converted to double only once at the end.
     */
    private suspend fun loadDividendReceived(context: Context, portfolioId: Long, dateFrom: LocalDate, dateTo: LocalDate): ReportPl {
        return withContext(Dispatchers.IO) {
            context.getDatabase().mutualFunds.getDividendPayoutsByScheme(portfolioId, dateFrom, dateTo).use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow("sc_id")
                val nameIndex = cursor.getColumnIndexOrThrow("sc_name")
                val baseNameIndex = cursor.getColumnIndexOrThrow("sc_base_name")
                val planIndex = cursor.getColumnIndexOrThrow("sc_plan")
                val optionIndex = cursor.getColumnIndexOrThrow("sc_option")
                val amountIndex = cursor.getColumnIndexOrThrow("tr_amount")
                var total = BigDecimal.ZERO
                val list = ArrayList<ReportPlEntry>()
                while (cursor.moveToNext()) {
                    val schemeId = cursor.getLong(idIndex)
                    var name = cursor.getString(nameIndex)
                    val baseName = cursor.getString(baseNameIndex)
                    val plan = cursor.getString(planIndex)
                    val option = cursor.getString(optionIndex)
                    val amount = cursor.getBigDecimal(amountIndex, 2)
                    val subtitle: String
                    // When there is no base name, the full scheme name is the title and the
                    // subtitle stays empty. Otherwise the base name replaces it and plan and
                    // option, joined with a bullet, become the subtitle.
                    if (baseName.isEmpty()) {
                        subtitle = ""
                    } else {
                        subtitle = joinWithSeparator('\u2022', plan, option)
                        name = baseName
                    }
                    list.add(ReportPlEntry(schemeId, name, subtitle, amount.toDouble()))
                    total = total.add(amount)
                }
                ReportPl(total.toDouble(), entries = list)
            }
        }
    }

    /**
     * For every scheme in the portfolio, this measures the position just before dateFrom and at
     * dateTo, plus the dividends, sales, investments and cash flows inside the range. It returns
     * the summed ReportSummary and a ReportPl with net P/L and XIRR per scheme.
     */
    private suspend fun loadOverallPl(context: Context, portfolioId: Long, dateFrom: LocalDate, dateTo: LocalDate): Pair<ReportSummary, ReportPl> {
        return withContext(Dispatchers.IO) {
            // The dividend, sale, investment and cash flow queries below take the range as ISO
            // date strings, while the position and NAV lookups take LocalDate.
            val string = dateFrom.formatIsoDate()
            val string2 = dateTo.formatIsoDate()
            val mutualFunds = context.getDatabase().mutualFunds
            var totalInvestmentOnStart = 0.0
            var totalValueOnStart = 0.0
            var totalInvestmentOnEnd = 0.0
            var totalValueOnEnd = 0.0
            var totalDividend = 0.0
            var totalWithdrawal = 0.0
            var totalGainOnWithdrawal = 0.0
            var totalInvestment = 0.0
            var totalPl = 0.0
            val list = ArrayList<ReportPlEntry>()
            val allCashFlows = ArrayList<Pair<LocalDate, Double>>()
            for (schemeId in mutualFunds.getSchemeIds(portfolioId)) {
                var name = ""
                var subtitle = ""
                // Only the first row of the details cursor is read; it gives the same name and
                // subtitle rule used for dividends.
                mutualFunds.querySchemeDetails(schemeId).use { cursor ->
                    cursor.moveToFirst()
                    val schemeName = cursor.getString("sc_name")
                    val baseName = cursor.getString("sc_base_name")
                    val plan = cursor.getString("sc_plan")
                    val option = cursor.getString("sc_option")
                    if (baseName.isEmpty()) {
                        name = schemeName
                        subtitle = ""
                    } else {
                        name = baseName
                        subtitle = joinWithSeparator('\u2022', plan, option)
                    }
                }
                // The opening position is taken on the day before dateFrom, so trades made on
                // dateFrom fall inside the range, not into the opening figures.
                val investmentOnStart = mutualFunds.getRealizedGain(portfolioId, schemeId, dateFrom.minusDays(1))
                val investmentOnEnd = mutualFunds.getRealizedGain(portfolioId, schemeId, dateTo)
                val unitsOnStart = mutualFunds.getValueOn(portfolioId, schemeId, dateFrom.minusDays(1))
                val unitsOnEnd = mutualFunds.getValueOn(portfolioId, schemeId, dateTo)
                val navOnStart = mutualFunds.findNearestNav(schemeId, dateFrom.minusDays(1), true, true)
                val navOnEnd = mutualFunds.findNearestNav(schemeId, dateTo, true, true)
                var netPl = 0.0
                // If no NAV is found, the price is taken as 0, which makes that end's value 0
                // whatever the units are.
                val navStart = navOnStart?.second ?: 0.0
                val navEnd = navOnEnd?.second ?: 0.0
                val valueOnStart = navStart * unitsOnStart
                val valueOnEnd = unitsOnEnd * navEnd
                val dividend = mutualFunds.getDividendPayoutTotal(portfolioId, schemeId, string, string2)
                val saleTotals = mutualFunds.getSaleValueTotals(portfolioId, schemeId, string, string2)
                val withdrawal = saleTotals?.first ?: 0.0
                // This is the second sale total minus the first. For example, totals of 1000 and
                // 1200 give a gainOnWithdrawal of 200, with withdrawal 1000.
                val gainOnWithdrawal = (saleTotals?.second ?: 0.0) - (saleTotals?.first ?: 0.0)
                val investment = mutualFunds.sumInvestedBetween(portfolioId, schemeId, string, string2)
                val cashFlows = mutualFunds.getCashFlowsBetween(portfolioId, schemeId, string, string2).toMutableList()
                // Opening value counts as an outflow, closing value as an inflow
                cashFlows.add(0, dateFrom to (0 - valueOnStart))
                // The closing value is appended last, so the list runs from the opening outflow,
                // through the flows in the range, to the closing inflow.
                cashFlows.add(dateTo to valueOnEnd)
                // Net P/L is the plain sum of all flows. For example, an opening value of −10000,
                // a sale of +3000 and a closing value of +8500 give 1500.
                for (cashFlow in cashFlows) {
                    netPl += cashFlow.second
                }
                // totalPl takes every scheme's netPl before the inclusion check below, while the
                // summary fields and the list take only the schemes that pass it.
                totalPl += netPl
                val roi = Xirr.xirrWithDates(cashFlows, true)
                // Only schemes held at the start or with cash flows inside the range are reported
                if (unitsOnStart.roundHalfUp(4).compareTo(BigDecimal.ZERO) > 0 || cashFlows.size > 2) {
                    allCashFlows.addAll(cashFlows)
                    totalInvestmentOnStart += investmentOnStart
                    totalInvestmentOnEnd += investmentOnEnd
                    totalValueOnStart += valueOnStart
                    totalValueOnEnd += valueOnEnd
                    totalDividend += dividend
                    totalWithdrawal += withdrawal
                    totalGainOnWithdrawal += gainOnWithdrawal
                    totalInvestment += investment
                    list.add(ReportPlEntry(schemeId, name, subtitle, netPl, roi))
                }
            }
            val overallPl = ReportSummary(
                investmentOnStart = totalInvestmentOnStart,
                investmentOnEnd = totalInvestmentOnEnd,
                valueOnStart = totalValueOnStart,
                valueOnEnd = totalValueOnEnd,
                investment = totalInvestment,
                withdrawal = totalWithdrawal,
                gainOnWithdrawal = totalGainOnWithdrawal,
                dividend = totalDividend
            )
            // The overall return pools the cash flows of all included schemes into one XIRR call,
            // without the true argument used for each scheme.
            val overallRoi = Xirr.xirrWithDates(allCashFlows)
            overallPl to ReportPl(totalPl, overallRoi, list)
        }
    }

    /**
     * Each row of the sale-per-purchase cursor becomes its own entry, so a scheme can appear more
     * than once. Columns are read by position: 0 is the scheme id, and the gain is column 1 minus
     * column 2, both read with 2 passed to getBigDecimal.
     */
    private suspend fun loadPlOnRedemption(context: Context, portfolioId: Long, dateFrom: LocalDate, dateTo: LocalDate): ReportPl {
        return withContext(Dispatchers.IO) {
            val mutualFunds = context.getDatabase().mutualFunds
            mutualFunds.querySalePerPurchase(portfolioId, dateFrom, dateTo).use { cursor ->
                var total = BigDecimal.ZERO
                val list = ArrayList<ReportPlEntry>()
                while (cursor.moveToNext()) {
                    val schemeId = cursor.getLong(0)
                    val gain = cursor.getBigDecimal(1, 2).subtract(cursor.getBigDecimal(2, 2))
                    var name = ""
                    var subtitle = ""
                    // Scheme details are queried again for each row, applying the same title and
                    // subtitle rule as the other reports.
                    mutualFunds.querySchemeDetails(schemeId).use { details ->
                        details.moveToFirst()
                        val schemeName = details.getString("sc_name")
                        val baseName = details.getString("sc_base_name")
                        val plan = details.getString("sc_plan")
                        val option = details.getString("sc_option")
                        if (baseName.isEmpty()) {
                            name = schemeName
                            subtitle = ""
                        } else {
                            name = baseName
                            subtitle = joinWithSeparator('\u2022', plan, option)
                        }
                    }
                    list.add(
                        ReportPlEntry(
                            id = schemeId,
                            title = name,
                            subtitle = subtitle,
                            amount = gain.toDouble()
                        )
                    )
                    total = total.add(gain)
                }
                ReportPl(total.toDouble(), entries = list)
            }
        }
    }

    /**
     * This returns the combined timeline of trades in the range as a TreeSet, so its entries keep
     * the set's ordering.
     */
    private suspend fun loadTimeline(context: Context, portfolioId: Long, dateFrom: LocalDate, dateTo: LocalDate): TreeSet<TimelineBuilder.TimelineEntry> {
        return withContext(Dispatchers.IO) {
            CombinedTimeline.ofTrades(context, portfolioId, dateFrom, dateTo).combinedTimeline
        }
    }

    /**
     * For each scheme, the cash flows from getCashFlows are rounded and summed into an entry with
     * its own XIRR. The total and a pooled XIRR cover all schemes that have any flows.
     */
    private suspend fun loadUnrealisedPl(context: Context, portfolioId: Long, dateFrom: LocalDate, dateTo: LocalDate): ReportPl {
        return withContext(Dispatchers.IO) {
            val mutualFunds = context.getDatabase().mutualFunds
            var total = BigDecimal.ZERO
            val allCashFlows = ArrayList<Pair<LocalDate, Double>>()
            val list = ArrayList<ReportPlEntry>()
            for (schemeId in mutualFunds.getSchemeIds(portfolioId)) {
                var id = 0L
                var name = ""
                var subtitle = ""
                mutualFunds.querySchemeDetails(schemeId).use { cursor ->
                    cursor.moveToFirst()
                    // The entry id here comes from the details row's sc_id column, not from the
                    // loop's schemeId.
                    id = cursor.getLong("sc_id")
                    val schemeName = cursor.getString("sc_name")
                    val baseName = cursor.getString("sc_base_name")
                    val plan = cursor.getString("sc_plan")
                    val option = cursor.getString("sc_option")
                    if (baseName.isEmpty()) {
                        name = schemeName
                        subtitle = ""
                    } else {
                        name = baseName
                        subtitle = joinWithSeparator('\u2022', plan, option)
                    }
                }
                val cashFlows = mutualFunds.getCashFlows(portfolioId, schemeId, dateFrom, dateTo)
                // Schemes with no cash flows in the range are left out of the list, the total and
                // the pooled flows.
                if (cashFlows.isNotEmpty()) {
                    var schemeTotal = BigDecimal.ZERO
                    for ((_, amount) in cashFlows) {
                        // Each amount is rounded half up to 2 places before it is added, so 10.005
                        // counts as 10.01. Because the rounding happens per flow, the scheme total
                        // can differ from rounding the raw sum once.
                        schemeTotal = schemeTotal.add(amount.roundHalfUp(2))
                    }
                    allCashFlows.addAll(cashFlows)
                    total = total.add(schemeTotal)
                    val roi = Xirr.xirrWithDates(cashFlows, true)
                    list.add(ReportPlEntry(id, name, subtitle, schemeTotal.toDouble(), roi))
                }
            }
            // This is the XIRR over the unrounded flows of every listed scheme taken together.
            val overallRoi = Xirr.xirrWithDates(allCashFlows)
            ReportPl(total.toDouble(), overallRoi, list)
        }
    }

    /**
     * Each report type carries the string resource id of its title.
     */
    enum class PlType(val titleRes: Int) {
        OverallPl(Strings.overallPl),
        UnrealisedPl(Strings.unrealisedPl),
        RealisedPl(Strings.realisedPl)
    }
}
