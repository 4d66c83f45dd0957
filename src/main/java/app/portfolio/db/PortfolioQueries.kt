/*
 * Builds version-specific SQL for each kind of portfolio data and runs it through rawQuery2. Each
 * method chooses one branch by schema version; versions before a table existed, or above 322,
 * yield a null query and a null cursor. Within one method, every branch selects the same number of
 * columns in the same order. Older names or absent columns are replaced so rows can be read by
 * position whatever the version. queryPortfolios returns po_id, the value the other methods filter
 * on as poId.
 */
package app.portfolio.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.format.rawQuery2
import app.portfolio.SgbTransactionDao.SgbTransactionType

/**
 * Version-dependent queries for reading a database of the given version.
 * Each query returns null when that version has no matching table.
 */
object PortfolioQueries {
    /**
     * Every branch returns twelve columns. Up to version 3 the tables are mutual_fund_schemes and
     * mf_sips, joined on _id. From 4 to 49 there is no portfolio column, so poId is ignored and
     * SIPs of every portfolio come back. From 50 to 303 si_po_id and si_uuid fill columns ten and
     * eleven. From 304 si_custom_frequency fills the twelfth; for example, version 310 takes the
     * fourth branch.
     */
    fun querySips(db: SQLiteDatabase, version: Int, poId: Long): Cursor? {
        val query = if (version <= 3) {
            ("SELECT scheme_name, scheme_code, isin_div_payout, isin_div_reinvestment, mf_sips._id, start_date, amount, installments, frequency, NULL, NULL, NULL"
                    + " FROM mutual_fund_schemes, mf_sips"
                    + " WHERE mutual_fund_schemes._id = mf_sips.scheme_id")
        } else if (version < 50) {
            ("SELECT sc_name, sc_code, sc_isin_div_payout, sc_isin_div_reinvestment, si_id, si_start_date, si_amount, si_installments, si_frequency, NULL, NULL, NULL"
                    + " FROM schemes, sips"
                    + " WHERE sc_id = si_sc_id")
        } else if (version < 304) {
            ("SELECT sc_name, sc_code, sc_isin_div_payout, sc_isin_div_reinvestment, si_id, si_start_date, si_amount, si_installments, si_frequency, si_po_id, si_uuid, NULL"
                    + " FROM schemes, sips"
                    + " WHERE sc_id = si_sc_id AND si_po_id = " + poId)
        } else if (version <= 322) {
            ("SELECT sc_name, sc_code, sc_isin_div_payout, sc_isin_div_reinvestment, si_id, si_start_date, si_amount, si_installments, si_frequency, si_po_id, si_uuid, si_custom_frequency"
                    + " FROM schemes, sips"
                    + " WHERE sc_id = si_sc_id AND si_po_id = " + poId)
        } else {
            // Versions newer than 322 have no known layout, so nothing is queried.
            null
        }
        // When no query was chosen, the database is not touched and the caller receives null
        // instead of an empty cursor.
        return if (query != null) {
            db.rawQuery2(query)
        } else {
            null
        }
    }

    /**
     * The swps table exists only from version 151. The column layout mirrors querySips, using sw_
     * columns, so SIP and SWP rows can be read by the same positional code.
     */
    fun querySwps(db: SQLiteDatabase, version: Int, poId: Long): Cursor? {
        val query = if (version < 151) {
            null
        } else if (version < 304) {
            ("SELECT sc_name, sc_code, sc_isin_div_payout, sc_isin_div_reinvestment, sw_id, sw_start_date, sw_amount, sw_installments, sw_frequency, sw_po_id, sw_uuid, NULL"
                    + " FROM schemes, swps"
                    + " WHERE sc_id = sw_sc_id AND sw_po_id = " + poId)
        } else if (version <= 322) {
            ("SELECT sc_name, sc_code, sc_isin_div_payout, sc_isin_div_reinvestment, sw_id, sw_start_date, sw_amount, sw_installments, sw_frequency, sw_po_id, sw_uuid, sw_custom_frequency"
                    + " FROM schemes, swps"
                    + " WHERE sc_id = sw_sc_id AND sw_po_id = " + poId)
        } else {
            null
        }
        return if (query != null) {
            db.rawQuery2(query)
        } else {
            null
        }
    }

    /**
     * A sipId or swpId of -1 selects transactions without a SIP or SWP.
     */
    fun queryMutualFundTransactions(
        db: SQLiteDatabase,
        version: Int,
        poId: Long,
        sipId: Long,
        swpId: Long
    ): Cursor? {
        // Every branch returns sixteen columns. The tenth column is the literal 0 until version
        // 158, when tr_status replaces it. Before version 50, the id, portfolio, type, charges,
        // uuid and swp columns are NULL. Before 151 swpId is ignored because only SIPs exist.
        // Before 50, poId is not used.
        val query = if (version <= 3) {
            ("SELECT scheme_name, scheme_code, isin_div_payout, isin_div_reinvestment, investment_date, investment_amount, units, investment_nav, sip_id, 0,  NULL, NULL, NULL, NULL, NULL, NULL"
                    + " FROM mutual_fund_schemes, investments"
                    + " WHERE mutual_fund_schemes._id = investments.mutual_fund_scheme_id AND "
                    + if (sipId == -1L) "sip_id IS NULL" else "sip_id = " + sipId)
        } else if (version < 50) {
            ("SELECT sc_name, sc_code, sc_isin_div_payout, sc_isin_div_reinvestment, in_date, in_amount, in_units, in_nav, in_sip_id, 0,  NULL, NULL, NULL, NULL, NULL, NULL"
                    + " FROM schemes, investments"
                    + " WHERE sc_id = in_sc_id AND "
                    + if (sipId == -1L) "in_sip_id IS NULL" else "in_sip_id = " + sipId)
        } else if (version < 151) {
            ("SELECT sc_name, sc_code, sc_isin_div_payout, sc_isin_div_reinvestment, tr_date, tr_amount, tr_units, tr_nav, tr_sip_id, 0, tr_id, tr_po_id, tr_type, tr_charges, tr_uuid, NULL"
                    + " FROM schemes, transactions"
                    + " WHERE sc_id = tr_sc_id AND tr_po_id = " + poId
                    + " AND "
                    + if (sipId == -1L) "tr_sip_id IS NULL" else "tr_sip_id = " + sipId)
        } else if (version < 158) {
            // A -1 on both sides selects transactions tied to no plan. A -1 on one side selects
            // that side's NULL rows plus the other id. For example, sipId 5 with swpId -1 gives
            // "AND tr_swp_id IS NULL AND tr_sip_id = 5". When both ids are set, the condition is
            // empty, so every transaction of the portfolio matches.
            val condition = if (sipId == -1L && swpId == -1L) {
                "AND tr_sip_id IS NULL AND tr_swp_id IS NULL"
            } else if (sipId == -1L) {
                "AND tr_sip_id IS NULL AND tr_swp_id = " + swpId
            } else if (swpId == -1L) {
                "AND tr_swp_id IS NULL AND tr_sip_id = " + sipId
            } else {
                ""
            }
            ("SELECT sc_name, sc_code, sc_isin_div_payout, sc_isin_div_reinvestment, tr_date, tr_amount, tr_units, tr_nav, tr_sip_id, 0, tr_id, tr_po_id, tr_type, tr_charges, tr_uuid, tr_swp_id"
                    + " FROM schemes, transactions"
                    + " WHERE sc_id = tr_sc_id AND tr_po_id = " + poId + " " + condition)
        } else if (version <= 322) {
            // This uses the same plan filter as the previous branch; the query differs only in
            // reading tr_status in place of the constant 0.
            val condition = if (sipId == -1L && swpId == -1L) {
                "AND tr_sip_id IS NULL AND tr_swp_id IS NULL"
            } else if (sipId == -1L) {
                "AND tr_sip_id IS NULL AND tr_swp_id = " + swpId
            } else if (swpId == -1L) {
                "AND tr_swp_id IS NULL AND tr_sip_id = " + sipId
            } else {
                ""
            }
            ("SELECT sc_name, sc_code, sc_isin_div_payout, sc_isin_div_reinvestment, tr_date, tr_amount, tr_units, tr_nav, tr_sip_id, tr_status, tr_id, tr_po_id, tr_type, tr_charges, tr_uuid, tr_swp_id"
                    + " FROM schemes, transactions"
                    + " WHERE sc_id = tr_sc_id AND tr_po_id = " + poId + " " + condition)
        } else {
            null
        }
        return if (query != null) {
            db.rawQuery2(query)
        } else {
            null
        }
    }

    /**
     * Gold bond transactions exist from version 311. Each row holds the twelve sgb_ bond fields
     * followed by seven tgb_ transaction fields. The IN list uses the Purchase and Sale codes from
     * SgbTransactionType, so rows of any other type are left out.
     */
    fun querySgbTransactions(db: SQLiteDatabase, version: Int, poId: Long): Cursor? {
        val query = if (version < 311) {
            null
        } else if (version <= 322) {
            ("SELECT sgb_code, sgb_symbol, sgb_name, sgb_subscription_start_date, sgb_subscription_end_date, sgb_issue_date, sgb_tenure, sgb_issue_price_offline, sgb_issue_price_online, sgb_interest_rate, sgb_interest_payout_period, sgb_redemption_price, tgb_uuid, tgb_date, tgb_amount, tgb_units, tgb_price, tgb_charges, tgb_type"
                    + " FROM sgb, transactions_in_sgb"
                    + " WHERE sgb_id = tgb_sgb_id AND tgb_po_id = " + poId + " AND tgb_type IN ("
                    + SgbTransactionType.Purchase.code + "," + SgbTransactionType.Sale.code + ")")
        } else {
            null
        }
        return if (query != null) {
            db.rawQuery2(query)
        } else {
            null
        }
    }

    /**
     * Stock transactions exist from version 100. Only the symbol is taken from stocks; the other
     * seven columns come from the transaction row.
     */
    fun queryStockTransactions(db: SQLiteDatabase, version: Int, poId: Long): Cursor? {
        val query = if (version < 100) {
            null
        } else if (version <= 322) {
            ("SELECT st_symbol, ts_uuid, ts_date, ts_amount, ts_units, ts_price, ts_charges, ts_type"
                    + " FROM stocks, transactions_in_stocks"
                    + " WHERE st_id = ts_st_id AND ts_po_id = " + poId)
        } else {
            null
        }
        return if (query != null) {
            db.rawQuery2(query)
        } else {
            null
        }
    }

    /**
     * Portfolios exist from version 50. Through 106 no ORDER BY is given, so row order is whatever
     * SQLite returns. From 107 rows are sorted by po_position.
     */
    fun queryPortfolios(db: SQLiteDatabase, version: Int): Cursor? {
        val query = if (version < 50) {
            null
        } else if (version <= 106) {
            "SELECT po_id, po_uuid, po_name FROM portfolios"
        } else if (version <= 322) {
            "SELECT po_id, po_uuid, po_name FROM portfolios ORDER BY po_position"
        } else {
            null
        }
        return if (query != null) {
            db.rawQuery2(query)
        } else {
            null
        }
    }

    /**
     * Deposits exist from version 309. Versions 309 to 311 pad both trailing columns. Versions 312
     * to 314 add deposit_premature_closure_charges. From 315 deposit_tax_treatment fills the
     * twentieth column as well.
     */
    fun queryDeposits(db: SQLiteDatabase, version: Int, poId: Long): Cursor? {
        // Columns missing in older versions are selected as NULL
        val query = if (version < 309) {
            null
        } else if (version < 312) {
            ("SELECT deposit_uuid, deposit_type, deposit_amount, deposit_rate_of_interest, deposit_compounding_duration, deposit_is_cumulative, deposit_tenure, deposit_tenure_type, deposit_date_open, deposit_date_close, deposit_current_value, deposit_maturity_amount, deposit_interest, deposit_bank, deposit_account_number, deposit_account_holder, deposit_nominee, deposit_note, NULL, NULL"
                    + " FROM deposits"
                    + " WHERE deposit_po_id = " + poId)
        } else if (version < 315) {
            ("SELECT deposit_uuid, deposit_type, deposit_amount, deposit_rate_of_interest, deposit_compounding_duration, deposit_is_cumulative, deposit_tenure, deposit_tenure_type, deposit_date_open, deposit_date_close, deposit_current_value, deposit_maturity_amount, deposit_interest, deposit_bank, deposit_account_number, deposit_account_holder, deposit_nominee, deposit_note, deposit_premature_closure_charges, NULL"
                    + " FROM deposits"
                    + " WHERE deposit_po_id = " + poId)
        } else if (version <= 322) {
            ("SELECT deposit_uuid, deposit_type, deposit_amount, deposit_rate_of_interest, deposit_compounding_duration, deposit_is_cumulative, deposit_tenure, deposit_tenure_type, deposit_date_open, deposit_date_close, deposit_current_value, deposit_maturity_amount, deposit_interest, deposit_bank, deposit_account_number, deposit_account_holder, deposit_nominee, deposit_note, deposit_premature_closure_charges, deposit_tax_treatment"
                    + " FROM deposits"
                    + " WHERE deposit_po_id = " + poId)
        } else {
            null
        }
        return if (query != null) {
            db.rawQuery2(query)
        } else {
            null
        }
    }

    /**
     * PPF accounts exist from version 306. The query returns the account details and target for
     * the given portfolio only.
     */
    fun queryPpfAccounts(db: SQLiteDatabase, version: Int, poId: Long): Cursor? {
        val query = if (version < 306) {
            null
        } else if (version <= 322) {
            ("SELECT ppf_bank, ppf_account_number, ppf_account_holder_name, ppf_nominee, ppf_note, ppf_target"
                    + " FROM ppf"
                    + " WHERE ppf_po_id = " + poId + " ")
        } else {
            null
        }
        return if (query != null) {
            db.rawQuery2(query)
        } else {
            null
        }
    }

    /**
     * PPF transactions exist from version 306. The query returns four columns per entry, filtered
     * by tip_po_id.
     */
    fun queryPpfTransactions(db: SQLiteDatabase, version: Int, poId: Long): Cursor? {
        val query = if (version < 306) {
            null
        } else if (version <= 322) {
            ("SELECT tip_uuid, tip_date, tip_type, tip_amount"
                    + " FROM transactions_in_ppf"
                    + " WHERE tip_po_id = " + poId + " ")
        } else {
            null
        }
        return if (query != null) {
            db.rawQuery2(query)
        } else {
            null
        }
    }

    /**
     * Pinned indices exist from version 319. They are not tied to a portfolio, so there is no
     * poId, and only rows with sti_is_pinned equal to 1 are returned.
     */
    fun queryPinnedStockIndices(db: SQLiteDatabase, version: Int): Cursor? {
        val query = if (version < 319) {
            null
        } else if (version <= 322) {
            "SELECT sti_symbol FROM stock_indices WHERE sti_is_pinned = 1"
        } else {
            null
        }
        return if (query != null) {
            db.rawQuery2(query)
        } else {
            null
        }
    }
}
