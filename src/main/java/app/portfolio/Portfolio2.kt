/*
 * Computes, stores and reads portfolio-level data in the SQLite database reached through
 * PortfolioDatabase. Writes (add, rename, delete, reorder, IRR refresh) run in
 * PortfolioDatabase.scope and finish by calling dba.dispatchChange; delete and reorder run inside
 * one database transaction. updateIrr passes each portfolio through buildCashFlows, which saves
 * per-holding and per-category IRR values and returns that portfolio's combined cash flows, so one
 * overall XIRR can be computed from every portfolio's flows together. The query methods build SQL
 * strings and return Cursors that callers must close; queryPortfolioDetails yields one summary row
 * per portfolio, and queryAllPortfolios stacks those rows in a MergeCursor.
 */
package app.portfolio

import android.database.Cursor
import android.database.MergeCursor
import app.format.formatIsoDate
import app.format.queryDistinct
import app.format.rawQuery2
import app.format.today
import app.license.Xirr
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

/**
 * Holds no state besides dba; every method works through dba.database and the table helpers.
 */
class Portfolio2(private val dba: PortfolioDatabase) {

    /**
     * Handles three categories (mutual funds, stocks, sgb) the same way. It collects two flow
     * lists per category, saves three IRR values per holding, then saves category IRRs. ppf and
     * deposit flows are stored directly. The returned list holds only the "virtual" flows of the
     * three categories plus the ppf and deposit flows, and the same list feeds this portfolio's
     * irr_h value. The purchase lists only feed the category-level figures.
     */
    private fun buildCashFlows(portfolioId: Long): MutableList<Pair<LocalDate, Double>> {
        var mfPurcheses = mutableListOf<Pair<LocalDate, Double>>()
        var mfVirtualPurcheses = mutableListOf<Pair<LocalDate, Double>>()
        // A single holding with null flows turns the category's aggregate IRRs into null, but the
        // flows of the other holdings are still added and each holding's own IRR row is still
        // saved.
        var mfXirrIsNull = false
        dba.mutualFunds.getSchemeIds(portfolioId).forEach {
            val cashFlows1 = dba.mutualFunds.getCashFlows(portfolioId, it)
            if (cashFlows1 != null) {
                mfPurcheses.addAll(cashFlows1)
            } else
                mfXirrIsNull = true
            val cashFlows2 = dba.mutualFunds.getCashFlowsWithDividends(portfolioId, it)
            if (cashFlows2 != null) {
                mfVirtualPurcheses.addAll(cashFlows2)
            } else
                mfXirrIsNull = true
            // Only this value is computed here from the holding's flows; the realized and holding
            // figures come from dba.mutualFunds, and all three go into one IrrTable row.
            val xirr = Xirr.xirrWithDates(cashFlows1, true)
            val realizedXirr = dba.mutualFunds.calculateReturn(portfolioId, it)
            val holdingXirr = dba.mutualFunds.calculateXirr(portfolioId, it)
            IrrTable.saveSchemeIrr(dba.database, portfolioId, it, xirr, realizedXirr, holdingXirr)
        }
        // The first value comes from the purchase flows and the second from the virtual flows. For
        // example, with two schemes where the second has null dividend flows, both values are
        // stored as null.
        PortfolioTable.updateIrrMutualFunds(dba.database, portfolioId, if (mfXirrIsNull) null else Xirr.xirrWithDates(
            mfPurcheses), if (mfXirrIsNull) null else Xirr.xirrWithDates(mfVirtualPurcheses))

        var stockPurcheses = mutableListOf<Pair<LocalDate, Double>>()
        var stockVirtualPurcheses = mutableListOf<Pair<LocalDate, Double>>()
        var stockXirrIsNull = false
        // Same pattern as the mutual-fund loop, using the open-position flows as the virtual list
        // and saving into IrrInStocksTable.
        dba.stocks.getStockIds(portfolioId).forEach {
            val cashFlows1 = dba.stocks.getCashFlows(portfolioId, it)
            if (cashFlows1 != null) {
                stockPurcheses.addAll(cashFlows1)
            } else
                stockXirrIsNull = true
            val cashFlows2 = dba.stocks.getOpenPositionCashFlows(portfolioId, it)
            if (cashFlows2 != null) {
                stockVirtualPurcheses.addAll(cashFlows2)
            } else
                stockXirrIsNull = true
            val xirr = Xirr.xirrWithDates(cashFlows1, true)
            val realizedXirr = dba.stocks.getRealizedXirr(portfolioId, it)
            val holdingXirr = dba.stocks.getStockXirr(portfolioId, it)
            IrrInStocksTable.saveStockIrr(dba.database, portfolioId, it, xirr, realizedXirr, holdingXirr)
        }
        PortfolioTable.updateIrrStocks(dba.database, portfolioId, if (stockXirrIsNull) null else
            Xirr.xirrWithDates(stockPurcheses), if (stockXirrIsNull) null else
            Xirr.xirrWithDates(stockVirtualPurcheses))

        var sgbPurcheses = mutableListOf<Pair<LocalDate, Double>>()
        var sgbVirtualPurcheses = mutableListOf<Pair<LocalDate, Double>>()
        var sgbXirrIsNull = false
        // The sgb ids come from a distinct query on transactions_in_sgb, so only sgbs with at
        // least one transaction in this portfolio are visited.
        dba.database.rawQuery2("SELECT DISTINCT tgb_sgb_id FROM transactions_in_sgb WHERE tgb_po_id = $portfolioId").use { cursor ->
            while (cursor.moveToNext()) {
                val sgbId: Long = cursor.getLong(0)
                val cashFlows1 = dba.sgb.sgbCashFlows(portfolioId, sgbId)
                if (cashFlows1 != null) {
                    sgbPurcheses.addAll(cashFlows1)
                } else
                    sgbXirrIsNull = true
                val cashFlows2 = dba.sgb.sgbVirtualCashFlows(portfolioId, sgbId)
                if (cashFlows2 != null) {
                    sgbVirtualPurcheses.addAll(cashFlows2)
                } else
                    sgbXirrIsNull = true
                val xirr = Xirr.xirrWithDates(cashFlows1, true)
                val realizedXirr = dba.sgb.sgbRealizedXirr(portfolioId, sgbId)
                val holdingXirr = dba.sgb.sgbHoldingXirr(portfolioId, sgbId)
                IrrInSgbTable.saveSgbIrr(dba.database, portfolioId, sgbId, xirr, realizedXirr, holdingXirr)
            }
        }
        // Stores a single value, from the virtual sgb flows, or null when any sgb's flows could
        // not be built.
        PortfolioTable.updateIrrSgbH(dba.database, portfolioId, if (sgbXirrIsNull) null else
            Xirr.xirrWithDates(sgbVirtualPurcheses))

        // ppf and deposit flows have no null flag, so their IRRs are stored whatever the other
        // categories produced, and they are always part of the aggregate.
        val ppfCashFlows = dba.ppf.ppfCashFlows(dba.database, portfolioId)
        PpfTable.updateIrr(dba.database, portfolioId, Xirr.xirrWithDates(ppfCashFlows, true))

        val depositCashFlows = dba.deposits.buildCashFlows(dba.database, portfolioId)
        PortfolioTable.updateIrrDepositsH(dba.database, portfolioId, Xirr.xirrWithDates(depositCashFlows))

        // Combines the virtual flows of the three categories with the ppf and deposit flows into
        // one list for the portfolio-level XIRR.
        val aggregateCashFlows = mutableListOf<Pair<LocalDate, Double>>()
        aggregateCashFlows.addAll(mfVirtualPurcheses)
        aggregateCashFlows.addAll(stockVirtualPurcheses)
        aggregateCashFlows.addAll(sgbVirtualPurcheses)
        aggregateCashFlows.addAll(ppfCashFlows)
        aggregateCashFlows.addAll(depositCashFlows)
        // Null when the cash flows of any holding could not be built.
        val irrH = if (mfXirrIsNull || stockXirrIsNull || sgbXirrIsNull) null
            else Xirr.xirrWithDates(aggregateCashFlows)
        PortfolioTable.updateIrrH(dba.database, portfolioId, irrH)
        // Returned even when irrH is null, so updateIrr still includes this portfolio's flows in
        // the overall XIRR.
        return aggregateCashFlows
    }

    /**
     * Fails on an empty name, and with a message once 100 portfolios exist. An insert result of
     * -1 is treated as failure.
     */
    suspend fun addPortfolio(name: String): Result {
        // Runs in the database scope's context, so the count check and the insert do not run on
        // the caller's dispatcher.
        return withContext(PortfolioDatabase.scope.coroutineContext) {
            if (name.isNullOrEmpty())
                return@withContext Result.failure()
            // The count is read before the insert. With 99 portfolios the insert goes ahead and
            // makes 100, and the next call then fails with the limit message.
            dba.database.rawQuery2("SELECT COUNT(*) FROM portfolios").use {
                it.moveToFirst()
                if (it.getInt(0) >= 100)
                    return@withContext Result.failure("Portfolio limit reached.")
                val rowId = PortfolioTable.insertPortfolio(dba.database, name)
                if (rowId != -1L) {
                    // Listeners and backup are notified only after a successful insert.
                    dba.dispatchChange(notifyBackup = true)
                    return@withContext Result.success()
                }
                return@withContext Result.failure()
            }
        }
    }

    /**
     * Removes the portfolio and every row keyed to it in one transaction. If any statement throws,
     * endTransaction in the finally block rolls back all deletions, the exception propagates, and
     * no change is dispatched.
     */
    suspend fun deletePortfolio(portfolioId: Long): Result {
        return withContext(PortfolioDatabase.scope.coroutineContext) {
            dba.database.beginTransaction()
            try {
                // The sale_per_purchase rows are found through the ids of this portfolio's
                // transactions, so they must be deleted before the transactions themselves;
                // otherwise nothing would be left to find them by.
                dba.database.queryDistinct("transactions", arrayOf("tr_id"), "tr_po_id=?",
                    arrayOf(portfolioId.toString())).use { cursor ->
                    while (cursor.moveToNext()) {
                        dba.database.delete("sale_per_purchase", "sp_pu_id=?", arrayOf(cursor.getString(0)))
                    }
                }
                dba.database.queryDistinct("transactions_in_stocks", arrayOf("ts_id"), "ts_po_id=?",
                    arrayOf(portfolioId.toString())).use { cursor ->
                    while (cursor.moveToNext()) {
                        dba.database.delete("sale_per_purchase_in_stocks", "ss_pu_id=?", arrayOf(cursor.getString(0)))
                    }
                }
                dba.database.queryDistinct("transactions_in_sgb", arrayOf("tgb_id"), "tgb_po_id=?",
                    arrayOf(portfolioId.toString())).use { cursor ->
                    while (cursor.moveToNext()) {
                        dba.database.delete("sale_per_purchase_in_sgb", "spb_pu_id=?", arrayOf(cursor.getString(0)))
                    }
                }

                // Transactions are removed only after their dependent sale rows in all three
                // categories are gone.
                dba.database.delete("transactions", "tr_po_id=?", arrayOf(portfolioId.toString()))
                dba.database.delete("transactions_in_stocks", "ts_po_id=?", arrayOf(portfolioId.toString()))
                dba.database.delete("transactions_in_sgb", "tgb_po_id=?", arrayOf(portfolioId.toString()))

                dba.database.delete("sips", "si_po_id=?", arrayOf(portfolioId.toString()))
                dba.database.delete("swps", "sw_po_id=?", arrayOf(portfolioId.toString()))

                // Stored IRR rows and deposits are removed by portfolio id, so the IRR tables keep
                // no rows for a deleted portfolio.
                dba.database.delete("irr", "ir_po_id=?", arrayOf(portfolioId.toString()))
                dba.database.delete("irr_in_stocks", "ir_st_po_id=?", arrayOf(portfolioId.toString()))
                dba.database.delete("irr_in_sgb", "ir_sgb_po_id=?", arrayOf(portfolioId.toString()))
                dba.database.delete("deposits", "deposit_po_id=?", arrayOf(portfolioId.toString()))

                PpfTable.deleteByPortfolioId(dba.database, portfolioId)
                PpfTransactionDao.deleteByPolicyId(dba.database, portfolioId)

                // The portfolio row goes last, after everything that refers to it.
                PortfolioTable.deletePortfolio(dba.database, portfolioId)
                dba.database.setTransactionSuccessful()
            } finally {
                dba.database.endTransaction()
            }
            // Dispatched only after a committed transaction, because an exception would have left
            // the block already.
            dba.dispatchChange(notifyBackup = true)
            return@withContext Result.success()
        }
    }

    /**
     * -1 selects the overall figure from DbInfoTable, which updateIrr writes. Any other id reads
     * po_irr_h from that portfolio's row. A missing row or a NULL column both yield NaN, so
     * callers must test with isNaN rather than null.
     */
    fun getPortfolioIrr(portfolioId: Long = -1L): Double {
        var irr: Double? = null
        if (portfolioId == -1L)
            irr = DbInfoTable.readValue(dba.database, Double.NaN)
        else
            dba.database.queryDistinct("portfolios", arrayOf("po_irr_h"), "po_id=?",
                arrayOf(portfolioId.toString())).use {
                if (it.moveToFirst())
                    if (!it.isNull(0))
                        irr = it.getDouble(0)
            }
        return irr ?: Double.NaN
    }

    /**
     * Each row counts distinct schemes and stocks through correlated subqueries on po_id. When
     * portfolioId is given, "po_id = X DESC" puts that portfolio first, because the comparison is
     * 1 for its row and 0 for the rest. For example, portfolioId = 5 and sort = 1 give "ORDER BY
     * po_id = 5 DESC, po_position ASC"; other sort values order by name case-insensitively.
     */
    fun queryPortfolioList(sort: Int, portfolioId: Long = -1L): Cursor {
        val sqlCountConfirmed = "SELECT COUNT(DISTINCT tr_sc_id) FROM transactions " +
                            "WHERE tr_po_id = po_id"
        val sqlCountStocks = "SELECT COUNT(DISTINCT ts_st_id) " +
                "FROM transactions_in_stocks " +
                "WHERE ts_po_id = po_id"
        val sql = "SELECT po_id, po_uuid, po_name, ($sqlCountConfirmed) AS po_sc_count, ($sqlCountStocks) AS po_st_count " +
                    "FROM  portfolios " +
                    "ORDER BY ${if (portfolioId == -1L) "" else "po_id = $portfolioId DESC, "}${if (sort == 1) "po_position" else "po_name COLLATE NOCASE "} ASC"
        return dba.database.rawQuery(sql, null)
    }

    /**
     * Returns one row with three distinct counts (schemes, stocks, sgbs), or no rows when the id
     * does not exist, because the WHERE on portfolios filters the outer select.
     */
    fun queryPortfolioCounts(portfolioId: Long): Cursor {
        val sqlCountMutualFunds = "SELECT COUNT(DISTINCT tr_sc_id) " +
                    "FROM transactions " +
                    "WHERE tr_po_id = $portfolioId"
        val sqlCountStocks = "SELECT COUNT(DISTINCT ts_st_id) " +
                    "FROM transactions_in_stocks " +
                    "WHERE ts_po_id = $portfolioId"
        val sqlCountSgb = "SELECT COUNT(DISTINCT tgb_sgb_id) " +
                    "FROM transactions_in_sgb " +
                    "WHERE tgb_po_id = $portfolioId"
        val sql = "SELECT ($sqlCountMutualFunds) AS po_sc_count, ($sqlCountStocks) AS po_st_count, ($sqlCountSgb) AS po_sgb_count " +
                    "FROM  portfolios " +
                    "WHERE po_id = $portfolioId"
        return dba.database.rawQuery2(sql)
    }

    // Cursor (id, uuid, name), ordered by name.
    fun queryPortfolioNames(): Cursor {
        // No NOCASE here, so SQLite's default BINARY collation sorts uppercase names before
        // lowercase ones.
        val sql = "SELECT po_id, po_uuid, po_name " +
                "FROM  portfolios ORDER BY po_name"
        return dba.database.rawQuery2(sql)
    }

    /**
     * Builds one details cursor per portfolio, in the chosen order, and merges them. Each details
     * cursor normally holds one row, so the merged cursor has one row per portfolio with the same
     * columns.
     */
    fun queryAllPortfolios(sort: Int): Cursor {
        val cursors = mutableListOf<Cursor>()
        val sql = "SELECT po_id FROM  portfolios " +
                "ORDER BY ${if (sort == 1) "po_position" else "po_name COLLATE NOCASE"}"
        dba.database.rawQuery2(sql).use { cursor ->
            while (cursor.moveToNext()) {
                val portfolioId = cursor.getLong(0)
                cursors.add(queryPortfolioDetails(portfolioId))
            }
        }
        return MergeCursor(cursors.toTypedArray())
    }

    /**
     * Combines single-row subqueries (portfolio row, mutual fund, stock and sgb summaries, open
     * deposits, tip values) with a cross join, so the result has exactly one row when the
     * portfolio exists. Today's date is formatted as ISO text and compared as a string with the
     * stored dates.
     */
    fun queryPortfolioDetails(portfolioId: Long): Cursor {
        val todayDate = today().formatIsoDate()

        val sqlPortfolio = "SELECT * " +
                "FROM portfolios " +
                "WHERE po_id = $portfolioId"

        // Remaining cost of one purchase. With no linked sale rows, SUM(sp_units) is NULL and the
        // full tr_amount counts. Otherwise the cost is the effective NAV times the units left; for
        // example, 100 units at tr_e_nav 12 with 40 sold gives 12 × 60 = 720.
        var cvcTr = "CASE"
        cvcTr += " WHEN SUM(sp_units) IS NULL"
        cvcTr += " THEN tr_amount"
        cvcTr += " ELSE (tr_e_nav * (tr_units - SUM(sp_units)))"
        cvcTr += " END"

        // Same cost, but reinvested dividends count as zero.
        var cvcTrAdjusted = "CASE"
        // A dividend reinvestment falls through both WHEN branches to 0, whether or not part of it
        // was sold.
        cvcTrAdjusted += " WHEN SUM(sp_units) IS NULL AND tr_type != ${TransactionDao.TransactionType.DividendReinvestment.code}"
        cvcTrAdjusted += " THEN tr_amount"
        cvcTrAdjusted += " WHEN tr_type != ${TransactionDao.TransactionType.DividendReinvestment.code}"
        cvcTrAdjusted += " THEN (tr_e_nav * (tr_units - SUM(sp_units)))"
        cvcTrAdjusted += " ELSE 0"
        cvcTrAdjusted += " END"

        // Only investments dated today or earlier count, so future-dated entries do not add to the
        // invested amount.
        val sqlConfirmedTrMf = "SELECT SUM(tr_amount) " +
                "FROM transactions " +
                "WHERE tr_po_id = $portfolioId " +
                "AND tr_type = ${TransactionDao.TransactionType.Investment.code} AND tr_date <= '$todayDate' "

        val sqlRedeemedCost = "SELECT SUM(tr_amount) " +
                "FROM transactions " +
                "WHERE tr_po_id = $portfolioId " +
                "AND tr_type = ${TransactionDao.TransactionType.Redemption.code}"

        val sqlDividendReceived = "SELECT SUM(tr_amount) " +
                "FROM transactions " +
                "WHERE tr_po_id = $portfolioId " +
                "AND tr_type = ${TransactionDao.TransactionType.DividendPayout.code}"

        // Units still held from one purchase: all of them if nothing was sold against it,
        // otherwise the purchased units minus the sold units.
        var cvcUnits = "CASE"
        cvcUnits += " WHEN SUM(sp_units) IS NULL"
        cvcUnits += " THEN tr_units"
        cvcUnits += " ELSE (tr_units - SUM(sp_units))"
        cvcUnits += " END"

        // Grouped by tr_id, so SUM(sp_units) in the CASE expressions is per purchase. The rows are
        // investments and dividend reinvestments dated up to today with a nonzero tr_nav. Latest
        // and previous values multiply units held by sc_nav and sc_nav_prev, and the net gain is
        // latest value minus remaining cost.
        val sqlInvestedCurrentTrMf = "SELECT $cvcTr AS mf_vir_amount_invested, $cvcTrAdjusted AS mf_vir_amount_invested_adjusted, (sc_nav * $cvcUnits) AS mf_vir_latest_value, (sc_nav_prev * $cvcUnits) AS mf_vir_prev_value, ($cvcUnits * sc_nav) - $cvcTr AS mf_vir_net_gain " +
                "FROM transactions LEFT JOIN sale_per_purchase ON tr_id = sp_pu_id, schemes " +
                "WHERE sc_id = tr_sc_id " +
                "AND (tr_type = ${TransactionDao.TransactionType.Investment.code} OR tr_type = ${TransactionDao.TransactionType.DividendReinvestment.code}) " +
                "AND tr_po_id = $portfolioId " +
                "AND tr_date <= '$todayDate' " +
                "AND tr_nav != 0 GROUP BY tr_id"

        val sqlConfirmedTrStocks = "SELECT SUM(ts_amount) " +
                "FROM transactions_in_stocks " +
                "WHERE ts_po_id = $portfolioId " +
                "AND ts_type = ${StockTransactionDao.TransactionType.Purchase.code} " +
                "AND ts_date <= '$todayDate' "

        val sqlRedeemedCostStocks = "SELECT SUM(ts_amount) " +
                "FROM transactions_in_stocks " +
                "WHERE ts_po_id = $portfolioId " +
                "AND ts_type = ${StockTransactionDao.TransactionType.Sale.code}"

        val sqlDividendReceivedStocks = "SELECT SUM(ts_amount) " +
                "FROM transactions_in_stocks " +
                "WHERE ts_po_id = $portfolioId " +
                "AND ts_type = ${StockTransactionDao.TransactionType.Dividend.code}"

        // Stock counterparts of the unit and cost expressions, using sale_per_purchase_in_stocks
        // and ts_e_price.
        var cvcUnitsStocks = "CASE"
        cvcUnitsStocks += " WHEN SUM(ss_units) IS NULL"
        cvcUnitsStocks += " THEN ts_units"
        cvcUnitsStocks += " ELSE (ts_units - SUM(ss_units))"
        cvcUnitsStocks += " END"

        var cvcTrStocks = "CASE"
        cvcTrStocks += " WHEN SUM(ss_units) IS NULL"
        cvcTrStocks += " THEN ts_amount"
        cvcTrStocks += " ELSE (ts_e_price * (ts_units - SUM(ss_units)))"
        cvcTrStocks += " END"

        // One row per stock purchase or bonus entry dated up to today. The LEFT JOIN keeps
        // purchases with no sales, so they reach the CASE with a NULL sum.
        val sqlInvestedCurrentTrStocks = "SELECT $cvcTrStocks AS st_vir_amount_invested, (st_price * $cvcUnitsStocks) AS st_vir_latest_value, (st_price_prev * $cvcUnitsStocks) AS st_vir_prev_value, ($cvcUnitsStocks * st_price_prev) - $cvcTrStocks AS st_vir_net_gain " +
                "FROM transactions_in_stocks LEFT JOIN sale_per_purchase_in_stocks ON ts_id = ss_pu_id, stocks " +
                "WHERE st_id = ts_st_id " +
                "AND (ts_type = ${StockTransactionDao.TransactionType.Purchase.code} OR ts_type = ${StockTransactionDao.TransactionType.Bonus.code}) " +
                "AND ts_po_id = $portfolioId " +
                "AND ts_date <= '$todayDate' " +
                "GROUP BY ts_id"

        val sqlConfirmedTrSgb = "SELECT SUM(tgb_amount) " +
                "FROM transactions_in_sgb " +
                "WHERE tgb_po_id = $portfolioId " +
                "AND tgb_type = ${SgbTransactionDao.SgbTransactionType.Purchase.code}"

        val sqlRedeemedCostSgb = "SELECT SUM(tgb_amount) " +
                "FROM transactions_in_sgb " +
                "WHERE tgb_po_id = $portfolioId " +
                "AND tgb_type = ${SgbTransactionDao.SgbTransactionType.Sale.code}"

        val sqlDividendReceivedSgb = "SELECT SUM(tgb_amount) " +
                "FROM transactions_in_sgb " +
                "WHERE tgb_po_id = $portfolioId " +
                "AND tgb_type = ${SgbTransactionDao.SgbTransactionType.Interest.code}"

        // sgb counterparts of the unit and cost expressions, using sale_per_purchase_in_sgb and
        // tgb_e_price.
        var cvcUnitsSgb = "CASE"
        cvcUnitsSgb += " WHEN SUM(spb_units) IS NULL"
        cvcUnitsSgb += " THEN tgb_units"
        cvcUnitsSgb += " ELSE (tgb_units - SUM(spb_units))"
        cvcUnitsSgb += " END"

        var cvcTrSgb = "CASE"
        cvcTrSgb += " WHEN SUM(spb_units) IS NULL"
        cvcTrSgb += " THEN tgb_amount"
        cvcTrSgb += " ELSE (tgb_e_price * (tgb_units - SUM(spb_units)))"
        cvcTrSgb += " END"

        // One row per sgb purchase, with sales linked through sale_per_purchase_in_sgb.
        val sqlInvestedCurrentTrSgb = "SELECT $cvcTrSgb AS sgb_vir_amount_invested, (sgb_price * $cvcUnitsSgb) AS sgb_vir_latest_value, (sgb_price_prev * $cvcUnitsSgb) AS sgb_vir_prev_value, ($cvcUnitsSgb * sgb_price_prev) - $cvcTrSgb AS sgb_vir_net_gain " +
                "FROM transactions_in_sgb LEFT JOIN sale_per_purchase_in_sgb ON tgb_id = spb_pu_id, sgb " +
                "WHERE sgb_id = tgb_sgb_id " +
                "AND tgb_type = ${SgbTransactionDao.SgbTransactionType.Purchase.code} " +
                "AND tgb_po_id = $portfolioId " +
                "GROUP BY tgb_id"

        // Collapses the per-purchase rows into one row. SUM over no rows gives NULL, so a
        // portfolio without mutual funds yields NULL totals rather than 0.
        val v1 = "SELECT ($sqlConfirmedTrMf) AS tr_amount, ($sqlRedeemedCost) AS tr_v_units_redeemed_value, ($sqlDividendReceived) AS tr_v_dividend_payout, " +
                    "SUM(mf_vir_amount_invested) AS tr_v_units_in_hand_cost, SUM(mf_vir_amount_invested_adjusted) AS tr_v_units_in_hand_cost_adjusted, SUM(mf_vir_latest_value) AS tr_v_latest_value, SUM(mf_vir_prev_value) AS tr_v_prev_value, " +
                    "SUM(mf_vir_net_gain) AS tr_v_net_gain " +
                    "FROM ($sqlInvestedCurrentTrMf)"

        val v2 = "SELECT ($sqlConfirmedTrStocks) AS ts_amount, ($sqlRedeemedCostStocks) AS ts_v_units_sold_value, ($sqlDividendReceivedStocks) AS ts_v_dividend, " +
                    "SUM(st_vir_amount_invested) AS ts_v_units_in_hand_cost, SUM(st_vir_latest_value) AS ts_v_latest_value, " +
                    "SUM(st_vir_prev_value) AS ts_v_prev_value, SUM(st_vir_net_gain) AS ts_v_net_gain " +
                    "FROM ($sqlInvestedCurrentTrStocks)"

        val v3 = "SELECT ($sqlConfirmedTrSgb) AS tgb_amount, ($sqlRedeemedCostSgb) AS tgb_v_units_sold_value, ($sqlDividendReceivedSgb) AS tgb_v_interest, " +
                    "SUM(sgb_vir_amount_invested) AS tgb_v_units_in_hand_cost, SUM(sgb_vir_latest_value) AS tgb_v_latest_value, " +
                    "SUM(sgb_vir_prev_value) AS tgb_v_prev_value, SUM(sgb_vir_net_gain) AS tgb_v_net_gain " +
                    "FROM ($sqlInvestedCurrentTrSgb)"

        // Counts only deposits whose close date is after today. Non-cumulative deposits contribute
        // deposit_amount and cumulative ones contribute deposit_current_value.
        val sqlDepositsSummary = "SELECT SUM(deposit_cost) AS deposit_cost, SUM(CASE deposit_is_cumulative WHEN 0 THEN deposit_amount ELSE deposit_current_value END) AS deposit_current_value FROM deposits " +
                "WHERE deposit_po_id = $portfolioId AND deposit_date_close > '$todayDate'"

        // Both tip values are computed in Kotlin when this method runs and are inserted into the
        // SQL as literals.
        val sqlTips = "SELECT ${dba.ppf.tipAmount(dba.database, portfolioId, today())} AS tip_amount, " +
                    "${dba.ppf.tipBalance(dba.database, portfolioId, today())} AS tip_v_balance "

        // If the portfolio row is missing, sqlPortfolio returns no rows, so the cross join and the
        // whole cursor are empty.
        return dba.database.rawQuery2("SELECT * FROM ($sqlPortfolio),($v1),($v2),($v3),($sqlDepositsSummary),($sqlTips)")
    }

    fun queryPortfolioByUuid(portfolioUuid: String): Cursor {
        var portfolioId = -1L
        // When no row matches the uuid, portfolioId stays -1 and the details query finds no
        // portfolio row, unless one has po_id -1.
        dba.database.queryDistinct("portfolios", arrayOf("po_id"), "po_uuid = ?", arrayOf(portfolioUuid)).use { cursor ->
            if (cursor.moveToFirst()) {
                portfolioId = cursor.getLong(0)
            }
        }
        return queryPortfolioDetails(portfolioId)
    }

    fun getPortfolioName(uuid: String): String {
        return dba.database.queryDistinct(
            "portfolios",
            arrayOf("po_name"),
            "po_uuid=?",
            arrayOf(uuid)
        ).use {
            // Returns the first matching name, or an empty string when no portfolio has that uuid.
            if (it.moveToNext()) it.getString(0) else ""
        }
    }

    /**
     * Moves one portfolio from fromPosition to toPosition and shifts the rows in between, all in
     * one transaction. This relies on no real row having position -1, because that row would also
     * be moved.
     */
    suspend fun movePortfolio(fromPosition: Int, toPosition: Int) {
        withContext(PortfolioDatabase.scope.coroutineContext) {
            val database = dba.database
            database.beginTransaction()
            try {
                // Park the moved row at -1, shift the rows in between, then put it at its new position.
                database.execSQL("UPDATE portfolios SET po_position = -1 WHERE po_position = $fromPosition")
                // Example with positions 0 to 4 and a move from 1 to 3: row 1 is parked at -1,
                // rows 2 and 3 become 1 and 2, and the parked row becomes 3. A move from 3 to 1
                // turns rows 1 and 2 into 2 and 3 instead. Equal positions only park and restore
                // the row.
                if (fromPosition < toPosition) {
                    database.execSQL("UPDATE portfolios SET po_position = po_position - 1 WHERE po_position > $fromPosition" +
                            " AND po_position <= $toPosition")
                } else if (fromPosition > toPosition) {
                    database.execSQL("UPDATE portfolios SET po_position = po_position + 1 WHERE po_position < $fromPosition" +
                            " AND po_position >= $toPosition")
                }
                database.execSQL("UPDATE portfolios SET po_position = $toPosition WHERE po_position = -1")
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            // Runs only after the transaction ends. If a statement throws, the exception
            // propagates first and nothing is dispatched.
            dba.dispatchChange(DbChange(0), notifyBackup = true)
        }
    }

    /**
     * Runs a trivial query and closes its cursor straight away; nothing is returned.
     */
    fun ping() {
        dba.database.rawQuery2("SELECT 1").use { }
    }

    /**
     * An empty name fails without touching the database. PortfolioTable.renamePortfolio returns a
     * Boolean here, and only true dispatches a change.
     */
    suspend fun renamePortfolio(portfolioId: Long, name: String): Result {
        return withContext(PortfolioDatabase.scope.coroutineContext) {
            if (name.isNullOrEmpty())
                return@withContext Result.failure()
            val rowId = PortfolioTable.renamePortfolio(dba.database, portfolioId, name)
            if (rowId) {
                dba.dispatchChange(notifyBackup = true)
                return@withContext Result.success()
            }
            return@withContext Result.failure()
        }
    }

    /**
     * Launched in the database scope; the returned Job lets callers wait for or cancel the
     * refresh. Each portfolio's tables are updated by buildCashFlows, then one XIRR over all
     * portfolios' concatenated flows is written to DbInfoTable. That is the value getPortfolioIrr
     * returns for -1.
     */
    fun updateIrr(): Job {
        val job = PortfolioDatabase.scope.launch {
            dba.database.rawQuery2("SELECT po_id FROM portfolios").use {
                val cashFlows = mutableListOf<Pair<LocalDate, Double>>()
                while (it.moveToNext()) {
                    val portfolioId = it.getLong(0)
                    val newCashFlows = buildCashFlows(portfolioId)
                    cashFlows.addAll(newCashFlows)
                }
                val xirr = Xirr.xirrWithDates(cashFlows)
                DbInfoTable.writeValue(dba.database, xirr)
            }
            // Unlike the user-initiated writes above, this dispatch passes notifyBackup = false.
            dba.dispatchChange(notifyBackup = false)
        }
        return job
    }

    companion object {
        const val MAX_PRECISION = 8
    }

}
