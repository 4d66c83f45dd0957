package app.portfolio

import app.license.Xirr
import app.portfolio.TransactionDao.TransactionType
import java.util.UUID
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate
import util.formatIsoDate
import util.getDate
import util.queryDistinct
import util.rawQuery
import util.toLocalDate

class MutualFunds(private val dbHelper: PortfolioDatabase) {

    /**
     * Return on units already sold: each sale_per_purchase row pairs a purchase with the sale that
     * consumed its units. Unsold holdings add no cash flow.
     */
    fun calculateReturn(portfolioId: Long, schemeId: Long): Double {
        val db = dbHelper.database
        // Columns 1 and 3 scale the effective NAV by the matched units, e.g. 10 units bought at
        // 20.0 and sold at 25.0 give -200.0 and +250.0.
        val c = db.rawQuery(
            "SELECT t1.tr_date, t1.tr_e_nav * sp_units, t2.tr_date, t2.tr_e_nav * sp_units, sp_units " +
                    "FROM transactions t1,transactions t2,sale_per_purchase " +
                    "WHERE t1.tr_id = sp_pu_id " +
                    "AND   t2.tr_id = sp_sa_id " +
                    "AND   t1.tr_sc_id = $schemeId " +
                    "AND   t1.tr_po_id = $portfolioId " +
                    "ORDER BY t1.tr_date"
        )
        // Flows are appended per match, with dividends mixed in, so the list is not in date order
        // overall.
        val cashFlows = mutableListOf<Pair<LocalDate, Double>>()
        c.use {
            while (it.moveToNext()) {
                val purchaseDate = it.getString(0)
                val saleDate = it.getString(2)
                val r = it.getDouble(4) // units sold
                val pd = purchaseDate.toLocalDate() // purchase date
                val rb = it.getDouble(1) // purchase value of the units sold
                cashFlows.add(Pair(pd, -rb))
                val sd = saleDate.toLocalDate() // sale date
                val ra = it.getDouble(3) // sale value of the units sold
                cashFlows.add(Pair(sd, ra))
                // Dividends received on the sold units while they were held
                val cd = db.rawQuery(
                    "SELECT tr_date, tr_dividend_per_unit " +
                            "FROM transactions " +
                            "WHERE tr_po_id = $portfolioId " +
                            "AND tr_sc_id = $schemeId " +
                            "AND   tr_type IN (${TransactionType.DividendReinvestment.code}," +
                            "${TransactionType.DividendPayout.code}) " +
                            "AND   tr_date > '$purchaseDate' " +
                            "AND tr_date <= '$saleDate'"
                )
                cd.use { ci ->
                    while (ci.moveToNext()) {
                        val divDate = ci.getDate(0)
                        val dpu = if (ci.isNull(1)) null else ci.getDouble(1)
                        // The dividend counts only for the matched units, e.g. 2.5 per unit on 10
                        // units gives +25.0. A null rate adds a zero flow.
                        cashFlows.add(Pair(divDate, (dpu ?: 0.0) * r)) // positive cf
                    }
                }
            }
        }
        return Xirr.xirrWithDates(cashFlows)
    }

    /** Nearest real (non-interpolated) NAV within a week of [date], searching backward or forward. */
    fun getNavAround(schemeId: Long, date: LocalDate, backward: Boolean): Pair<LocalDate, Double>? {
        return findNearestNav(schemeId, date, false, backward)
    }

    suspend fun copyAllTransactions(fromPortfolioId: Long, schemeId: Long, toPortfolioId: Long, copyLinks: Boolean): Boolean {
        // Runs on the database's own coroutine context so the whole copy shares one connection and
        // one transaction.
        return withContext(PortfolioDatabase.getInstance().coroutineContext) {
            val db = dbHelper.database
            // Any exception skips setTransactionSuccessful, so endTransaction rolls back every
            // insert. Failure is therefore thrown, never returned as false.
            db.beginTransaction()
            try {
                val args = arrayOf(fromPortfolioId.toString(), schemeId.toString())
                val txCursor = db.queryDistinct(
                    table = "transactions",
                    selection = "tr_po_id = ? AND tr_sc_id = ? AND tr_sip_id IS NULL",
                    selectionArgs = args
                )
                txCursor.use { c ->
                    val typeIdx = c.getColumnIndexOrThrow("tr_type")
                    val dateIdx = c.getColumnIndexOrThrow("tr_date")
                    val amtIdx = c.getColumnIndexOrThrow("tr_amount")
                    val chargesIdx = c.getColumnIndexOrThrow("tr_charges")
                    val unitsIdx = c.getColumnIndexOrThrow("tr_units")
                    val navIdx = c.getColumnIndexOrThrow("tr_nav")
                    val statusIdx = c.getColumnIndexOrThrow("tr_status")
                    while (c.moveToNext()) {
                        TransactionDao.insertTransactionDefaults(
                            db = db,
                            tp = TransactionType.fromCode(c.getInt(typeIdx)),
                            date = c.getDate(dateIdx),
                            scId = schemeId,
                            poId = toPortfolioId,
                            amount = c.getDouble(amtIdx),
                            charges = c.getDouble(chargesIdx),
                            units = c.getDouble(unitsIdx),
                            nav = c.getDouble(navIdx),
                            status = c.getInt(statusIdx)
                        )
                    }
                }
                val sipCursor = db.queryDistinct(
                    "sips",
                    selection = "si_po_id = ? AND si_sc_id = ?",
                    selectionArgs = args
                )
                sipCursor.use { c ->
                    val idIdx = c.getColumnIndexOrThrow("si_id")
                    val dateIdx = c.getColumnIndexOrThrow("si_start_date")
                    val amtIdx = c.getColumnIndexOrThrow("si_amount")
                    val numIdx = c.getColumnIndexOrThrow("si_installments")
                    val freqIdx = c.getColumnIndexOrThrow("si_frequency")
                    val cfreqIdx = c.getColumnIndexOrThrow("si_custom_frequency")
                    while (c.moveToNext()) {
                        val fromSip = c.getLong(idIdx)
                        // Each copied SIP gets a fresh UUID and row id. The source id is kept only
                        // to find its transactions.
                        val toSipId = SipDao.insertSip(
                            db,
                            UUID.randomUUID().toString(),
                            toPortfolioId,
                            schemeId,
                            startDate = c.getDate(dateIdx),
                            amount = c.getDouble(amtIdx),
                            installments = c.getInt(numIdx),
                            frequency = c.getString(freqIdx),
                            customFreq = c.getString(cfreqIdx),
                        )
                        // Looked up by source SIP id alone. The copies are re-pointed at toSipId
                        // in the target portfolio.
                        val txCursor2 = db.queryDistinct(
                            table = "transactions",
                            selection = "tr_sip_id=?",
                            selectionArgs = arrayOf(fromSip.toString())
                        )
                        txCursor2.use { c2 ->
                            val typeIdx2 = c2.getColumnIndexOrThrow("tr_type")
                            val dateIdx2 = c2.getColumnIndexOrThrow("tr_date")
                            val amtIdx2 = c2.getColumnIndexOrThrow("tr_amount")
                            val chargesIdx2 = c2.getColumnIndexOrThrow("tr_charges")
                            val unitsIdx2 = c2.getColumnIndexOrThrow("tr_units")
                            val navIdx2 = c2.getColumnIndexOrThrow("tr_nav")
                            val statusIdx2 = c2.getColumnIndexOrThrow("tr_status")
                            while (c2.moveToNext()) {
                                TransactionDao.insertTransactionDefaults(
                                    db = db,
                                    tp = TransactionType.fromCode(c2.getInt(typeIdx2)),
                                    date = c2.getDate(dateIdx2),
                                    scId = schemeId,
                                    poId = toPortfolioId,
                                    amount = c2.getDouble(amtIdx2),
                                    charges = c2.getDouble(chargesIdx2),
                                    units = c2.getDouble(unitsIdx2),
                                    nav = c2.getDouble(navIdx2),
                                    sipId = toSipId,
                                    status = c2.getInt(statusIdx2)
                                )
                            }
                        }
                    }
                }

                // Swp
                val swpCursor = db.queryDistinct(
                    "swps",
                    selection = "sw_po_id = ? AND sw_sc_id = ?",
                    selectionArgs = args
                )
                swpCursor.use { c ->
                    val idIdx = c.getColumnIndexOrThrow("sw_id")
                    val dateIdx = c.getColumnIndexOrThrow("sw_start_date")
                    val amtIdx = c.getColumnIndexOrThrow("sw_amount")
                    val numIdx = c.getColumnIndexOrThrow("sw_installments")
                    val freqIdx = c.getColumnIndexOrThrow("sw_frequency")
                    val cfreqIdx = c.getColumnIndexOrThrow("sw_custom_frequency")
                    while (c.moveToNext()) {
                        val fromSwp = c.getLong(idIdx)
                        // Same pattern as SIPs: a new SWP row, then its transactions re-linked to
                        // toSwpId.
                        val toSwpId = SwapDao.insertSwap(
                            db,
                            UUID.randomUUID().toString(),
                            toPortfolioId,
                            schemeId,
                            startDate = c.getDate(dateIdx),
                            amount = c.getDouble(amtIdx),
                            installments = c.getInt(numIdx),
                            frequency = c.getString(freqIdx),
                            customFreq = c.getString(cfreqIdx)
                        )
                        val txCursor2 = db.queryDistinct(
                            table = "transactions",
                            selection = "tr_swp_id=?",
                            selectionArgs = arrayOf(fromSwp.toString())
                        )
                        txCursor2.use { c2 ->
                            val typeIdx2 = c2.getColumnIndexOrThrow("tr_type")
                            val dateIdx2 = c2.getColumnIndexOrThrow("tr_date")
                            val amtIdx2 = c2.getColumnIndexOrThrow("tr_amount")
                            val chargesIdx2 = c2.getColumnIndexOrThrow("tr_charges")
                            val unitsIdx2 = c2.getColumnIndexOrThrow("tr_units")
                            val navIdx2 = c2.getColumnIndexOrThrow("tr_nav")
                            val statusIdx2 = c2.getColumnIndexOrThrow("tr_status")
                            while (c2.moveToNext()) {
                                TransactionDao.insertTransactionDefaults(
                                    db = db,
                                    tp = TransactionType.fromCode(c2.getInt(typeIdx2)),
                                    date = c2.getDate(dateIdx2),
                                    scId = schemeId,
                                    poId = toPortfolioId,
                                    amount = c2.getDouble(amtIdx2),
                                    charges = c2.getDouble(chargesIdx2),
                                    units = c2.getDouble(unitsIdx2),
                                    nav = c2.getDouble(navIdx2),
                                    swpId = toSwpId,
                                    status = c2.getInt(statusIdx2)
                                )
                            }
                        }
                    }
                }
                // Derived values are rebuilt only after every row is inserted, since they depend
                // on the full transaction set. Dividend ratios come first, then redemptions, then
                // the scheme totals.
                updateDividendRatios(db, toPortfolioId, schemeId)
                recalcAllRedemptions(db, toPortfolioId, schemeId)
                recalculateScheme(db, toPortfolioId, schemeId)

                if (copyLinks) {
                    // Still inside the transaction, so it rolls back together with the copy.
                    copyAllTransactionsStatic(db, fromPortfolioId, schemeId)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Reached only after a commit, because an exception leaves through the finally block
            // before this point.
            dbHelper.instanceHelper.scopeSync()
            dbHelper.notifyChanged(force = true)
            true
        }
    }

    /** Closest cached NAV within seven days of [date]; [backward] searches the week before, else the week after. */
    fun findNearestNav(
        schemeId: Long,
        date: LocalDate,
        isAdmin: Boolean,
        backward: Boolean
    ): Pair<LocalDate, Double>? {
        val fromDate: String
        val toDate: String
        // BETWEEN is inclusive at both ends, so the window spans eight calendar days. For example,
        // backward from the 10th covers the 3rd through the 10th.
        if (backward) {
            fromDate = date.minusDays(7).formatIsoDate()
            toDate = date.formatIsoDate()
        } else {
            fromDate = date.formatIsoDate()
            toDate = date.plusDays(7).formatIsoDate()
        }
        // Backward takes the latest date in the window, forward the earliest, so the row nearest
        // to [date] comes first.
        val sortOrder = if (backward) "DESC" else "ASC"
        // Only when isAdmin is true are interpolated rows also considered.
        val iSel = if (isAdmin) "" else "nc_interpolated=0 AND "
        val c = dbHelper.database.query(
            "nav_cache", arrayOf("nc_date", "nc_nav"),
            "nc_sc_id=? AND " + iSel + "nc_date BETWEEN ? AND ?",
            arrayOf(schemeId.toString(), fromDate, toDate),
            null, null, "nc_date $sortOrder", "1"
        )
        c.use {
            if (it.moveToFirst()) {
                return Pair(it.getDate(0), it.getDouble(1))
            }
        }
        // No cached NAV inside the window.
        return null
    }

    companion object
}
