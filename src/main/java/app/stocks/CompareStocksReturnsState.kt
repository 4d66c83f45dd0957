/*
 * Works out how a portfolio's stocks performed and how the same cash flows would have done if put
 * into chosen mutual fund schemes, holding both results as Compose state. reloadStocksDetails
 * reads each stock's cash flows from the database into the stock list and the stock summary.
 * reloadMfDetails then replays each enabled stock's flows as unit purchases and redemptions in its
 * assigned scheme, giving per-scheme and overall invested amount, profit or loss and XIRR. The
 * scheme pass reads the stored stock flows, so stocks must be loaded first, as reload does.
 * Mutating calls replace whole lists and then recompute.
 */
package app.stocks

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.listSaver
import app.format.currencyFormat
import app.format.formatBigDecimalOrDash
import app.format.formatFiniteOrDash
import app.format.getString
import app.format.joinWithSeparator
import app.format.percentFormat
import app.format.rawQuery2
import app.format.roundHalfUp
import app.license.Xirr
import app.mutualfunds.HistoricalData
import app.portfolio.getDatabase
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.absoluteValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mutualfund.SchemeInfo
import org.joda.time.LocalDate

class CompareStocksReturnsState(private val portfolioId: Long,
                                stocks: List<StockDetails> = listOf(),
                                targetSchemes: List<MfDetails> = listOf()) {
    /**
     * Lists and summaries sit in mutableStateOf so composition readers update when they change;
     * the setters assign new lists instead of editing in place, since an in-place change to a list
     * would not be seen as a state change.
     */
    private val stocks = mutableStateOf(stocks)
    private val stockSummary = mutableStateOf(ReturnsDetails())
    private val targetSchemes = mutableStateOf(targetSchemes)
    private val schemeSummary = mutableStateOf(ReturnsDetails())

    fun getPortfolioId(): Long {
        return portfolioId
    }

    fun getStocks(): List<StockDetails> {
        return stocks.value
    }

    fun getTargetSchemes(): List<MfDetails> {
        return targetSchemes.value
    }

    fun getSchemeSummary(): ReturnsDetails {
        return schemeSummary.value
    }

    private fun setSchemeSummary(summary: ReturnsDetails) {
        this.schemeSummary.value = summary
    }

    fun getStockSummary(): ReturnsDetails {
        return stockSummary.value
    }

    private fun setStockSummary(summary: ReturnsDetails) {
        this.stockSummary.value = summary
    }

    private fun setStocks(stocks: List<StockDetails>) {
        this.stocks.value = stocks
    }

    private fun setTargetSchemes(targetSchemes: List<MfDetails>) {
        this.targetSchemes.value = targetSchemes
    }

    /**
     * Adds a scheme only when its id is not already a target, so duplicates are ignored. It runs
     * on the IO dispatcher because it loads scheme info and queries the database, and the title
     * falls back to the full name when the base name is blank.
     */
    suspend fun addScheme(context: Context, schemeId: Long) {
        withContext(Dispatchers.IO) {
            val existingSchemeIndex = getTargetSchemes().indexOfFirst { it.id == schemeId }
            if (existingSchemeIndex == -1) {
                val targetSchemes = getTargetSchemes().toMutableList()
                val schemeInfo = SchemeInfo.load(context, schemeId)
                val title = schemeInfo.baseName.ifBlank { schemeInfo.name }
                val subtitle = joinWithSeparator('•', schemeInfo.category,
                        schemeInfo.subCategory, schemeInfo.plan,
                        schemeInfo.option).uppercase()
                targetSchemes.add(MfDetails(schemeId, title, subtitle))

                setTargetSchemes(targetSchemes)

                val schemeCode = context.getDatabase().mutualFunds.getSchemeCode(schemeId)
                if (schemeCode != null) {
                    HistoricalData.updateFund(context, schemeCode)
                }
            }
        }
    }

    /**
     * reloadMfDetails replays the cash flows that reloadStocksDetails stores on each stock, so the
     * stock pass has to run first.
     */
    suspend fun reload(context: Context) {
        reloadStocksDetails(context)
        reloadMfDetails(context)
    }

    /**
     * Stocks assigned to this scheme are reset to -1, the value used here for no assignment,
     * before the scheme is removed, so no stock keeps pointing at a missing target. The scheme id
     * must be present, since an index of -1 makes removeAt throw.
     */
    suspend fun removeScheme(context: Context, schemeId: Long) = withContext(Dispatchers.IO) {
        setStocks(getStocks().map {
            if (it.schemeId == schemeId) it.copy(schemeId = -1) else it
        })

        val targetSchemes = getTargetSchemes().toMutableList()
        val existingIndex = targetSchemes.indexOfFirst { it.id == schemeId }
        targetSchemes.removeAt(existingIndex)
        setTargetSchemes(targetSchemes)

        reloadMfDetails(context)
    }

    /**
     * Replaces the stock at its own index so list order stays the same, and stId must be present.
     * Only scheme results are recomputed, because stock totals do not depend on which scheme a
     * stock is assigned to.
     */
    suspend fun assignScheme(context: Context, stId: Long, schemeId: Long) {
        val stocks = getStocks().toMutableList()
        val index = stocks.indexOfFirst { it.id == stId }
        stocks.add(index, stocks.removeAt(index).copy(schemeId = schemeId))
        setStocks(stocks)
        reloadMfDetails(context)
    }

    /**
     * Both passes rerun, because enabling or disabling a stock changes the stock totals as well as
     * which flows the scheme replay uses.
     */
    suspend fun setStockEnabled(context: Context, stId: Long, enabled: Boolean) {
        withContext(Dispatchers.IO) {
            val stocks = getStocks().toMutableList()
            val index = stocks.indexOfFirst { it.id == stId }
            stocks.add(index, stocks.removeAt(index).copy(enabled = enabled))
            setStocks(stocks)
            reload(context)
        }
    }

    /**
     * For each target scheme, replays the flows of its enabled stocks at that scheme's NAVs and
     * sums the results into the scheme row and then into the overall summary. A failed NAV lookup
     * blanks that scheme's figures and the overall summary.
     */
    private suspend fun reloadMfDetails(context: Context) = withContext(Dispatchers.IO) {
        val targetSchemesWithXirrs = mutableListOf<MfDetails>()
        val mfCashFlows = mutableListOf<Pair<LocalDate, Double>>()
        var mfCostValue = BigDecimal.ZERO
        var mfTotalPL = BigDecimal.ZERO
        var navMissing = false

        // The scheme code comes from the sc_code column, or is an empty string when the cursor has
        // no row.
        getTargetSchemes().forEach { mf ->
            val schemeCode = context.getDatabase().mutualFunds.getSchemeName(mf.id).use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString("sc_code")
                } else ""
            }
            HistoricalData.updateFund(context, schemeCode)

            val schemeCashFlows = mutableListOf<Pair<LocalDate, Double>>()
            var schemeCostValue = BigDecimal.ZERO
            var schemeTotalPL = BigDecimal.ZERO
            // A missing NAV for any date gives dashes rather than partial figures, as in
            // MfReturnsDetails.
            var schemeNavMissing = false

            // Inside this loop, return@stocks ends only the current stock's pass, so a stock with
            // a missing NAV adds no flows while the remaining stocks are still processed.
            getStocks().forEach stocks@{ stock ->
                if (stock.schemeId == mf.id && stock.enabled) {
                    // The last cash flow supplies only the valuation date. Its amount is dropped
                    // and replaced below by the value of the scheme units held on that date.
                    val lastDate = stock.cashFlows.last().first
                    val stockCFs = stock.cashFlows.take(stock.cashFlows.size - 1).toMutableList()
                    var units = BigDecimal.ZERO
                    var investedAmount = units
                    var redeemedAmount = BigDecimal.ZERO

                    // Replay each stock cash flow as a purchase or redemption of scheme units
                    stockCFs.forEach { (date, amount) ->
                        val historicalData =
                                context.getDatabase().mutualFunds.getNavAround(mf.id, date, false)
                                        ?: run { schemeNavMissing = true; return@stocks }
                        val (_, nav) = historicalData
                        val navValue = nav.toString().toBigDecimal()
                        // Non-positive amounts are money paid in and buy units. Positive amounts
                        // are money taken out and redeem units.
                        if (amount <= 0) {
                            val transactionAmount = amount.absoluteValue.roundHalfUp(2)
                            // After a fixed cutoff date, stt of 0.00005 of the amount is held back
                            // before buying. For example, 10000.00 gives 0.50.
                            val stt = if (date.isAfter(LocalDate(2020, 6, 30))) {
                                transactionAmount.multiply(BigDecimal("0.00005"))
                                        .setScale(2, RoundingMode.HALF_UP)
                            } else {
                                BigDecimal.ZERO
                            }
                            // Units are rounded half-up to 3 decimals. For example, (10000.00 −
                            // 0.50) / NAV 25 = 399.98, so 399.980 units are bought.
                            units += (transactionAmount.subtract(stt)).divide(navValue,
                                    3, RoundingMode.HALF_UP)
                            investedAmount += transactionAmount
                        } else {
                            val cashInflow = amount.absoluteValue.roundHalfUp(2)
                            // Redemptions carry no stt deduction. For example, 1200.00 at NAV 25
                            // removes 48.000 units.
                            units -= cashInflow.divide(navValue, 3, RoundingMode.HALF_UP)
                            redeemedAmount += cashInflow
                        }
                    }

                    val (_, nav) = context.getDatabase().mutualFunds.getNavAround(mf.id, lastDate, true)
                            ?: run { schemeNavMissing = true; return@stocks }
                    val currentValue = nav.toString().toBigDecimal().multiply(units)
                    stockCFs.add(lastDate to currentValue.toDouble())
                    schemeCashFlows.addAll(stockCFs)
                    schemeCostValue += investedAmount
                    // Profit or loss is the current value plus the amount redeemed, minus the
                    // amount invested. For example, 9800 + 1200 − 10000 gives 1000.
                    schemeTotalPL += currentValue + redeemedAmount - investedAmount
                }
            }

            // Names are reloaded from scheme info on every pass, so entries restored with only an
            // id get their title and categories back.
            val schemeInfo = SchemeInfo.load(context, mf.id)
            val schemeName = schemeInfo.baseName.ifBlank { schemeInfo.name }
            val schemeCategories = joinWithSeparator('•', schemeInfo.category,
                    schemeInfo.subCategory, schemeInfo.plan, schemeInfo.option)
                    .uppercase()

            targetSchemesWithXirrs.add(MfDetails(mf.id, schemeName, schemeCategories,
                    if (schemeNavMissing) ReturnsDetails() else ReturnsDetails(
                            formatBigDecimalOrDash(schemeCostValue, currencyFormat(fractionDigits = 0)),
                            formatBigDecimalOrDash(schemeTotalPL, currencyFormat(fractionDigits = 0)),
                            formatFiniteOrDash(Xirr.xirrWithDates(schemeCashFlows), percentFormat()))))

            // Once any scheme misses a NAV, the flag stays set and the overall summary shows empty
            // details.
            navMissing = navMissing || schemeNavMissing
            mfCostValue += schemeCostValue
            mfTotalPL += schemeTotalPL
            mfCashFlows.addAll(schemeCashFlows)
        }
        setTargetSchemes(targetSchemesWithXirrs)
        setSchemeSummary(if (navMissing) ReturnsDetails() else ReturnsDetails(
                formatBigDecimalOrDash(mfCostValue, currencyFormat(fractionDigits = 0)),
                formatBigDecimalOrDash(mfTotalPL, currencyFormat(fractionDigits = 0)),
                formatFiniteOrDash(Xirr.xirrWithDates(mfCashFlows), percentFormat())))
    }

    private suspend fun reloadStocksDetails(context: Context) = withContext(Dispatchers.IO) {
        // Holds the id of each disabled stock and -1 for each enabled one, and is used below to
        // look up the enabled flag. When the list is empty, as on a first load, every stock comes
        // out enabled.
        val historicalData = getStocks().map { stock ->
            if (!stock.enabled) {
                stock.id
            } else -1L
        }
        // Keeps existing scheme assignments across reloads. A stock without a previous assignment
        // gets -1 below.
        val stockSchemeMapping = getStocks().associate { stock ->
            stock.id to stock.schemeId
        }

        val stockList = mutableListOf<StockDetails>()
        var totalInvestment = 0.0
        var totalWithdrawal = 0.0
        var profitLoss: Double
        val xirr: Double
        val db = context.getDatabase()

        // DISTINCT yields one row per stock that has any transaction in this portfolio, and rows
        // are ordered by symbol.
        val query = "SELECT DISTINCT st_id, st_symbol, st_sector, st_industry_sub_group " +
                "FROM stocks, transactions_in_stocks WHERE st_id = ts_st_id AND " +
                "ts_po_id = $portfolioId ORDER BY st_symbol"

        val cashFlows = db.getDatabase().rawQuery2(query).use { cursor ->
            val cashFlows = mutableListOf<Pair<LocalDate, Double>>()
            while (cursor.moveToNext()) {
                val stockId = cursor.getLong(0)
                val symbol = cursor.getString("st_symbol")
                val sector = cursor.getString("st_sector")
                val industry = cursor.getString("st_industry_sub_group")
                val enabled = !historicalData.contains(stockId)
                // A disabled stock gets an empty flow list, so it is still listed but adds nothing
                // to the totals or to the XIRR.
                val cashFlow = if (enabled) {
                    db.stocks.getCashFlows(portfolioId, stockId)
                } else {
                    listOf()
                }

                if (cashFlow != null && cashFlow.isNotEmpty()) {
                    var investment = 0.0
                    var withdrawal = 0.0

                    // Negative flows count as investment and positive flows as withdrawal. Zero
                    // flows are ignored.
                    cashFlow.forEach {
                        if (it.second < 0) {
                            investment += it.second.absoluteValue
                        } else if (it.second > 0) {
                            withdrawal += it.second
                        }
                    }
                    totalInvestment += investment
                    // Each stock adds its withdrawal minus its investment, so this total is the
                    // profit or loss used below. For example, paying in 1000 and ending at 1200
                    // adds 200.
                    totalWithdrawal += withdrawal - investment
                    cashFlows.addAll(cashFlow)
                }
                // A null flow list leaves the stock out of the list entirely, while an empty list
                // keeps it.
                if (cashFlow != null) {
                    stockList.add(StockDetails(stockId, symbol, sector, industry, enabled,
                            stockSchemeMapping[stockId] ?: -1, cashFlow))
                }
            }

            profitLoss = totalWithdrawal
            xirr = Xirr.xirrWithDates(cashFlows)
            // This block returns the summary, so the outer cashFlows value is a ReturnsDetails,
            // and that is what setStockSummary receives.
            ReturnsDetails(formatFiniteOrDash(totalInvestment, currencyFormat(fractionDigits = 0)),
                    formatFiniteOrDash(profitLoss, currencyFormat(fractionDigits = 0)),
                    formatFiniteOrDash(xirr, percentFormat()))
        }

        setStocks(stockList)
        setStockSummary(cashFlows)
    }

    companion object {
        /**
         * Saves only the portfolio id, each stock's id, enabled flag and scheme id, and the scheme
         * ids. Restore reads these back by position 0, 1 and 2, so the save order must stay the
         * same. Every other field is left to the constructor defaults until a reload fills it from
         * the database.
         */
        private val SAVER = listSaver<CompareStocksReturnsState, Any>(
                save = {
                    listOf(it.getPortfolioId(), it.getStocks().map { stock ->
                        StockDetailsParcelable(stock.id, stock.enabled, stock.schemeId)
                    }, it.getTargetSchemes().map { scheme ->
                        scheme.id
                    })
                },
                restore = {
                    val portfolioId = it[0] as Long
                    val stocks = (it[1] as List<StockDetailsParcelable>).map { stock ->
                        StockDetails(id = stock.id, enabled = stock.enabled,
                                schemeId = stock.schemeId)
                    }
                    val targetSchemes = (it[2] as List<Long>).map { schemeId ->
                        MfDetails(id = schemeId)
                    }

                    CompareStocksReturnsState(portfolioId, stocks, targetSchemes)
                }
        )

        fun getSaver() = SAVER
    }
}
