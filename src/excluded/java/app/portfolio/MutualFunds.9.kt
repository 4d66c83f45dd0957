package app.portfolio

import android.database.Cursor
import app.format.formatIsoDate
import app.format.getBigDecimal
import app.format.getDate
import app.format.getNullableBigDecimal
import app.format.isOnOrBefore
import app.format.rawQuery2
import app.format.roundHalfUp
import app.format.today
import app.portfolio.TransactionDao.TransactionType
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

class MutualFunds(private val dbHelper: PortfolioDatabase) {

    /**
     * Cash flows of a scheme within a portfolio. Units still held that were bought on or
     * before [fromDate] count as bought on [fromDate] at its NAV, later purchases (but not
     * dividend reinvestments) as bought at their own NAV, and all units still held as sold
     * on [toDate] at its NAV.
     */
    fun getCashFlows(
        portfolioId: Long,
        schemeId: Long,
        fromDate: LocalDate,
        toDate: LocalDate
    ): List<Pair<LocalDate, Double>> {
        // One row per purchase or dividend reinvestment, with the units later sold from it summed
        // through sale_per_purchase. A purchase with no sales gets 0 instead of NULL. Rows with
        // tr_nav = 0 have no price yet and are left out. Ordering by tr_id keeps same-day rows in
        // insertion order.
        val sql =
            ("SELECT tr_date, tr_e_nav, tr_units, "
                    + "CASE WHEN SUM(sp_units) IS NULL THEN 0 ELSE SUM(sp_units) END, "
                    + "tr_type "
                    + "FROM transactions "
                    + "LEFT JOIN sale_per_purchase ON tr_id = sp_pu_id "
                    + "WHERE tr_type IN("
                    + TransactionType.Investment.code + ", "
                    + TransactionType.DividendReinvestment.code
                    + ") "
                    + "AND tr_po_id = " + portfolioId + " "
                    + "AND tr_sc_id = " + schemeId + " "
                    + "AND tr_date <= '" + formatIsoDate(toDate) + "' "
                    + "AND tr_nav != 0 "
                    + "GROUP BY tr_id "
                    + "ORDER BY tr_date,tr_id")
        dbHelper.database.rawQuery2(sql).use { c ->
            var buyNAV: Double
            val startNAVPair = findNearestNav(
                schemeId,
                fromDate,
                backtrackIfHoliday = true,
                forward = true
            )
            // If no NAV is found near fromDate, buyNAV stays 0.0 and those lots add a zero
            // outflow. The same applies to endNAV and the final inflow.
            buyNAV = startNAVPair?.second ?: 0.0
            var endNAV = 0.0
            val endNAVPair = findNearestNav(
                schemeId,
                toDate,
                backtrackIfHoliday = true,
                forward = true
            )
            if (endNAVPair != null) {
                endNAV = endNAVPair.second
            }
            val result: MutableList<Pair<LocalDate, Double>> = ArrayList()
            var total = BigDecimal.ZERO
            while (c.moveToNext()) {
                var date = c.getDate(0)
                val nav = c.getDouble(1)
                val units = c.getBigDecimal(2, 4)
                    .subtract(c.getBigDecimal(3, 4))
                val type = TransactionType.codeOf(c.getInt(4))
                // Lots that are fully redeemed (or over-redeemed) carry no held units and add no
                // cash flow.
                if (units.compareTo(BigDecimal.ZERO) <= 0) {
                    continue
                }
                total = total.add(units)
                // Units bought on or before fromDate are valued at buyNAV on fromDate. A later
                // dividend reinvestment adds no outflow, because no cash was paid, but its units
                // still count in total. Example: 10 units held from before fromDate at buyNAV 20
                // give (fromDate, -200). 5 units bought later at 22 give (date, -110).
                if (isOnOrBefore(date, fromDate)) {
                    result.add(Pair(fromDate, -units.toDouble() * buyNAV))
                } else if (type !== TransactionType.DividendReinvestment) {
                    result.add(Pair(date, -nav * units.toDouble()))
                }
            }
            // All held units are treated as sold on toDate. Continuing the example, 15 units at
            // endNAV 25 give (toDate, 375). No entry is added when nothing is held.
            if (total.compareTo(BigDecimal.ZERO) > 0) {
                result.add(Pair(toDate, total.toDouble() * endNAV))
            }
            return result
        }
    }

    /**
     * The queries run on Dispatchers.IO, keeping database reads off the caller's thread.
     */
    suspend fun loadPortfolio(portfolioId: Long): SystematicPlan = withContext(
        Dispatchers.IO
    ) {
        // load swps with the names of their schemes
        val swps: MutableList<SWP> = ArrayList()
        dbHelper.database.rawQuery2(
            "SELECT sw_id, "
                    + "sw_sc_id, "
                    + "sw_start_date, "
                    + "sw_amount, "
                    + "sw_installments, "
                    + "sw_v_installments_remaining, "
                    + "sw_frequency, "
                    + "sc_name || ' ' || sc_plan || ' ' || sc_option "
                    + "FROM swps "
                    + "INNER JOIN schemes ON sc_id = sw_sc_id "
                    + "WHERE sw_po_id = " + portfolioId + " "
                    + "AND sw_installments = 0 OR sw_v_installments_remaining > 0"
        ).use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val schemeId = c.getLong(1)
                val startDate = c.getDate(2)
                val amount = c.getBigDecimal(3, 2)
                val installments = c.getInt(4)
                val remainingInstallments = c.getInt(5)
                val frequency = c.getInt(6)
                val schemeName = c.getString(7)
                swps.add(
                    SWP(
                        id, portfolioId, schemeId, amount,
                        installments, startDate, frequency, remainingInstallments,
                        schemeName
                    )
                )
            }
        }
        SystematicPlan(swps, null)
    }

    fun getDistinctTransactionDates(
        portfolioId: Long,
        schemeId: Long,
        startDate: String
    ): Cursor {
        // Dates are stored as ISO text, so BETWEEN compares them as strings, and both ends are
        // inclusive. The caller owns the returned cursor and must close it.
        val sql: String = ("SELECT DISTINCT tr_date FROM transactions WHERE "
                + "tr_po_id = '" + portfolioId + "' "
                + "AND tr_sc_id = '" + schemeId + "' "
                + "AND tr_date BETWEEN '" + startDate.replace("'", "''") + "' AND '" + formatIsoDate(today()) + "' "
                + "ORDER BY tr_date ASC")
        return dbHelper.database.rawQuery2(sql)
    }

    fun getSwpList(portfolioId: Long, schemeId: Long, type: Int): Cursor {
        // which swps have transactions
        val swpWithActiveTrxns =
            ("SELECT COUNT(*) FROM transactions WHERE "
                    + "tr_swp_id = sw_id AND tr_date <= '" + formatIsoDate(today()) + "' "
                    + "AND (tr_nav != 0 "
                    + " OR tr_status & 1 != 0 )"
                    )
        // The inner query counts the transactions of each SWP up to today that either have a NAV
        // or have status bit 1 set. This count is subtracted from sw_installments. For example, 12
        // installments with 4 counted leave 8. When sw_installments is 0, the result is zero or
        // negative, which is why the activity tests check sw_installments = 0 separately. Active
        // plans sort first (the boolean sorts DESC), then by name. A schemeId of -1 means all
        // schemes.
        val swps = ("SELECT sw_id, " +
                "sc_name, " +
                "sc_base_name, " +
                "sc_plan, " +
                "sc_option, " +
                "sw_amount, " +
                "sw_start_date, " +
                "sw_installments, " +
                "sw_frequency, " +
                "sw_installments - (" + swpWithActiveTrxns + ") AS sw_v_installments_remaining, " +
                "sw_sc_id " +
                "FROM schemes, swps " +
                "WHERE sc_id = sw_sc_id AND sw_po_id = " + portfolioId + " " +
                (if (schemeId == -1L) "" else "AND sw_sc_id = " + schemeId) +
                " ORDER BY sw_installments = 0 OR sw_v_installments_remaining > 0 DESC , sc_name")
        // 1: active swps, 2: closed swps, anything else: all swps
        val where: String = when (type) {
            // Type 2 is the negation of type 1, so between them they split the rows that the
            // default case returns.
            1 -> "sw_installments = 0 OR sw_v_installments_remaining > 0 "
            2 -> "sw_installments != 0 AND sw_v_installments_remaining = 0 "
            else -> "1 "
        }
        val sql = ("SELECT sw_id, " +
                "sc_name, " +
                "sc_base_name, " +
                "sc_plan, " +
                "sc_option, " +
                "sw_amount, " +
                "sw_start_date, " +
                "sw_installments, " +
                "sw_frequency, " +
                "sw_v_installments_remaining, " +
                "sw_installments = 0 OR sw_v_installments_remaining > 0 AS sw_v_is_active, " +
                "sw_sc_id " +
                "FROM (" + swps + ") " +
                "WHERE " + where)
        return dbHelper.database.rawQuery2(sql)
    }

    fun getDividendTotal(portfolioId: Long, schemeId: Long): Double {
        val sql: String = ("SELECT SUM(tr_amount) "
                + "FROM transactions "
                + "WHERE tr_sc_id = " + schemeId + " "
                + "AND tr_po_id = " + portfolioId + " "
                + "AND tr_type IN (" + TransactionType.DividendReinvestment.code + ","
                + TransactionType.DividendPayout.code + ")")
        // An aggregate with no GROUP BY always returns exactly one row. The SUM in it is NULL when
        // no dividend rows match.
        dbHelper.database.rawQuery2(sql).use { c ->
            return if (c.moveToFirst()) c.getDouble(0) else 0.0
        }
    }

    fun getPortfolioDividends(portfolioId: Long): BigDecimal {
        var dividends = BigDecimal.ZERO
        val db = dbHelper.database
        db.rawQuery2(
            "SELECT DISTINCT tr_sc_id"
                    + " FROM transactions"
                    + " WHERE tr_po_id = " + portfolioId
        ).use { c ->
            while (c.moveToNext()) {
                // get accrued dividends for each scheme
                val schemeId = c.getLong(0)
                val schemeDivs =
                    getDividendAccrued(portfolioId, schemeId)
                dividends = dividends.add(schemeDivs)
            }
        }
        return dividends
    }

    fun getSchemesByCategory(
        category: String, subCategory: String, plan: String,
        orderKey: String, limit: Int
    ): Cursor {
        // Quotes are doubled, but '%' and '_' in plan, category and subCategory still act as LIKE
        // wildcards. A subCategory of "All", in any case, disables that filter. orderKey is quoted
        // as an identifier. If it names no column, SQLite reads it as a string literal, and the
        // order is then unspecified.
        val sql =
            ("SELECT sc_id, sc_code, sc_base_name "
                    + "FROM schemes, performance_data "
                    + "WHERE sc_id = pd_sc_id "
                    + "AND sc_plan LIKE '" + plan.replace("'", "''") + "' "
                    + "AND sc_category LIKE '" + category.replace("'", "''") + "' "
                    + "AND " + (if (subCategory.equals("All", ignoreCase = true)) "1 "
            else "sc_subcategory LIKE '" + subCategory.replace("'", "''") + "' "
                    )
                    + "ORDER BY \"" + orderKey.replace("\"", "\"\"") + "\" DESC "
                    + "LIMIT " + limit)
        return dbHelper.database.rawQuery2(sql)
    }

    fun getDividendAccrued(portfolioId: Long, schemeId: Long): BigDecimal {
        val db = dbHelper.database
        val sql =
            ("SELECT tr_date, tr_units,  "
                    + "(SELECT SUM(sp_units) "
                    + "FROM sale_per_purchase "
                    + "WHERE sp_pu_id = tr_id) "
                    + "FROM transactions "
                    + "WHERE tr_po_id = "
                    + portfolioId
                    + " AND tr_type = "
                    + TransactionType.Investment.code
                    + " "
                    + "AND tr_sc_id = "
                    + schemeId)
        var totalDividends = BigDecimal.ZERO
        db.rawQuery2(sql).use { mainCursor ->
            while (mainCursor.moveToNext()) {
                val purchaseDate = mainCursor.getDate(0)
                var units = mainCursor.getBigDecimal(1, 4)
                val redeemedUnits = mainCursor.getNullableBigDecimal(2, 4)
                // The SUM subquery is NULL when nothing was sold from this purchase, and that
                // counts as 0 redeemed.
                units = units.subtract(
                    redeemedUnits ?: BigDecimal.ZERO
                )
                // Every dividend dated strictly after the purchase accrues on the units still
                // held. Only Investment rows are purchases here, so units from dividend
                // reinvestment earn nothing in this sum. The date is interpolated through
                // LocalDate.toString, which is ISO yyyy-MM-dd and compares as text with the stored
                // dates.
                val subSql = ("SELECT tr_dividend_per_unit "
                        + "FROM transactions "
                        + "WHERE tr_po_id = " + portfolioId + " "
                        + "AND tr_sc_id = " + schemeId + " "
                        + "AND   tr_type IN (" + TransactionType.DividendReinvestment.code + ","
                        + TransactionType.DividendPayout.code + ") "
                        + "AND   tr_date > '" + purchaseDate + "'")
                db.rawQuery2(subSql).use { c ->
                    var divs = BigDecimal.ZERO
                    while (c.moveToNext()) {
                        // A NULL dividend per unit counts as zero. Example: 100.5 units × 0.25
                        // adds 25.1250, which is rescaled to 4 places after each addition.
                        val dpu = if (c.isNull(0)) null else c.getDouble(0)
                        divs =
                            divs.add(units.multiply((dpu ?: 0.0).roundHalfUp(4)))
                                .setScale(4, RoundingMode.HALF_UP)
                    }
                    totalDividends = totalDividends.add(divs)
                }
            }
        }
        return totalDividends
    }

    fun searchSchemes(
        filter: String,
        category: String,
        subCategory: String,
        plan: String,
        orderKey: String,
        limit: Int
    ): Cursor {
        val where = StringBuilder()
        // The escape character '!' is doubled first so the '!' markers added for '%' and '_' are
        // not doubled again. Quotes are doubled last, after the LIKE escaping, so the term stays
        // inside its SQL string literal. For example, "5%_x" becomes 5!%!_x and matches a literal
        // "5%_x".
        for (s in filter
            .replace("!", "!!")
            .replace("%", "!%")
            .replace("_", "!_")
            .replace("'", "''")
            .split(" ")) {
            // Repeated or leading spaces produce empty tokens, and these add no clause. Each
            // remaining word adds its own AND group, so every word must appear in sc_name or
            // sc_base_name. "large cap" therefore needs both "large" and "cap".
            if (s.isBlank()) {
                continue
            }
            where.append("AND (")
            val like = (
                    " LIKE '%" + s + "%' ESCAPE '!' ")
            where.append("sc_name")
            where.append(like)
            where.append(" OR ")
            where.append("sc_base_name")
            where.append(like)
            where.append(") ")
        }
        val order: String
        // Unknown keys fall back to name order. Each period key breaks ties with the shorter
        // periods below it, then by name.
        order = if (orderKey.equals("pd_trailing_10y", ignoreCase = true))
            "pd_trailing_10y DESC, pd_trailing_7y DESC, pd_trailing_5y DESC, pd_trailing_3y DESC, pd_trailing_1y DESC, sc_base_name ASC "
        else if (orderKey.equals("pd_trailing_7y", ignoreCase = true))
            "pd_trailing_7y DESC, pd_trailing_5y DESC, pd_trailing_3y DESC, pd_trailing_1y DESC, sc_base_name ASC "
        else if (orderKey.equals("pd_trailing_5y", ignoreCase = true))
            "pd_trailing_5y DESC, pd_trailing_3y DESC, pd_trailing_1y DESC, sc_base_name ASC "
        else if (orderKey.equals("pd_trailing_3y", ignoreCase = true))
            "pd_trailing_3y DESC, pd_trailing_1y DESC, sc_base_name ASC "
        else if (orderKey.equals("pd_trailing_1y", ignoreCase = true))
            "pd_trailing_1y DESC, sc_base_name ASC "
        else "sc_base_name ASC "
        val cat = if (subCategory.equals("All", ignoreCase = true)) ""
        else (
                "AND sc_subcategory LIKE '"
                        + subCategory.replace("'", "''") + "' ")
        val sql = ("SELECT sc_id, sc_base_name, sc_subcategory, pd_trailing_base_date"
                + ", pd_trailing_1y, pd_trailing_3y, pd_trailing_5y, pd_trailing_7y, pd_trailing_10y "
                + "FROM schemes, performance_data "
                + "WHERE sc_id = pd_sc_id "
                + where
                + " AND sc_plan LIKE '"
                + plan.replace("'", "''")
                + "' "
                + "AND sc_category LIKE '"
                + category.replace("'", "''")
                + "' "
                + cat
                + "ORDER BY " + order + " "
                + "LIMIT " + limit)
        return dbHelper.database.rawQuery2(sql)
    }

    fun getDividendsForSales(portfolioId: Long, schemeId: Long): BigDecimal {
        val db = dbHelper.database
        // purchase date, redemption date and units of each sale
        val sql = ("SELECT t1.tr_date, t2.tr_date, sp_units "
                + "FROM transactions t1,transactions t2,sale_per_purchase "
                + "WHERE t1.tr_id = sp_pu_id "
                + "AND   t2.tr_id = sp_sa_id "
                + "AND   t1.tr_sc_id = "
                + schemeId
                + " "
                + "AND   t1.tr_po_id = " + portfolioId)
        var totalDividends = BigDecimal.ZERO
        db.rawQuery2(sql).use { mainCursor ->
            while (mainCursor.moveToNext()) {
                val purchaseDate = mainCursor.getString(0)
                val redemptionDate = mainCursor.getString(1)
                val units = mainCursor.getBigDecimal(2, 4)
                // This covers dividends strictly after the purchase up to and including the sale
                // date, applied only to the units of this sale. Unlike getDividendAccrued, the
                // running sum is not rescaled.
                val subSql = ("SELECT tr_dividend_per_unit FROM transactions "
                        + "WHERE tr_po_id = " + portfolioId + " "
                        + "AND tr_sc_id = " + schemeId + " "
                        + "AND   tr_type IN (" + TransactionType.DividendReinvestment.code + ","
                        + TransactionType.DividendPayout.code + ") "
                        + "AND   tr_date > '" + purchaseDate + "' "
                        + "AND tr_date <= '" + redemptionDate + "'")
                db.rawQuery2(subSql).use { c ->
                    var divs = BigDecimal.ZERO
                    while (c.moveToNext()) {
                        val dpu = if (c.isNull(0)) null else c.getDouble(0)
                        divs = divs.add(units.multiply((dpu ?: 0.0).roundHalfUp(4)))
                    }
                    totalDividends = totalDividends.add(divs)
                }
            }
        }
        return totalDividends
    }

    /**
     * @return cursor w/ all transactions up to today, sorted by portfolio, scheme
     * and date
     */
    fun getAllTransactionsReport(): Cursor {
        // Portfolio names sort without regard to case. Scheme names use the default binary
        // collation.
        val sql: String = (
                "SELECT po_name, sc_name, tr_type, tr_date, "
                        + "tr_amount, tr_charges, tr_units, tr_nav, tr_sip_id, tr_swp_id, sc_nav, sc_nav_date "
                        + "FROM transactions, portfolios, schemes "
                        + "WHERE tr_po_id = po_id "
                        + "AND tr_sc_id = sc_id "
                        + "AND tr_date <= '" + formatIsoDate(today()) + "' "
                        + "ORDER BY po_name COLLATE NOCASE, sc_name, tr_date")
        return dbHelper.database.rawQuery2(sql)
    }

    fun getDividendPayoutTotal(
        portfolioId: Long,
        schemeId: Long,
        fromDate: String,
        toDate: String
    ): Double {
        val sql: String = ("SELECT SUM(tr_amount) "
                + "FROM transactions "
                + "WHERE tr_sc_id = " + schemeId + " "
                + "AND tr_po_id = " + portfolioId + " "
                + "AND tr_type = " + TransactionType.DividendPayout.code + " "
                + "AND tr_date BETWEEN '" + fromDate.replace("'", "''") + "' AND '" + toDate.replace("'", "''") + "'")
        dbHelper.database.rawQuery2(sql).use { c ->
            return if (c.moveToFirst()) c.getDouble(0) else 0.0
        }
    }

    fun getTransactions(
        portfolioId: Long,
        schemeId: Long,
        descending: Boolean
    ): Cursor {
        // tr_v_units_redeemed is NULL for a purchase with no sales. On the same date, rows are
        // ordered by tr_type.
        val sql: String = ("SELECT tr_id, tr_type, tr_date, "
                + "tr_amount, tr_units, tr_nav, "
                + "tr_e_nav, tr_net_gain, tr_net_gain_ratio, (SELECT SUM(sp_units) FROM sale_per_purchase WHERE sp_pu_id=tr_id) AS tr_v_units_redeemed, tr_sip_id, tr_swp_id, tr_status "
                + "FROM transactions "
                + "WHERE tr_po_id = '" + portfolioId + "' "
                + "AND tr_sc_id = '" + schemeId + "' "
                + "AND tr_date <= '" + formatIsoDate(today()) + "' "
                + "ORDER BY tr_date" + (if (descending) " DESC" else " ASC") + ",tr_type")
        return dbHelper.database.rawQuery2(sql)
    }

    /**
     * No NAV is applied here. The result is whatever unitsHeldOn returns for the date.
     */
    fun getValueOn(portfolioId: Long, schemeId: Long, date: LocalDate): Double {
        return unitsHeldOn(dbHelper.database, portfolioId, schemeId, date)
    }

    fun getDividendPayoutsByScheme(
        portfolioId: Long,
        fromDate: LocalDate,
        toDate: LocalDate
    ): Cursor {
        // Gives one row per scheme that has at least one payout in the inclusive date range.
        val sql =
            ("SELECT SUM(tr_amount) AS tr_amount, "
                    + "sc_id, "
                    + "sc_name, "
                    + "sc_base_name, "
                    + "sc_plan, "
                    + "sc_option "
                    + "FROM schemes, transactions "
                    + "WHERE sc_id = tr_sc_id "
                    + "AND tr_po_id = " + portfolioId + " "
                    + "AND tr_type = " + TransactionType.DividendPayout.code + " "
                    + "AND tr_date BETWEEN '" + formatIsoDate(fromDate) + "' AND '" + formatIsoDate(toDate) + "' "
                    + "GROUP BY tr_sc_id "
                    + "ORDER BY sc_name")
        return dbHelper.database.rawQuery2(sql)
    }

    fun getRedemptionTotal(
        portfolioId: Long, schemeId: Long,
        fromDate: String, toDate: String
    ): Double {
        val sql: String = ("SELECT SUM(tr_amount) "
                + "FROM transactions "
                + "WHERE tr_sc_id = " + schemeId + " "
                + "AND   tr_po_id = " + portfolioId + " "
                + "AND   tr_type = " + TransactionType.Redemption.code + " "
                + "AND   tr_date BETWEEN '" + fromDate.replace("'", "''") + "' AND '" + toDate.replace("'", "''") + "'")
        dbHelper.database.rawQuery2(sql).use { c ->
            return if (c.moveToFirst()) c.getDouble(0) else 0.0
        }
    }

    /**
     * A pending SIP is an investment dated today or earlier with no NAV yet and status bit 1
     * clear. Rows are ordered by sc_code so each scheme's rows are adjacent.
     */
    fun getPendingSips(): Cursor {
        val query = ("SELECT "
                + "tr_id, "
                + "tr_sc_id, "
                + "tr_amount, "
                + "tr_date, "
                + "tr_sip_id, "
                + "sc_code "
                + "FROM schemes, transactions "
                + "WHERE sc_id = tr_sc_id "
                + "AND tr_type = " + TransactionType.Investment.code + " "
                + "AND tr_date <= '" + formatIsoDate(today()) + "' "
                + "AND tr_nav = 0 "
                + "AND tr_status & 1 = 0 "
                + "ORDER BY sc_code")
        return dbHelper.database.rawQuery2(query)
    }

    fun getPendingSwps(): Cursor {
        val query = ("SELECT "
                + "tr_id, "
                + "tr_sc_id, "
                + "tr_amount, "
                + "tr_date, "
                + "tr_swp_id, "
                + "sc_code "
                + "FROM schemes, transactions "
                + "WHERE sc_id = tr_sc_id "
                + "AND tr_type = " + TransactionType.Redemption.code + " "
                + "AND tr_date <= '" + formatIsoDate(today()) + "' "
                + "AND tr_nav = 0 "
                + "AND tr_status & 1 = 0 "
                + "ORDER BY sc_code")
        return dbHelper.database.rawQuery2(query)
    }

    fun getSaleValueTotals(
        portfolioId: Long, schemeId: Long,
        fromDate: String, toDate: String
    ): Pair<Double, Double>? {
        // The first sum is the purchase cost of the units sold, where units from dividend
        // reinvestment cost 0.0. The second sum is their value at the sale's NAV. Only sales dated
        // within the inclusive range count. Example: 10 units bought at 20 and sold at 25 give
        // (200, 250).
        val sql = ("SELECT SUM( "
                + "CASE WHEN t1.tr_type = " + TransactionType.DividendReinvestment.code + " THEN 0.0 ELSE "
                + "t1.tr_e_nav * sp_units END), "
                + "SUM(t2.tr_e_nav * sp_units) "
                + "FROM "
                + "transactions t1,transactions t2,sale_per_purchase "
                + "WHERE t1.tr_id = sp_pu_id "
                + "AND   t2.tr_id = sp_sa_id "
                + "AND   t1.tr_sc_id = "
                + schemeId
                + " "
                + "AND   t1.tr_po_id = " + portfolioId
                + " "
                + "AND   t2.tr_date BETWEEN '" + fromDate.replace("'", "''") + "' AND '" + toDate.replace("'", "''") + "'")
        dbHelper.database.rawQuery2(sql).use { c ->
            return if (c.moveToFirst()) c.getDouble(0) to c.getDouble(1) else null
        }
    }
}
