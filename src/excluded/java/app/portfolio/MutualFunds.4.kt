package app.portfolio

import android.content.ContentValues
import android.database.Cursor
import android.os.Bundle
import app.format.formatIsoDate
import app.format.getBigDecimal
import app.format.getDate
import app.format.getNullableBigDecimal
import app.format.parseLocalDateStrict
import app.format.query
import app.format.rawQuery2
import app.license.CrashLogger
import java.math.BigDecimal
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

class MutualFunds(dbHelper: PortfolioDatabase) {

    private val dbHelper: PortfolioDatabase = dbHelper

    /**
     * Flip the missed flag of a SIP transaction. Only investments are
     * re-applied; the SIP amount is used unless the transaction is now missed.
     */
    suspend fun toggleMissedStatus(transactionId: Long): Boolean {
        return withContext(PortfolioDatabase.backgroundScope.coroutineContext) {
            val database = dbHelper.database
            lateinit var type: TransactionDao.TransactionType
            lateinit var date: LocalDate
            var status = 0
            var amount = 0.0
            rawQuery2(database, "SELECT tr_type, tr_date, tr_status, tr_sip_id FROM transactions WHERE tr_id = $transactionId").use { transferedCursor ->
                if (!transferedCursor.moveToFirst()) return@withContext false
                // A null tr_sip_id means the transaction is not a SIP, so there is nothing to
                // toggle.
                if (transferedCursor.isNull(3)) return@withContext false  // Null if not a SIP
                val sipId = transferedCursor.getLong(3)
                if (transferedCursor.isNull(0)) return@withContext false
                // An unknown type code also returns false instead of throwing.
                type = TransactionDao.TransactionType.codeOf(transferedCursor.getInt(0)) ?: return@withContext false
                date = getDate(transferedCursor, 1)
                status = transferedCursor.getInt(2)
                // XOR flips only bit 0, the missed flag, and keeps the other bits; a status of 2
                // becomes 3, and 3 becomes 2.
                status = status xor 1
                // A transaction that is now missed is re-applied with an amount of zero; otherwise
                // the current SIP amount is read again.
                amount = if ((status and 1) != 0) 0.0 else getSipAmount(sipId)
            }
            // Only investments are re-applied; every other transaction type returns false and
            // nothing is written.
            if (type == TransactionDao.TransactionType.Investment) addSipPurchase(transactionId, date, amount, 0.0, 0.0, 0.0, status) else false
        }
    }

    fun rebuildAll() {
        val database = dbHelper.database
        database.beginTransaction()
        try {
            // The work is committed only when processSwps returns true; otherwise endTransaction
            // rolls it back.
            if (processSwps(database, -1)) {
                database.setTransactionSuccessful()
            }
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Return scheme IDs for schemes associated with the given portfolio, or
     * with any portfolio when portfolioId is null, ordered by scheme name.
     */
    fun getSchemeIds(portfolioId: Long?): List<Long> {
        // DISTINCT is needed because the join yields one row per transaction. A null portfolioId
        // drops the portfolio filter.
        val query = "SELECT DISTINCT sc_id FROM " +
                "schemes, transactions WHERE " +
                "sc_id = tr_sc_id " +
                (if (portfolioId == null) "" else ("AND tr_po_id = $portfolioId")) +
                " ORDER BY sc_name"
        val schemes: MutableList<Long> = ArrayList()
        rawQuery2(dbHelper.database, query).use { cursor ->
            while (cursor.moveToNext()) {
                schemes.add(cursor.getLong(0))
            }
        }
        return schemes
    }

    // ----------------------------------------------------------------
    // Dividend mutators
    // ----------------------------------------------------------------
    /**
     * Update a dividend payout's date and amount.
     */
    suspend fun updateDividendPayout(
        transactionId: Long,
        date: LocalDate,
        dividend: Double
    ): Result {
        return withContext(PortfolioDatabase.backgroundScope.coroutineContext) {
            val db = dbHelper.database
            val n = TransactionDao.updateTransaction(db, transactionId, date, dividend)
            // When no row is updated, the store is not invalidated and no change is dispatched.
            if (n == 0) {
                Result.failure()
            } else {
                dbHelper.store.invalidate()
                dbHelper.dispatchChange(transactionsChanged = true)
                Result.success()
            }
        }
    }

    /**
     * Update a dividend reinvestment's date and amounts, then recalculate
     * the redemptions and dividend ratios of its portfolio and scheme.
     */
    suspend fun updateDividendReinvestment(
        transactionId: Long,
        date: LocalDate,
        dpu: Double,
        amount: Double,
        recalculateSip: Boolean
    ): Result {
        return withContext(PortfolioDatabase.backgroundScope.coroutineContext) {
            val db = dbHelper.database

            // The portfolio and scheme are read before the transaction starts; a missing
            // transaction ID fails before anything is written.
            var portfolioId = -1L
            var schemeId = -1L
            rawQuery2(db, "SELECT tr_po_id, tr_sc_id FROM transactions WHERE tr_id = $transactionId").use { cursor ->
                if (!cursor.moveToFirst()) return@withContext Result.failure()
                portfolioId = cursor.getLong(0)
                schemeId = cursor.getLong(1)
            }

            var ok = false
            db.beginTransaction()
            try {
                val n: Int = TransactionDao.updateDividendAmounts(db, transactionId, date, dpu, amount)
                // Returning here still runs the finally block, which ends the transaction without
                // marking it successful, so it is rolled back.
                if (n == 0) return@withContext Result.failure()

                // The recalculation steps run inside the same transaction as the amount update, so
                // any failure undoes all of them.
                if (!recalcRedemptionsFrom(db, portfolioId, schemeId, date)) return@withContext Result.failure()
                updateDividendRatios(db, portfolioId, schemeId)
                recalcAllRedemptions(db, portfolioId, schemeId)

                db.setTransactionSuccessful()
                ok = true
            } finally {
                db.endTransaction()
            }

            // Listeners are notified only after a commit; the store is invalidated only when the
            // caller asks for a SIP recalculation.
            if (ok) {
                dbHelper.dispatchChange(transactionsChanged = true)
                if (recalculateSip) dbHelper.store.invalidate()
            }
            if (ok) Result.success() else Result.failure()
        }
    }

    /**
     * Get codes of schemes with units still held on endDate and codes of
     * schemes with any transaction between startDate and endDate.
     */
    fun getHeldSchemeCodes(portfolioId: Long, startDate: LocalDate, endDate: LocalDate): List<String> {
        val from = formatIsoDate(startDate)
        val to = formatIsoDate(endDate)
        // The correlated subquery gives NULL when the scheme has no redemptions up to endDate,
        // which is handled as zero below.
        val redeemedTotal =
            "(SELECT SUM(t2.tr_units) FROM transactions t2 " +
                "WHERE t1.tr_sc_id = t2.tr_sc_id AND t2.tr_po_id = $portfolioId " +
                "AND t2.tr_type = ${TransactionDao.TransactionType.Redemption.code} " +
                "AND t2.tr_date <= '$to')"
        val query = "SELECT sc_code, SUM(tr_units), $redeemedTotal " +
                "FROM transactions t1, schemes " +
                "WHERE sc_id = tr_sc_id AND tr_po_id = $portfolioId AND " +
                "tr_type IN (${TransactionDao.TransactionType.Investment.code},${TransactionDao.TransactionType.DividendReinvestment.code}) AND " +
                "tr_date <= '$to' GROUP BY tr_sc_id"

        // The set removes codes found by both queries; the order of the returned list is not
        // defined.
        val codes: MutableSet<String> = HashSet()
        rawQuery2(dbHelper.database, query).use { cursor ->
            while (cursor.moveToNext()) {
                val units = cursor.getBigDecimal(1, 4)
                val redeemed = cursor.getNullableBigDecimal(2, 4) ?: BigDecimal.ZERO
                // A scheme counts as held when invested plus reinvested units minus redeemed units
                // is not exactly zero.
                if ((units - redeemed).signum() != 0) codes.add(cursor.getString(0))
            }
        }
        // BETWEEN includes both ends. Any transaction in the range adds its scheme even if nothing
        // is still held.
        val query2 = "SELECT sc_code FROM transactions, schemes " +
                "WHERE tr_sc_id = sc_id AND tr_po_id = $portfolioId AND " +
                "tr_date BETWEEN '$from' AND '$to' " +
                "GROUP BY sc_id"
        rawQuery2(dbHelper.database, query2).use { cursor ->
            while (cursor.moveToNext()) {
                codes.add(cursor.getString(0))
            }
        }
        return codes.toList()
    }

    fun getPortfolioIrr(portfolioId: Long): Double {
        val mfHoldings = rawQuery2(dbHelper.database, "SELECT po_irr_mf_h FROM portfolios WHERE po_id = $portfolioId").use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) null else cursor.getDouble(0)
        }
        // NaN when the portfolio is missing or its stored value is null.
        return mfHoldings ?: Double.NaN
    }

    /**
     * Add a redemption to the given portfolio and scheme.
     */
    suspend fun addRedemption(
        portfolioId: Long,
        schemeId: Long,
        date: LocalDate,
        nav: Double,
        units: Double,
        amount: Double,
        fee: Double
    ): Result {
        return withContext(PortfolioDatabase.backgroundScope.coroutineContext) {
            val database = dbHelper.database
            var ok = false
            database.beginTransaction()
            try {
                if (insertRedemption(database, portfolioId, schemeId, date, nav, units, amount, fee)) {
                    database.setTransactionSuccessful()
                    ok = true
                }
            } finally {
                database.endTransaction()
            }
            if (ok) {
                dbHelper.dispatchChange(transactionsChanged = true)
                dbHelper.store.invalidate()
                Result.success()
            } else {
                Result.failure()
            }
        }
    }

    fun getSchemeNavCursor(schemeId: Long): Cursor {
        // The caller owns the returned cursor and must close it.
        return dbHelper.database.query("schemes", arrayOf("sc_nav", "sc_nav_date", "sc_nav_prev"), "sc_id=?", arrayOf(java.lang.Long.toString(schemeId)))
    }

    suspend fun updateInvestment(
        importId: Long,
        date: LocalDate,
        nav: Double,
        units: Double,
        amount: Double,
        fee: Double
    ): Result {
        return withContext(PortfolioDatabase.backgroundScope.coroutineContext) {
            // A status of 0 leaves the missed bit clear.
            val ok = addSipPurchase(importId, date, nav, units, amount, fee, 0)
            if (ok) Result.success() else Result.failure()
        }
    }

    fun getSchemeByIsin(isin: String): Cursor? {
        // Matches either the payout or the reinvestment ISIN. The caller owns the returned cursor
        // and must close it.
        return dbHelper.database.query("schemes", arrayOf("sc_nav", "sc_nav_date", "sc_nav_prev"), "sc_isin_div_payout LIKE ? OR sc_isin_div_reinvestment LIKE ?", arrayOf(isin, isin))
    }

    fun getLatestNav(schemeId: Long): Pair<LocalDate, Double>? {
        // Only non-interpolated rows count, and the newest of them is returned; null when there is
        // none.
        val query = "SELECT ${"nc_date"}, ${"nc_nav"}" +
                " FROM nav_cache" +
                " WHERE ${"nc_sc_id"} = $schemeId AND ${"nc_interpolated"} = 0 ORDER BY ${"nc_date"} DESC LIMIT 1"
        return rawQuery2(dbHelper.database, query).use { cursor ->
            if (cursor.moveToFirst()) Pair(getDate(cursor, 0), cursor.getDouble(1)) else null
        }
    }

    fun saveNavs(nav: Map<String, Bundle>, versionId: Long): Boolean {
        // An empty map returns true without opening a transaction or notifying listeners.
        return if (nav.isEmpty()) {
            true  // not considered a failure
        } else {
            val database = dbHelper.database
            database.beginTransaction()
            try {
                for (e in nav.entries) {
                    val clause = "sc_code=?"
                    val args = arrayOf(e.key)
                    val v = ContentValues()

                    val data: Bundle = e.value
                    // Bundle.getString returns null for a missing key, so that column is set to
                    // NULL.
                    v.put("sc_nav", data.getString("sc_nav"))
                    v.put("sc_nav_date", data.getString("sc_nav_date"))
                    v.put("sc_nav_prev", data.getString("sc_nav_prev"))
                    v.put("sc_nav_prev_date", data.getString("sc_nav_prev_date"))

                    v.put("sc_nav_update_version", versionId)
                    // Rows are matched by sc_code; a code with no scheme updates nothing and is
                    // not an error.
                    database.update("schemes", v, clause, args)
                }
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                CrashLogger.logError("MutualFund", e)
                // The finally block still runs and rolls back every update in the batch.
                return false
            } finally {
                database.endTransaction()
            }
            dbHelper.store.invalidate()
            // Only scheme prices changed here, so listeners are told that transactions did not
            // change.
            dbHelper.dispatchChange(transactionsChanged = false)
            true
        }
    }

    /**
     * Create a switch from the scheme denoted by schemeIdFrom to the one
     * denoted by schemeIdTo.
     * <ul>
     * <li>units units of schemeIdFrom for an amount of amount are redeemed on
     * date at nav per unit, with a fee of fee.</li>
     * <li>schemeIdTo is invested in with unitsTo, amountTo and feeTo; for dates
     * after 2021-01-31 the investment is dated one day later.</li>
     * </ul>
     *
     */
    suspend fun addSwitch(
        portfolioId: Long,
        schemeIdFrom: Long,
        dateString: String,
        nav: Double,
        units: Double,
        amount: Double,
        fee: Double,
        schemeIdTo: Long,
        unitsTo: Double,
        amountTo: Double,
        feeTo: Double
    ): Result {
        return withContext(PortfolioDatabase.backgroundScope.coroutineContext) {
            val database = dbHelper.database
            val date = parseLocalDateStrict(dateString)
            var dateTo = date
            // Switches dated after the cutoff put the investment on the following day; a switch on
            // the cutoff day or earlier keeps both legs on the same date.
            if (date.isAfter(LocalDate(2021, 1, 31))) {
                dateTo = date.plusDays(1)
            }
            var ok = false
            database.beginTransaction()
            try {
                // The redemption and the investment share one transaction, so if the investment
                // fails the redemption is rolled back too.
                if (insertRedemption(database, portfolioId, schemeIdFrom, date, nav, units, amount, fee)) {
                    if (insertInvestment(database, portfolioId, schemeIdTo, dateTo, fee, feeTo, amountTo, unitsTo)) {
                        database.setTransactionSuccessful()
                        ok = true
                    }
                }
            } finally {
                database.endTransaction()
            }
            if (ok) {
                dbHelper.dispatchChange(transactionsChanged = true)
                dbHelper.store.invalidate()
                Result.success()
            } else {
                Result.failure()
            }
        }
    }
}
