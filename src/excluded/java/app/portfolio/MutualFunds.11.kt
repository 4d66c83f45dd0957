package app.portfolio

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.format.FinancialCalendar
import app.format.getBigDecimal
import app.format.getDate
import app.format.getNullableBigDecimal
import app.format.parseLocalDateStrict
import app.format.rawQuery2
import app.format.roundHalfUp
import app.license.CrashLogger
import app.license.Xirr
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

class MutualFunds(private val dbHelper: PortfolioDatabase) {

    fun queryPortfolioSummary(poId: Long): Cursor {
        // The adjusted cost counts reinvested dividends as 0. Other purchases count their full
        // amount when nothing was sold, or effective NAV times the units still held otherwise.
        val strAmount = "CASE WHEN SUM(sp_units) IS NULL AND tr_type != ${TransactionDao.Type.DividendReinvestment.value} THEN tr_amount " +
                "WHEN tr_type != ${TransactionDao.Type.DividendReinvestment.value} THEN (tr_e_nav * (tr_units - SUM(sp_units))) " +
                "ELSE 0 END"

        val strInvestmentThisFinancialYear = "SELECT SUM(tr_amount) FROM transactions " +
                "WHERE tr_po_id = $poId AND tr_type = ${TransactionDao.Type.Investment.value} " +
                "AND tr_date <= '${FinancialCalendar.formatIsoDate(
                    FinancialCalendar.today()
                )}' "

        val strDividendPayoutThisFinancialYear = "SELECT SUM(tr_amount) FROM transactions " +
                "WHERE tr_po_id = $poId AND tr_type = ${TransactionDao.Type.DividendPayout.value}"

        val strRedemptionThisFinancialYear = "SELECT SUM(tr_amount) FROM transactions " +
                "WHERE tr_po_id = $poId AND tr_type = ${TransactionDao.Type.Redemption.value}"

        val strPortfolioName = "SELECT po_name FROM portfolios WHERE po_id = $poId"
        val queryPerformanceIrr = "SELECT po_irr_mf_h FROM portfolios WHERE po_id = $poId"

        // Grouping by tr_id makes SUM(sp_units) the units sold from one purchase. The LEFT JOIN
        // keeps unsold purchases with a NULL sum. For example, 100 units at an effective NAV of 10
        // with 40 sold leaves a cost of 600.
        val strValues = "SELECT " +
                "  CASE WHEN SUM(sp_units) IS NULL THEN tr_amount ELSE (tr_e_nav * (tr_units - SUM(sp_units))) END AS vir_amount_invested, " +
                "$strAmount AS vir_amount_invested_adjusted, " +
                "  (sc_nav * CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - SUM(sp_units)) END) AS vir_latest_value, " +
                "  (sc_nav_prev * CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - SUM(sp_units)) END) AS vir_prev_value, " +
                "  (CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - SUM(sp_units)) END * sc_nav) - " +
                "  CASE WHEN SUM(sp_units) IS NULL THEN tr_amount ELSE (tr_e_nav * (tr_units - SUM(sp_units))) END AS vir_net_gain " +
                "FROM transactions " +
                "LEFT JOIN sale_per_purchase ON tr_id = sp_pu_id, schemes " +
                "WHERE sc_id = tr_sc_id AND (tr_type = ${TransactionDao.Type.Investment.value} OR tr_type = ${TransactionDao.Type.DividendReinvestment.value}) " +
                "AND tr_po_id = $poId " +
                "AND tr_date <= '${FinancialCalendar.formatIsoDate(FinancialCalendar.today())}' " +
                "AND tr_nav != 0 " +
                "GROUP BY tr_id"

        // An aggregate with no GROUP BY always returns exactly one row, even when the portfolio
        // has no holdings. In that case the SUM columns are NULL.
        val query = "SELECT " +
                "($poId) AS po_id, " +
                "($strPortfolioName) AS po_name, " +
                "($queryPerformanceIrr) AS po_irr_mf_h, " +
                "($strInvestmentThisFinancialYear) AS tr_amount, " +
                "($strRedemptionThisFinancialYear) AS tr_v_units_redeemed_value, " +
                "($strDividendPayoutThisFinancialYear) AS tr_v_dividend_payout, " +
                "SUM(vir_amount_invested) AS tr_v_units_in_hand_cost, " +
                "SUM(vir_amount_invested_adjusted) AS tr_v_units_in_hand_cost_adjusted, " +
                "SUM(vir_latest_value) AS tr_v_latest_value, " +
                "SUM(vir_prev_value) AS tr_v_prev_value, " +
                "SUM(vir_net_gain) AS tr_v_net_gain " +
                "FROM ($strValues)"

        return dbHelper.database.rawQuery2(query)
    }

    /** Returns true when the performance_data table is empty. */
    fun isPerformanceDataEmpty(): Boolean {
        // COUNT(*) always yields one row, so moveToFirst cannot fail here.
        val cursor: Cursor = dbHelper.database.rawQuery2("SELECT COUNT(*) FROM performance_data")
        cursor.use { c ->
            c.moveToFirst()
            return c.getInt(0) == 0
        }
    }


    fun sumInvestedBetween(
        poId: Long,
        scId: Long,
        fromDate: String,
        toDate: String,
    ): Double {
        // BETWEEN includes both fromDate and toDate.
        val query =
            "SELECT SUM(tr_amount) " +
                    "FROM transactions " +
                    "WHERE tr_sc_id = $scId AND " +
                    "  tr_po_id = $poId AND " +
                    "  tr_type = ${TransactionDao.Type.Investment.value} AND " +
                    "  tr_date BETWEEN '$fromDate' AND '$toDate'"
        return dbHelper.database.rawQuery2(query).use { cursor ->
            if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0
        }
    }

    suspend fun addTransactionAsync(plan: SystematicPlan): Result {
        // The action is built on the database scope's coroutine context, not the caller's.
        return PortfolioDatabase.scope.coroutineContext.let { context ->
            withContext(context) {
                SaveSystematicPlanAction(plan, this@MutualFunds)
            }
        }
    }

    /**
     * Runs [processSips] inside a single database transaction and commits it only when that succeeds.
     */
    fun recalculateAll() {
        val db = dbHelper.database
        // processSips runs in one transaction. A false result or an exception rolls back every
        // change it made.
        db.beginTransaction()
        try {
            if (processSips(db, -1)) {
                db.setTransactionSuccessful()
            }
        } finally {
            db.endTransaction()
        }
    }

    suspend fun stopSip(sipId: Long): Boolean {
        return withContext(Dispatchers.IO) {
            val db = dbHelper.database
            // Only transactions dated up to today decide the path. With none, the whole plan is
            // deleted. Otherwise deleteSipTransactions receives that count.
            val query =
                "SELECT COUNT(*) FROM transactions WHERE tr_sip_id = $sipId AND tr_date <= '${FinancialCalendar.formatIsoDate(FinancialCalendar.today())}'"
            db.rawQuery2(query).use { cursor ->
                cursor.moveToFirst()
                val count = cursor.getInt(0)
                return@withContext if (count == 0) {
                    // no transactions up to today
                    deleteSip(
                        db,
                        sipId
                    )
                } else {
                    // some transactions up to today exist
                    deleteSipTransactions(
                        db,
                        sipId,
                        count
                    )
                }
            }
        }
    }

    /** Static helpers */
    companion object Companion {

        /**
         * Allocates a redemption against the oldest remaining purchases (FIFO) and
         * stores the allocation in [SalePerPurchaseTable].
         *
         * @param database         database instance
         * @param poId             portfolio id
         * @param scId             scheme id
         * @param redemptionTrId   transaction id of the redemption being allocated
         * @param redemptionUnits  total units being redeemed
         * @param redemptionDate   ISO date string of the redemption
         * @return                 false when the purchases don't cover the redeemed units or an insert fails
         */
        private fun allocateSale(
            database: SQLiteDatabase,
            poId: Long,
            scId: Long,
            redemptionTrId: Long,
            redemptionUnits: Double,
            redemptionDate: String,
        ): Boolean {
            // Only purchases and reinvestments dated on or before the redemption count. Ordering
            // by date, then id, makes the allocation FIFO and stable when several purchases share
            // a date.
            val queryOldestRemaining =
                "SELECT tr_id, tr_date, tr_units, SUM (sp_units) FROM transactions " +
                        "LEFT JOIN sale_per_purchase ON tr_id = sp_pu_id " +
                        "WHERE (tr_type = ${TransactionDao.Type.Investment.value} OR tr_type = ${TransactionDao.Type.DividendReinvestment.value}) " +
                        "AND tr_po_id = $poId " +
                        "AND tr_sc_id = $scId " +
                        "AND tr_date <= '$redemptionDate' " +
                        "GROUP BY tr_id " +
                        "ORDER BY tr_date,tr_id "

            val unitsByPurchaseId = mutableListOf<Pair<Long, BigDecimal>>()

            // Rounded to 4 decimals (HALF_UP) to match the scale of the purchase units read below,
            // so leftover fractions from the double do not keep the loop from reaching zero.
            var qUnitsReedemed = BigDecimal(redemptionUnits).setScale(4, RoundingMode.HALF_UP)

            var firstPurchaseDate: LocalDate? = null

            // units that can be sold from each purchase (oldest first)
            database.rawQuery2(queryOldestRemaining).use {
                while (it.moveToNext()) {
                    val trId = it.getLong(0)
                    val trDate = it.getDate(1)
                    val trUnits = it.getBigDecimal(2, 4)
                    val soldUnits = it.getNullableBigDecimal(3, 4) ?: BigDecimal.ZERO

                    val diffUnits = trUnits.subtract(soldUnits)

                    // There might be no diffUnits, skip
                    if (diffUnits <= BigDecimal.ZERO) {
                        continue
                    }

                    if (firstPurchaseDate == null) {
                        firstPurchaseDate = trDate
                    }

                    // The purchase holds more than is still to be redeemed, so only the rest is
                    // taken and the scan stops. For example, 30 units to redeem against purchases
                    // with 20 and 50 left gives (first, 20) then (second, 10).
                    if (diffUnits > qUnitsReedemed) {
                        unitsByPurchaseId.add(Pair(trId, qUnitsReedemed))
                        qUnitsReedemed = BigDecimal.ZERO
                        break
                    }

                    qUnitsReedemed = qUnitsReedemed.subtract(diffUnits)
                    unitsByPurchaseId.add(Pair(trId, diffUnits))
                }
            }
            // Nothing is inserted when the purchases cannot cover the redemption, so no partial
            // allocation is written for this case.
            if (qUnitsReedemed > BigDecimal.ZERO) {
                return false
            }
            for (soldUnitForPurchaseId in unitsByPurchaseId) {
                val spId = SalePerPurchaseTable.insert(
                    database,
                    redemptionTrId,
                    soldUnitForPurchaseId.first,
                    soldUnitForPurchaseId.second.toDouble()
                )
                if (spId == -1L) {
                    return false
                }
            }
            return true
        }

        private fun updateNetGain(
            database: SQLiteDatabase,
            poId: Long,
            scId: Long,
            redemptionTrId: Long,
        ) {
            // One row per allocation of this redemption: cost is the purchase effective NAV times
            // the allocated units, and proceeds are the redemption effective NAV times the same
            // units.
            val unitByAllocationQuery =
                "SELECT t1.tr_date, t1.tr_e_nav * sp_units, t2.tr_date, t2.tr_e_nav * sp_units, sp_units " +
                        "FROM " +
                        "transactions t1," +
                        "transactions t2," +
                        "sale_per_purchase " +
                        "WHERE t1.tr_id = sp_pu_id " +
                        "AND   t2.tr_id = sp_sa_id " +
                        "AND   t1.tr_po_id = $poId " +
                        "AND   t1.tr_sc_id = $scId " +
                        "AND   t2.tr_id = $redemptionTrId " +
                        "ORDER BY t1.tr_date"


            val cursor: Cursor = database.rawQuery2(unitByAllocationQuery)
            cursor.use {
                var gains = 0.0
                val dates = mutableListOf<Pair<LocalDate, Double>>()
                while (cursor.moveToNext()) {
                    val s = cursor.getString(0)
                    val e = cursor.getDouble(1)
                    val sellDates = cursor.getString(2)
                    val a = cursor.getDouble(3)
                    val units = cursor.getDouble(4)

                    // For example, 10 units bought at 20 and sold at 25 give cost 200, proceeds
                    // 250 and a gain of 50.
                    gains += a - e

                    // Cost is an outflow on the purchase date and proceeds an inflow on the sale
                    // date. These cash flows feed the XIRR below.
                    dates.add(Pair(s.parseLocalDateStrict(), 0 - e))

                    dates.add(Pair(sellDates.parseLocalDateStrict(), a))

                    // Dividends after the purchase date, up to and including the sale date, are
                    // credited to these allocated units. A per-unit value of 1.5 on 10 units adds
                    // 15 to both gains and the cash flows.
                    val queryDividends =
                        "SELECT tr_date, tr_dividend_per_unit " +
                                "FROM transactions " +
                                "WHERE tr_po_id = $poId " +
                                "AND tr_sc_id = $scId " +
                                "AND   tr_type IN (${TransactionDao.Type.DividendReinvestment.value},${TransactionDao.Type.DividendPayout.value}) " +
                                "AND   tr_date > '$s' " +
                                "AND tr_date <= '$sellDates'"

                    val c1: Cursor = database.rawQuery2(queryDividends)
                    c1.use {
                        while (c1.moveToNext()) {
                            val trDate = c1.getDate(0)
                            val dividendPerUnit = if (c1.isNull(1)) null else c1.getDouble(1)
                            val dividends = (dividendPerUnit ?: 0.0) * units
                            gains += dividends
                            dates.add(Pair(trDate, dividends))
                        }
                    }
                }
                val ratio_irr = Xirr.xirrWithDates(dates)
                val contentValues = ContentValues()
                contentValues.put("tr_net_gain", gains)
                contentValues.put("tr_net_gain_ratio", ratio_irr)
                database.update("transactions", contentValues, "tr_id=?", arrayOf("$redemptionTrId"))
            }
        }

        /**
         * Computes the number of units of [scId] held in [poId] on [date]: purchases and
         * reinvested dividends minus redemptions, up to and including [date].
         */
        fun unitsHeldOn(
            db: SQLiteDatabase,
            poId: Long,
            scId: Long,
            date: LocalDate,
        ): Double {
            val dateString = FinancialCalendar.formatIsoDate(date)
            // Dates are compared as ISO strings, which sort in calendar order.
            val total = db.rawQuery2(
                "SELECT SUM(tr_units) FROM transactions " +
                        "WHERE tr_po_id = $poId AND tr_sc_id = $scId " +
                        "AND tr_type IN (${TransactionDao.Type.Investment.value}," +
                        "${TransactionDao.Type.DividendReinvestment.value}) " +
                        "AND tr_date <= '$dateString' "
            ).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getDouble(0) else null }
            val redeemed = db.rawQuery2(
                "SELECT SUM(tr_units) FROM transactions " +
                        "WHERE tr_po_id = $poId AND tr_sc_id = $scId " +
                        "AND tr_type = ${TransactionDao.Type.Redemption.value} " +
                        "AND tr_date <= '$dateString' "
            ).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getDouble(0) else null }
            // A SUM over no rows is NULL and counts as 0, so a scheme with no redemptions returns
            // its total units.
            return (total ?: 0.0) - (redeemed ?: 0.0)
        }

        /**
         * Re-runs FIFO sale-per-purchase allocation for every redemption in
         * [poId]/[scId] whose date is ≥ [fromDate], or for all of them when [fromDate] is null.
         */
        fun recalcRedemptions(
            db: SQLiteDatabase,
            poId: Long,
            scId: Long,
            fromDate: String? = null,
        ): Boolean {
            var returnResult = true
            db.rawQuery2(
                "SELECT tr_id, tr_units, tr_date FROM transactions " +
                        "WHERE tr_type = ${TransactionDao.Type.Redemption.value} " +
                        "AND tr_po_id = $poId AND tr_sc_id = $scId " +
                        (if (fromDate == null) "" else "AND tr_date >= '$fromDate' ") +
                        "ORDER BY tr_date,tr_id"
            ).use { c ->
                while (c.moveToNext()) {
                    val redemptionTrId = c.getLong(0)
                    val redemptionUnits = c.getDouble(1)
                    val redemptionDate = c.getString(2)
                    // Previous allocation rows of this redemption are removed first, so re-running
                    // never counts the same sale twice.
                    db.delete(
                        "sale_per_purchase",
                        "sp_sa_id=?",
                        arrayOf(redemptionTrId.toString())
                    )
                    try {
                        if (!allocateSale(
                                db,
                                poId,
                                scId,
                                redemptionTrId,
                                redemptionUnits,
                                redemptionDate
                            )
                        ) {
                            // An uncovered redemption stops the run. Later redemptions keep their
                            // rows deleted but are not reallocated, so callers should treat false
                            // as a failed recalculation.
                            returnResult = false
                            break
                        }
                    } catch (e: IllegalArgumentException) {
                        CrashLogger.logTrace("MutualFund", e)
                        // log and continue with the next redemption
                        returnResult = false
                    }
                }
            }
            return returnResult
        }

        fun recalcRedemptionsFrom(
            db: SQLiteDatabase,
            poId: Long,
            scId: Long,
            fromDate: LocalDate,
        ): Boolean {
            return recalcRedemptions(
                db,
                poId,
                scId,
                FinancialCalendar.formatIsoDate(fromDate)
            )
        }

        /**
         * Recalculates the dividend per unit of every dividend transaction of a scheme
         * from the units held on the day before the dividend.
         */
        fun updateDividendRatios(db: SQLiteDatabase, portfolioId: Long, schemeId: Long) {
            db.rawQuery2(
                "SELECT tr_id, tr_date, tr_amount FROM transactions WHERE tr_po_id = $portfolioId AND tr_sc_id = $schemeId " +
                        "AND   tr_type IN (${TransactionDao.Type.DividendReinvestment.value},${TransactionDao.Type.DividendPayout.value}) " +
                        "ORDER BY tr_date"
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val trId = cursor.getLong(0)
                    val trDate = cursor.getDate(1)
                    val trAmount = cursor.getDouble(2)
                    // Units are taken as held on the day before the dividend, so a reinvestment
                    // dated on the dividend day itself does not count toward its own ratio.
                    val dividendTransactionDate = trDate.minusDays(1)

                    val unitsHeld = unitsHeldOn(db, portfolioId, schemeId, dividendTransactionDate)
                    // For example, an amount of 150 on 100 units gives 1.5. A zero amount or zero
                    // holding stores 0 instead of dividing.
                    val dividendRatio = if (trAmount != 0.0 && unitsHeld != 0.0) trAmount / unitsHeld else 0.0

                    val ratioStr = dividendRatio.roundHalfUp(4).toString()

                    TransactionDao.updateDividendPerUnit(db, trId, ratioStr)
                }
            }
        }

        /**
         * Recalculates net gain and its ratio for every redemption in [poId]/[scId].
         */
        fun recalcAllRedemptions(db: SQLiteDatabase, poId: Long, scId: Long) {
            // Net gains are computed from the allocation rows as currently stored. When purchases
            // or redemptions change, run recalcRedemptions first.
            db.rawQuery2(
                "SELECT tr_id FROM transactions " +
                        "WHERE tr_po_id = $poId AND tr_sc_id = $scId " +
                        "AND   tr_type = ${TransactionDao.Type.Redemption.value} " +
                        "ORDER BY tr_date,tr_id"
            ).use { c ->
                while (c.moveToNext()) {
                    val redemptionId = c.getLong(0)

                    updateNetGain(db, poId, scId, redemptionId)
                }
            }
        }

    }
}
