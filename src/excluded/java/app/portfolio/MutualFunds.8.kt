package app.portfolio

import android.database.Cursor
import android.database.DatabaseUtils
import app.format.FinancialCalendar
import app.format.getBigDecimal
import app.format.getDate
import app.format.getNullableBigDecimal
import app.format.getNullableDate
import app.format.rawQuery2
import app.portfolio.TransactionDao.TransactionType
import java.math.BigDecimal
import org.joda.time.LocalDate

class MutualFunds(private val dbHelper: PortfolioDatabase) {

    /* Count of all schemes for which transactions exist in transactions table */
    fun countSchemesWithTransactions(): Long {
        // A COUNT always returns one row, so the 0L fallback is only reached if the cursor is
        // empty.
        dbHelper.database.rawQuery2("SELECT COUNT ( DISTINCT sc_id) FROM schemes, transactions WHERE sc_id = tr_sc_id").use { cursor ->
            return if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }
    }

    /*
     * Get all scheme codes with holdings
     *
     * Parameters
     *  schemeNavUpdateVersionTo - Only NAV records with version less than this number are updated
     *  schemeNavAsOnMax         - Only NAV records whose NAV date less that this date are updatable
     */
    fun getSchemeCodesWithHoldings(schemeNavUpdateVersionTo: Long?, schemeNavAsOnMax: LocalDate?): List<String> {
        // This correlated subquery sums redemption units for the scheme across all portfolios,
        // since it has no tr_po_id condition.
        val SCHEME_UNITS_AVAILABLE = "(SELECT SUM(t2.tr_units) FROM transactions t2 WHERE t1.tr_sc_id = t2.tr_sc_id AND t2.tr_type = " + TransactionDao.TransactionType.Redemption.code + ")"
        val sQuery = "SELECT sc_code, SUM(tr_units), " + SCHEME_UNITS_AVAILABLE + ", sc_nav_date FROM transactions t1, schemes " +
                "WHERE sc_id = tr_sc_id AND tr_type IN (" + TransactionDao.TransactionType.Investment.code + "," + TransactionDao.TransactionType.DividendReinvestment.code + ") " +
                (if (schemeNavUpdateVersionTo != null) "AND sc_nav_update_version < '" + schemeNavUpdateVersionTo + "' " else " ") +
                (if (schemeNavAsOnMax != null) "AND sc_nav_date < '" + FinancialCalendar.formatIsoDate(schemeNavAsOnMax) + "' " else " ") +
                "GROUP BY tr_sc_id"

        // The set guards against duplicate codes, and the order of the returned list is not
        // defined.
        val schemeCodes = HashSet<String>()

        dbHelper.database.rawQuery2(sQuery).use { cursor ->
            while (cursor.moveToNext()) {
                // Both sums are read at scale 4. The redemption subquery yields NULL when a scheme
                // has no redemptions, so it falls back to zero. Example: 100.5000 invested minus
                // 40.2500 redeemed gives 60.2500, and the scheme is kept.
                val netUnitsHolding = cursor.getBigDecimal(1, 4) - (cursor.getNullableBigDecimal(2, 4) ?: BigDecimal.ZERO)

                // compareTo is used instead of equals because BigDecimal.equals also compares
                // scale, so 0.0000 would not equal 0.
                if (netUnitsHolding.compareTo(BigDecimal.ZERO) != 0)
                    schemeCodes.add(cursor.getString(0))
            }
        }

        return schemeCodes.toList()
    }

    /*
     * Get all SIP details
     *
     * Parameters
     *  portfolioID   - filter based on portfolio ID
     *  schemeID      - filter based on scheme ID. -1 is for all
     *  installFilter - 1 for active SIPs, 2 for completed SIPs, else all
     */
    fun getSipCursor(portfolioID: Long, schemeID: Long, installFilter: Int): Cursor {
        // This subquery is correlated on si_id from the enclosing query. It counts installments
        // dated up to today that have a nonzero NAV or status bit 1 set.
        val DONE_INSTALLMENTS = "SELECT COUNT(*) FROM transactions WHERE tr_sip_id = si_id AND tr_date <= '" + FinancialCalendar.formatIsoDate(FinancialCalendar.currentDate()) + "' AND (tr_nav != 0  OR tr_status & 1 != 0 )"

        // The ORDER BY sorts on a boolean, and DESC puts active SIPs (1) before finished ones (0),
        // then orders by name. An installment count of 0 always counts as active.
        val SIP_SCHEME_BASE_SELECT = "SELECT si_id, sc_name, sc_base_name, sc_plan, sc_option, si_amount, si_start_date, si_installments, si_frequency, si_installments - (" + DONE_INSTALLMENTS + ") AS si_v_remaining, si_sc_id FROM schemes, sips WHERE sc_id = si_sc_id AND si_po_id = " + portfolioID + " " +
                (if (schemeID == -1L) "" else "AND si_sc_id = " + schemeID) +
                " ORDER BY si_installments = 0 OR si_v_remaining > 0 DESC , sc_name"

        val query = "SELECT si_id, sc_name, sc_base_name, sc_plan, sc_option, si_amount, si_start_date, si_installments, si_frequency, si_v_remaining, si_installments = 0 OR si_v_remaining > 0 AS si_v_active, si_sc_id FROM ($SIP_SCHEME_BASE_SELECT)" +
                " WHERE " + when (installFilter) {
            // Filters 1 and 2 are complements of each other for non-null values.
            1 -> "si_installments = 0 OR si_v_remaining > 0 "
            2 -> "si_installments != 0 AND si_v_remaining = 0 "
            else -> "1 "
        }

        // The caller owns the returned cursor and must close it.
        return dbHelper.database.rawQuery2(query)
    }

/*
 *  Get cash flows for a scheme
 *
 *  Parameters
 *   portfolioId - Scheme holdings in a portfolio
 *   schemeId    - Scheme ID
 *
 *  Description
 *    Returns a list of Date - Amount pairs, or null if the scheme has no NAV
 */
    fun getCashFlows(portfolioId: Long, schemeId: Long): List<Pair<LocalDate, Double>>? {

        val db = dbHelper.database

        // Loop thru all raw transactions
        val query = "SELECT tr_date, tr_amount, tr_units, tr_type FROM transactions " +
                "WHERE tr_po_id = " + portfolioId + " AND tr_sc_id = " + schemeId + " AND tr_date <= '" +
                FinancialCalendar.formatIsoDate(FinancialCalendar.currentDate()) + "' ORDER BY tr_date"

        var compositeScheme_unitsHolding = BigDecimal.ZERO

        val cashFlows = ArrayList<Pair<LocalDate, Double>>()

        db.rawQuery2(query).use { cursor ->
            while (cursor.moveToNext()) { val date = cursor.getDate(0)
                val amount        = cursor.getDouble(1)
                val schemeUnits   = cursor.getNullableBigDecimal(2, 4) ?: BigDecimal.ZERO
                val transactionType = TransactionType.fromCode( cursor.getInt(3) )
                when (transactionType) {
                    TransactionType.Investment -> {
                        // An investment with zero or null units adds neither units nor a cash
                        // flow.
                        if (schemeUnits.compareTo(BigDecimal.ZERO) != 0) {
                            compositeScheme_unitsHolding += schemeUnits
                            // Money paid in is negative and money received is positive, the sign
                            // convention the cash-flow list relies on.
                            cashFlows.add(Pair(date, -amount))
                        }
                    }

                    TransactionType.Redemption,
                    TransactionType.DividendPayout -> {
                        compositeScheme_unitsHolding -=  schemeUnits
                        cashFlows.add(Pair(date, amount))
                    }

                    // A reinvested dividend raises the holding but moves no cash, so no cash flow
                    // is added.
                    TransactionType.DividendReinvestment -> {
                        compositeScheme_unitsHolding += schemeUnits
                    }
                }
            }
        }

        // No units in hand, so there is no current value to add
        if (compositeScheme_unitsHolding.compareTo(BigDecimal.ZERO) == 0)
            // With nothing held, the flows are returned without a terminal value. The list may be
            // empty.
            return cashFlows

        // Add current value from scheme table
        db.rawQuery2("SELECT sc_nav, sc_nav_date FROM schemes WHERE sc_id = $schemeId").use { cursor ->
            cursor.moveToFirst()
            val nav = if (cursor.isNull(0)) null else cursor.getDouble(0)
            val navDate = cursor.getNullableDate(1)
            if (nav == null || navDate == null)
                return null

            // The terminal value is dated at the NAV date, not today. Example: NAV 25.5 and 100
            // units give 2550.0.
            cashFlows.add(Pair(navDate, nav * compositeScheme_unitsHolding.toDouble()))
            return cashFlows
        }
    }
    fun getHoldingSummary(portfolioID: Long, schemeID: Long): Cursor {

        // Only the invested amount is limited to dates up to today and a nonzero NAV. The redeemed
        // and dividend sums below take every matching row.
        val GET_AMOUNT_INVESTED_SELECT = "SELECT SUM(tr_amount) FROM transactions WHERE tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND tr_type = " + TransactionDao.TransactionType.Investment.code + " AND tr_nav != 0 AND tr_date <= '" +
                FinancialCalendar.formatIsoDate(FinancialCalendar.currentDate()) + "' "

        val GET_AMOUNT_DIVIDEND_AMOUNT_SELECT = "SELECT SUM(tr_amount) FROM transactions WHERE tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND tr_type = " + TransactionDao.TransactionType.DividendPayout.code
        val GET_AMOUNT_REDEEMED_SELECT =
            "SELECT SUM(tr_amount) FROM transactions WHERE tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND tr_type = " + TransactionDao.TransactionType.Redemption.code

        /* Get IRR */
        val GET_IRR = "SELECT ir_irr_o FROM irr WHERE ir_po_id = $portfolioID AND ir_sc_id = $schemeID"

        /*
         *  Amount invested, units in hand, latest and previous value and net gain per purchase transaction
         */
        val GET_AMOUNT_INVESTED_PER_PURCHASE_SELECT =
            "SELECT CASE WHEN SUM(sp_units) IS NULL THEN tr_amount ELSE (tr_e_nav * (tr_units - SUM(sp_units))) END AS vir_amount_invested, " +  // Original units if no sale at all or or net units (original - sold)
                    "(CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - SUM(sp_units)) END) AS vir_units_in_hand, " +
                    "(sc_nav * CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - SUM(sp_units)) END) AS vir_latest_value, " +
                    "(sc_nav_prev * CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - SUM(sp_units)) END) AS vir_prev_value, " +
                    "(CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - SUM(sp_units)) END * sc_nav) - CASE WHEN SUM(sp_units) IS NULL THEN tr_amount ELSE (tr_e_nav * (tr_units - SUM(sp_units))) END AS vir_net_gain " +
                    "FROM transactions LEFT JOIN sale_per_purchase ON tr_id = sp_pu_id, schemes WHERE sc_id = tr_sc_id AND (tr_type = " +
                    TransactionDao.TransactionType.Investment.code + " OR tr_type = " + TransactionDao.TransactionType.DividendReinvestment.code + ") AND tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND tr_date <= '" +
                    FinancialCalendar.formatIsoDate(FinancialCalendar.currentDate()) + "' AND tr_nav != 0 GROUP BY tr_id"

        // Every aggregate here yields NULL rather than 0 when no rows match. The per-purchase rows
        // cost an unsold purchase at tr_amount and a partly sold one at tr_e_nav times the
        // remaining units. Example: 100 units at 10 with 40 sold gives a cost of 600, 60 units in
        // hand, and a net gain of 60 × sc_nav − 600.
        val query =
            "SELECT (" + GET_IRR + ") AS ir_irr_o, " +
                    "(" + GET_AMOUNT_INVESTED_SELECT + ") AS tr_amount, " +
                    "(" + GET_AMOUNT_REDEEMED_SELECT + ") AS tr_v_units_redeemed_value, " +
                    "(" + GET_AMOUNT_DIVIDEND_AMOUNT_SELECT + ") AS tr_v_dividend_payout, " +
                    "SUM(vir_units_in_hand) AS tr_v_units_in_hand, " +
                    "SUM(vir_amount_invested) AS tr_v_units_in_hand_cost, " +
                    "SUM(vir_latest_value) AS tr_v_latest_value, " +
                    "SUM(vir_prev_value) AS tr_v_prev_value, " +
                    "SUM(vir_net_gain) AS tr_v_net_gain " +
                    "FROM ($GET_AMOUNT_INVESTED_PER_PURCHASE_SELECT)"

        return dbHelper.database.rawQuery2(query)
    }

    /* Sold units of a scheme with their purchase cost, sale value and IRR */
    fun getInvestmentSummary(portfolioID: Long, schemeID: Long): Cursor {
        // Cost uses the purchase's tr_e_nav and sale value uses the sale's tr_e_nav, each times
        // the sold units. Example: 40 units bought at 10 and sold at 12 give 400 and 480. The
        // query returns one aggregate row.
        val query = "SELECT SUM(sp_units), SUM(t1.tr_e_nav * sp_units), SUM(t2.tr_e_nav * sp_units), (SELECT ir_irr_r FROM irr WHERE ir_po_id = $portfolioID AND ir_sc_id = $schemeID) FROM transactions t1,transactions t2,sale_per_purchase WHERE t1.tr_id = sp_pu_id AND   t2.tr_id = sp_sa_id AND   t1.tr_sc_id = $schemeID AND   t1.tr_po_id = $portfolioID"

        return dbHelper.database.rawQuery2(query)
    }

    /*
     * Holdings of a scheme, including the units held for more than one and three years
     */
    fun getSchemeHoldings(portfolioID: Long, schemeID: Long): Cursor {
// Only Investment and Dividend reinvestment transactions are considered
//  sale_per_purchase - links each purchase ID with its sale ID and the sold units
//  If the sold units are NULL, the full transaction units are held
//  If the sold units are not NULL, the transaction units are reduced by the sold units to get the net units in hand

        // Find the scheme holdings for more than one year and more than three years
        val today = FinancialCalendar.currentDate()
        // For 29 February, Joda's minusYears gives 28 February.
        val oneYearSinceNow = today.minusYears(1)
        // ISO dates sort the same as text, so the string comparisons against tr_date follow date
        // order.
        val oneYearSinceNowTxt = FinancialCalendar.formatIsoDate(oneYearSinceNow)
        val threeYearsSinceNow = today.minusYears(3)
        val threeYearsSinceNowTxt = FinancialCalendar.formatIsoDate(threeYearsSinceNow)

        // A purchase counts as held over one or three years when it is dated on or before the
        // cutoff. The adjusted cost gives reinvested dividends zero cost.
        val SCHEME_UNITS_IN_HOLD = // Units in hand per purchase, overall and held for more than 1y / 3y
                "SELECT tr_sc_id, " +
                        "CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - SUM(sp_units)) END AS vir_units_in_hand, " +
                        "CASE WHEN SUM(sp_units) IS NULL AND tr_date <= '" + oneYearSinceNowTxt + "' THEN tr_units WHEN tr_date <= '" + oneYearSinceNowTxt + "' THEN (tr_units - SUM(sp_units)) ELSE 0.0 END AS vir_units_in_hand_ot1y, " +
                        "CASE WHEN SUM(sp_units) IS NULL AND tr_date <= '" + threeYearsSinceNowTxt + "' THEN tr_units WHEN tr_date <= '" + threeYearsSinceNowTxt + "' THEN (tr_units - SUM(sp_units)) ELSE 0.0 END AS vir_units_in_hand_ot3y, " +
                        "CASE WHEN SUM(sp_units) IS NULL THEN tr_amount ELSE (tr_e_nav * (tr_units- SUM(sp_units))) END AS vir_amount_invested, " +
                        "CASE WHEN SUM(sp_units) IS NULL AND tr_type != " + TransactionDao.TransactionType.DividendReinvestment.code + " THEN tr_amount WHEN tr_type != " + TransactionDao.TransactionType.DividendReinvestment.code + " THEN (tr_e_nav * (tr_units- SUM(sp_units))) ELSE 0 END AS vir_amount_invested_adjusted " +
                        "FROM transactions LEFT JOIN sale_per_purchase ON tr_id = sp_pu_id WHERE (tr_type = '" + TransactionDao.TransactionType.Investment.code + "' OR tr_type = '" + TransactionDao.TransactionType.DividendReinvestment.code + "') AND tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND tr_date <= '" +
                        FinancialCalendar.formatIsoDate(today) + "' AND tr_nav != 0 GROUP BY tr_id"

        // There is no GROUP BY, so the query returns a single row.
        val query =
            "SELECT sc_id, sc_subcategory, sc_nav, sc_nav_date, sc_nav_prev, sc_nav_prev_date, " +
                    "(SELECT ir_irr_h FROM irr WHERE ir_po_id = " + portfolioID + " AND ir_sc_id = sc_id) AS ir_irr_h, " +
                    "SUM(vir_units_in_hand) AS sc_v_units_in_hand, " +
                    "SUM(vir_units_in_hand_ot1y) AS sc_v_units_in_hand_ot1y, " +
                    "SUM(vir_units_in_hand_ot3y) AS sc_v_units_in_hand_ot3y, " +
                    "SUM(vir_amount_invested) AS sc_v_amount_invested, " +
                    "SUM(vir_amount_invested_adjusted) AS sc_v_amount_invested_adjusted " +
                    "FROM ($SCHEME_UNITS_IN_HOLD), schemes WHERE tr_sc_id = sc_id"

        return dbHelper.database.rawQuery2(query)
    }

    fun getCashFlowsWithDividends(portfolioID: Long, schemeID: Long): List<Pair<LocalDate, Double>>? {

        val db = dbHelper.database
        var nav: Double? = null
        var navDate: LocalDate? = null
        db.rawQuery2("SELECT sc_nav, sc_nav_date FROM schemes WHERE sc_id = $schemeID").use { cursor ->
            cursor.moveToFirst()
            nav = if (cursor.isNull(0)) null else cursor.getDouble(0)
            navDate = cursor.getNullableDate(1)
        }

        // Get all investment and dividend reinvestment transactions with their units in hand
        db.rawQuery2("SELECT tr_date, (tr_units - CASE WHEN SUM(sp_units) IS NULL THEN 0 ELSE sum(sp_units) END), CASE WHEN SUM(sp_units) IS NULL THEN tr_amount ELSE (tr_e_nav * (tr_units - sum(sp_units))) END FROM transactions LEFT JOIN sale_per_purchase ON tr_id = sp_pu_id " +
                "WHERE tr_type IN(" + TransactionDao.TransactionType.Investment.code + ", " + TransactionDao.TransactionType.DividendReinvestment.code + ") AND tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND tr_date <= '" + FinancialCalendar.formatIsoDate(FinancialCalendar.currentDate()) + "' AND tr_nav != 0 GROUP BY tr_id ORDER BY tr_date,tr_id").use { cursorTrans ->
            val cashFlow = ArrayList<Pair<LocalDate, Double>>()
            // Despite its name, this total accumulates net units in hand, not amounts. It gates
            // the empty-list return and is multiplied by the NAV for the terminal value.
            var accumCashFlow = BigDecimal.ZERO

            while (cursorTrans.moveToNext()) { val tr_date = cursorTrans.getDate(0)
                val tr_units = cursorTrans.getBigDecimal(1, 4)
                val tr_amount = cursorTrans.getDouble(2)

                // Add transactions amount
                accumCashFlow += tr_units
                cashFlow.add(Pair(tr_date, 0 - tr_amount))

                // Get all dividends after this transaction
                db.rawQuery2("SELECT tr_date, tr_dividend_per_unit FROM transactions WHERE tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND   tr_type IN (" + TransactionDao.TransactionType.DividendReinvestment.code + "," + TransactionDao.TransactionType.DividendPayout.code + ")" + " AND   tr_date > '" + tr_date + "'").use { cursorDividends ->
                    while (cursorDividends.moveToNext()) { val dividendDate = cursorDividends.getDate(0)
                        val dividendPerUnit = (if (cursorDividends.isNull(1)) null else cursorDividends.getDouble(1)) ?: 0.0
                        // Each dividend is credited per purchase using that purchase's remaining
                        // units, for dividends dated strictly after it. Example: 60 units left and
                        // 0.5 per unit gives 30.0. A null per-unit dividend counts as zero.
                        val dividendReceived = tr_units.toDouble() * dividendPerUnit

                        cashFlow.add(Pair(dividendDate, dividendReceived))
                    }
                }
            }

            // The zero-holding check runs before the NAV check. A fully sold scheme therefore
            // returns an empty list even when it has no NAV, and null means only that units are
            // held but no NAV or NAV date is stored.
            if (cashFlow.isEmpty() || accumCashFlow.compareTo(BigDecimal.ZERO) == 0)
                return emptyList()

            // Add current value from scheme table
            if (nav == null || navDate == null)
                return null

            // The non-null assertions are needed because nav and navDate are vars written inside a
            // lambda, so no smart cast applies; both were checked just above. Example: 60 units at
            // NAV 25.0 gives 1500.0.
            val capital_gain = accumCashFlow.toDouble() * nav!!
            cashFlow.add(Pair(navDate!!, capital_gain))

            return cashFlow
        }
    }

    /**
     * BETWEEN includes both ends. The bounds are escaped but compared as text, so they must be ISO
     * dates to match tr_date. No terminal value is appended here.
     */
    fun getCashFlowsBetween(portfolioID: Long, schemeID: Long, fromDate: String, toDate: String): List<Pair<LocalDate, Double>> {
        // Loop thru all transactions
        val query = "SELECT tr_date, tr_amount, tr_units, tr_type FROM transactions " +
                "WHERE tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND tr_date BETWEEN " + DatabaseUtils.sqlEscapeString(fromDate) + " AND " + DatabaseUtils.sqlEscapeString(toDate) + " ORDER BY tr_date"

        val cashFlow = ArrayList<Pair<LocalDate, Double>>()

        dbHelper.database.rawQuery2(query).use { cursor ->
            while (cursor.moveToNext()) { val tr_date             = cursor.getDate(0)
                val tr_amount           = cursor.getDouble(1)
                val tr_units            = cursor.getNullableBigDecimal(2, 4) ?: BigDecimal.ZERO
                val tr_type = TransactionType.fromCode( cursor.getInt(3) )

                when (tr_type) {
                    TransactionType.Investment -> {
                        // As in getCashFlows, a zero-unit investment adds no cash flow.
                        if (tr_units.compareTo(BigDecimal.ZERO) != 0)
                            cashFlow.add(Pair(tr_date, -tr_amount))
                    }

                    TransactionType.Redemption,
                    TransactionType.DividendPayout -> cashFlow.add(Pair(tr_date, tr_amount))

                    TransactionType.DividendReinvestment -> {
                        // Reinvested dividends are not a cash flow
                    }
                }
            }
        }
        return cashFlow
    }

}
