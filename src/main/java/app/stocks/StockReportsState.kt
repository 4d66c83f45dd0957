/*
 * Builds the stock part of a portfolio report for a date range and exposes each result as Compose
 * state for the UI to observe. load first refreshes historical prices for the range's symbols,
 * then runs the private loaders one after another. Each loader switches to the IO dispatcher,
 * reads cursors from the stocks database and returns a value that load assigns to one property.
 * The overall and unrealised figures pair per-stock totals with XIRR values from
 * Xirr.xirrWithDates. Capital gains split sale lots by the equity holding period and are computed
 * only when isCurrentYear holds.
 */
package app.stocks

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.finance.CombinedTimeline
import app.finance.TimelineBuilder.TimelineEntry
import app.format.formatIsoDate
import app.format.getFinancialYearEnd
import app.format.getFinancialYearStartDate
import app.format.today
import app.format.getDate
import app.format.getDouble
import app.format.getLong
import app.format.getString
import app.format.roundHalfUp
import app.format.stripLimited
import app.license.Xirr
import app.portfolio.getDatabase
import app.resources.Strings
import app.stocks2.StockHistoricalData
import app.ui.common.ReportPl
import app.ui.common.ReportPlEntry
import app.ui.common.ReportSummary
import app.ui.composables.AssetType
import app.ui.composables.DateRange
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

/**
 * All properties have private setters, so only load changes them; observers can see them change
 * one by one while isLoading is true.
 */
class StockReportsState {

    /**
     * Each category carries the string resource used as its display label.
     */
    enum class PlCategory(val labelRes: Int) {
        OverallPl(Strings.overallPl),
        UnrealisedPl(Strings.unrealisedPl),
        RealisedPl(Strings.realisedPl),
        TaxPl(Strings.taxPl)
    }

    /**
     * Set to true at the start of load and back to false on both of its return paths.
     */
    var isLoading by mutableStateOf(false)
        private set

    /**
     * Decides whether load computes the capital gain figures or resets them to empty.
     */
    var isCurrentYear by mutableStateOf(false)
        private set

    /**
     * Entries come from the combined snapshot timeline for the requested range.
     */
    var timeline by mutableStateOf<Set<TimelineEntry>>(emptySet())
        private set

    /**
     * Aggregates opening and closing investment and value, purchases, withdrawals and dividends
     * over the stocks that loadOverallPl includes.
     */
    var overallSummary by mutableStateOf(ReportSummary())
        private set
    var overallGain by mutableStateOf(ReportPl())
        private set
    var unrealisedPl by mutableStateOf(ReportPl())
        private set
    var dividendReceived by mutableStateOf(ReportPl())
        private set
    var plOnSale by mutableStateOf(ReportPl())
        private set
    /**
     * Filled only for current or whole financial-year ranges; otherwise it is reset to an empty
     * ReportPl.
     */
    var equityCapitalGain by mutableStateOf(ReportPl())
        private set
    var nonEquityCapitalGain by mutableStateOf(ReportPl())
        private set

    /**
     * Must be called from a coroutine; its own steps run on the caller's dispatcher, and each
     * loader moves its database work to IO.
     */
    suspend fun load(context: Context, portfolioId: Long, range: DateRange) {
        // For example, a range that begins on an earlier financial year's start date and ends on
        // that year's end counts as current, while the same start with an earlier end date does
        // not.
        isLoading = true
        // True when the range starts at the current financial year or spans exactly one financial year
        isCurrentYear = range.dateFrom == today().getFinancialYearStartDate() ||
                (range.dateFrom == range.dateFrom.getFinancialYearStartDate() &&
                        range.dateTo == range.dateFrom.getFinancialYearEnd())

        // Symbols linked to the portfolio within the range; these are the only ones whose prices
        // are refreshed.
        val symbols = context.getDatabase().stocks.getSymbolsForPeriod(
            portfolioId,
            range.dateFrom,
            range.dateTo
        )
        // Runs before the loaders because loadOverallPl values holdings from the price cache that
        // this update fills.
        val updateSuccessful = StockHistoricalData.update(context, symbols)
        // Complete only if the update succeeded and no symbol is still flagged
        val dataComplete = updateSuccessful && symbols.none { context.getDatabase().stocks.isPriceStale(it) }
        // Incomplete data only shows a warning; the report still loads from whatever prices are
        // cached.
        if (!dataComplete) {
            Toast.makeText(
                context,
                "Data may be incomplete since some stocks could not be updated",
                Toast.LENGTH_SHORT
            ).show()
        }

        // Loaders run in sequence, each suspending until its IO work ends, so properties fill in
        // this order.
        timeline = loadTimeline(context, portfolioId, range.dateFrom, range.dateTo)
        // The pair holds the summary first and the per-stock total gains second.
        val overallResult = loadOverallPl(context, portfolioId, range.dateFrom, range.dateTo)
        overallSummary = overallResult.first
        overallGain = overallResult.second
        unrealisedPl = loadUnrealisedPl(context, portfolioId, range.dateFrom, range.dateTo)
        dividendReceived = loadDividendReceived(context, portfolioId, range.dateFrom, range.dateTo)
        plOnSale = loadPlOnSale(context, portfolioId, range.dateFrom, range.dateTo)

        // Clearing both gains here keeps figures from an earlier load from showing for a range
        // that does not qualify.
        if (!isCurrentYear) {
            nonEquityCapitalGain = ReportPl()
            equityCapitalGain = ReportPl()
            isLoading = false
            return
        }
        // The first element (short-term totals) goes to nonEquityCapitalGain and the second
        // (long-term totals) to equityCapitalGain.
        val capitalGainResult = loadCapitalGain(context, portfolioId, range.dateFrom, range.dateTo)
        nonEquityCapitalGain = capitalGainResult.first
        equityCapitalGain = capitalGainResult.second
        isLoading = false
    }

    private suspend fun loadTimeline(context: Context, portfolioId: Long, from: LocalDate, to: LocalDate) =
        withContext(Dispatchers.IO) {
            CombinedTimeline.ofSnapshots(context, portfolioId, from, to).combinedTimeline
        }

    /**
     * Walks three nested cursors: sold stocks, then each stock's sale transactions in the range,
     * then the purchase lots matched to each sale. A lot's gain is units × (sale price − lot
     * price). For example, 10 units bought at 100 and sold at 150 give 500. That gain goes to the
     * long-term bucket if the equity holding period is met, otherwise to the short-term bucket.
     */
    private suspend fun loadCapitalGain(
        context: Context,
        portfolioId: Long,
        from: LocalDate,
        to: LocalDate
    ) = withContext(Dispatchers.IO) {
        val db = context.getDatabase()
        var totalLtcg = 0.0
        var totalStcg = 0.0
        val ltcgEntries = mutableListOf<ReportPlEntry>()
        val stcgEntries = mutableListOf<ReportPlEntry>()
        // use closes every cursor even if a read throws.
        db.stocks.getSoldStocks(portfolioId, from, to).use { mainCursor ->
            while (mainCursor.moveToNext()) {
                val stockId = mainCursor.getLong("st_id")
                val stockName = mainCursor.getString("st_name").stripLimited()
                val symbol = mainCursor.getString("st_symbol")
                var stockLtcg = 0.0
                var stockStcg = 0.0
                db.stocks.getSaleTransactions(portfolioId, stockId, from, to).use { transactionCursor ->
                    while (transactionCursor.moveToNext()) {
                        val transactionId = transactionCursor.getLong("ts_id")
                        val saleDate = transactionCursor.getDate("ts_date")
                        val salePrice = transactionCursor.getDouble("ts_price")
                        db.stocks.getSaleLots(transactionId).use { lotCursor ->
                            while (lotCursor.moveToNext()) {
                                // The lot cursor's ts_date and ts_price describe the purchase. The
                                // sale date and price come from the enclosing transaction cursor.
                                val purchaseDate = lotCursor.getDate("ts_date")
                                val units = lotCursor.getDouble("ss_units")
                                val gain = units * salePrice - units * lotCursor.getDouble("ts_price")
                                // Every stock is tested against the equity holding rule, whatever
                                // kind of asset it is.
                                if (AssetType.Equity.isHoldingPeriodMet(purchaseDate, saleDate)) {
                                    stockLtcg += gain
                                } else {
                                    stockStcg += gain
                                }
                            }
                        }
                    }
                }
                // A stock is listed in a bucket only if its net gain there is not exactly zero, so
                // gains and losses that cancel leave it out.
                if (stockStcg != 0.0) {
                    totalStcg += stockStcg
                    stcgEntries.add(ReportPlEntry(stockId, stockName, symbol, stockStcg))
                }
                if (stockLtcg != 0.0) {
                    totalLtcg += stockLtcg
                    ltcgEntries.add(ReportPlEntry(stockId, stockName, symbol, stockLtcg))
                }
            }
        }
        return@withContext Pair(
            ReportPl(totalStcg, entries = stcgEntries),
            ReportPl(totalLtcg, entries = ltcgEntries)
        )
    }

    /**
     * Adds one entry per cursor row, and the total is the sum of every row's amount.
     */
    private suspend fun loadDividendReceived(
        context: Context,
        portfolioId: Long,
        from: LocalDate,
        to: LocalDate
    ) = withContext(Dispatchers.IO) {
        val entries = mutableListOf<ReportPlEntry>()
        var total = 0.0
        // Column indexes are looked up once before the loop; getColumnIndexOrThrow throws if a
        // column is absent.
        context.getDatabase().stocks.getDividendsByStock(portfolioId, from, to).use { cursor ->
            val stockIdIndex = cursor.getColumnIndexOrThrow("st_id")
            val stockNameIndex = cursor.getColumnIndexOrThrow("st_name")
            val stockSymbolIndex = cursor.getColumnIndexOrThrow("st_symbol")
            val dividendIndex = cursor.getColumnIndexOrThrow("ts_amount")
            while (cursor.moveToNext()) {
                val stockId = cursor.getLong(stockIdIndex)
                val stockName = cursor.getString(stockNameIndex).stripLimited()
                val symbol = cursor.getString(stockSymbolIndex)
                val dividendAmount = cursor.getDouble(dividendIndex)
                entries.add(ReportPlEntry(stockId, stockName, symbol, dividendAmount))
                total += dividendAmount
            }
        }
        return@withContext ReportPl(total, entries = entries)
    }

    /**
     * Same pattern as the dividend loader, but it sums the per-row net sale gain.
     */
    private suspend fun loadPlOnSale(
        context: Context,
        portfolioId: Long,
        from: LocalDate,
        to: LocalDate
    ) = withContext(Dispatchers.IO) {
        val entries = mutableListOf<ReportPlEntry>()
        var total = 0.0
        context.getDatabase().stocks.getSaleGains(portfolioId, from, to).use { cursor ->
            val stockIdIndex = cursor.getColumnIndexOrThrow("st_id")
            val stockNameIndex = cursor.getColumnIndexOrThrow("st_name")
            val stockSymbolIndex = cursor.getColumnIndexOrThrow("st_symbol")
            val netGainIndex = cursor.getColumnIndexOrThrow("ts_net_gain")
            while (cursor.moveToNext()) {
                val stockId = cursor.getLong(stockIdIndex)
                val stockName = cursor.getString(stockNameIndex).stripLimited()
                val symbol = cursor.getString(stockSymbolIndex)
                val netGain = cursor.getDouble(netGainIndex)
                entries.add(ReportPlEntry(stockId, stockName, symbol, netGain))
                total += netGain
            }
        }
        return@withContext ReportPl(total, entries = entries)
    }

    /**
     * For each stock in the portfolio, it treats the opening value (on the day before from) as an
     * outflow and the closing value (on to) as an inflow, around the period's cash flows. It sums
     * these flows into the stock's total gain and computes its XIRR. Only stocks with an opening
     * holding or some activity feed the summary, the entries and the pooled XIRR.
     */
    private suspend fun loadOverallPl(
        context: Context,
        portfolioId: Long,
        from: LocalDate,
        to: LocalDate
    ): Pair<ReportSummary, ReportPl> {
        return withContext(Dispatchers.IO) {
            val fromString = from.formatIsoDate()
            val toString = to.formatIsoDate()
            val db = context.getDatabase().stocks
            var investmentAtStart = 0.0
            var investmentAtEnd = 0.0
            var valueAtStart = 0.0
            var valueAtEnd = 0.0
            var totalDividend = 0.0
            var totalWithdrawal = 0.0
            var totalGainOnWithdrawal = 0.0
            var totalInvestment = 0.0
            val entries = mutableListOf<ReportPlEntry>()
            var totalAmount = 0.0
            val allCashFlows = mutableListOf<Pair<LocalDate, Double>>()

            for (stockId in db.getStockIds(portfolioId)) {
                val (stockName, symbol) = db.getStockById(stockId).use { stockCursor ->
                    stockCursor.moveToFirst()
                    stockCursor.getString("st_name").stripLimited() to stockCursor.getString("st_symbol")
                }
                // The day before from is used so that the opening position leaves out transactions
                // dated on the first day; those already appear in the period's cash flows.
                val stockInvestmentAtStart = db.sumPurchaseCostRemaining(portfolioId, stockId, from.minusDays(1))
                val stockInvestmentAtEnd = db.sumPurchaseCostRemaining(portfolioId, stockId, to)
                val unitsAtStart = db.getUnitsHeld(portfolioId, stockId, from.minusDays(1))
                val unitsAtEnd = db.getUnitsHeld(portfolioId, stockId, to)
                // The price search goes backward and accepts interpolated prices; with no cached
                // price the value becomes 0.
                val priceAtStart = db.getPriceCacheNear(stockId, from.minusDays(1), backward = true, includeInterpolated = true)?.second ?: 0.0
                val priceAtEnd = db.getPriceCacheNear(stockId, to, backward = true, includeInterpolated = true)?.second ?: 0.0
                val stockValueAtStart = priceAtStart * unitsAtStart
                val stockValueAtEnd = unitsAtEnd * priceAtEnd
                val stockDividend = db.sumDividends(portfolioId, stockId, fromString, toString)
                val withdrawal = db.sumPurchaseAndSaleValues(portfolioId, stockId, fromString, toString)
                val stockWithdrawal = withdrawal?.first ?: 0.0
                // Gain on withdrawal is the pair's second sum minus its first.
                val stockGainOnWithdrawal = (withdrawal?.second ?: 0.0) - stockWithdrawal
                val stockInvestment = db.sumPurchases(portfolioId, stockId, fromString, toString)
                val cashFlows =
                    db.getCashFlowsBetween(portfolioId, stockId, fromString, toString).toMutableList()
                // Opening value counts as an outflow at the start, closing value as an inflow at the end
                cashFlows.add(0, from to 0 - stockValueAtStart)
                cashFlows.add(to to stockValueAtEnd)
                // With only the two added flows, an opening value of 1000 and a closing value of
                // 1100 give −1000 + 1100 = 100.
                val stockTotalGain = cashFlows.sumOf { it.second }
                // totalAmount is added before the inclusion check below, so a stock left out of
                // the entries still adds its sum to the total.
                totalAmount += stockTotalGain
                // Each stock's XIRR passes isSorted = true; the portfolio XIRR below is computed
                // over the pooled flows of the included stocks only.
                val xirrPercentage = Xirr.xirrWithDates(cashFlows, isSorted = true)
                // A stock counts if its opening units, rounded to four places, are above zero, or
                // if it has any flow of its own beyond the two added ones. For example, 0.00004
                // units rounds to zero, so that stock is left out unless it has activity.
                if (unitsAtStart.roundHalfUp(4) > BigDecimal.ZERO || cashFlows.size > 2) {
                    allCashFlows += cashFlows
                    investmentAtStart += stockInvestmentAtStart
                    investmentAtEnd += stockInvestmentAtEnd
                    valueAtStart += stockValueAtStart
                    valueAtEnd += stockValueAtEnd
                    totalDividend += stockDividend
                    totalWithdrawal += stockWithdrawal
                    totalGainOnWithdrawal += stockGainOnWithdrawal
                    totalInvestment += stockInvestment
                    entries.add(ReportPlEntry(stockId, stockName, symbol, stockTotalGain, xirrPercentage))
                }
            }
            // No isSorted flag here, because the pooled list joins several stocks' flows one after
            // another rather than in one date order.
            val xirr = Xirr.xirrWithDates(allCashFlows)
            Pair(
                ReportSummary(
                    investmentAtStart,
                    investmentAtEnd,
                    valueAtStart,
                    valueAtEnd,
                    totalInvestment,
                    totalWithdrawal,
                    totalGainOnWithdrawal,
                    totalDividend
                ),
                ReportPl(totalAmount, xirr, entries)
            )
        }
    }

    /**
     * Sums each stock's period cash flows as BigDecimal, rounding each flow half-up to two places
     * first, so 0.125 counts as 0.13. Stocks with no flows are skipped. Each listed stock gets its
     * own XIRR, and the pooled flows give the overall XIRR.
     */
    private suspend fun loadUnrealisedPl(
        context: Context,
        portfolioId: Long,
        from: LocalDate,
        to: LocalDate
    ) = withContext(Dispatchers.IO) {
        val db = context.getDatabase().stocks
        var totalAmount = BigDecimal.ZERO
        val allCashFlows = mutableListOf<Pair<LocalDate, Double>>()
        val entries = mutableListOf<ReportPlEntry>()
        for (stockId in db.getStockIds(portfolioId)) {
            val (stockName, symbol) = db.getStockById(stockId).use { stockCursor ->
                stockCursor.moveToFirst()
                stockCursor.getString("st_name").stripLimited() to stockCursor.getString("st_symbol")
            }
            val cashFlows = db.getPeriodCashFlows(portfolioId, stockId, from, to)
            if (cashFlows.isNotEmpty()) {
                var stockTotalAmount = BigDecimal.ZERO
                for (cashFlow in cashFlows) {
                    stockTotalAmount += cashFlow.second.roundHalfUp(2)
                }
                allCashFlows += cashFlows
                totalAmount += stockTotalAmount
                // The flows passed to Xirr keep their unrounded values, so the XIRR and the
                // rounded total can differ slightly.
                val xirr = Xirr.xirrWithDates(cashFlows, isSorted = true)
                entries.add(ReportPlEntry(stockId, stockName, symbol, stockTotalAmount.toDouble(), xirr))
            }
        }
        // Computed over every non-empty stock's flows together, without the sorted flag, since the
        // pooled list is not in one date order.
        val xirr = Xirr.xirrWithDates(allCashFlows)
        return@withContext ReportPl(totalAmount.toDouble(), xirr, entries)
    }
}
