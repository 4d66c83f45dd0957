package app.portfolio

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.format.formatIsoDate
import app.format.getDate
import app.format.queryDistinct
import app.format.rawQuery2
import app.format.today
import app.license.CrashLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

class MutualFunds(private val dbHelper: PortfolioDatabase) {

    /**
     * Delete the SIP with this ID together with its transactions, then
     * recreate the sales of its investor and scheme from the SIP's start date.
     *
     * @param sipId ID of the SIP to be deleted.
     * @return true if the SIP was deleted and sales were recreated, false if
     * an error was logged.
     */
    private fun deleteSip(database: SQLiteDatabase, sipId: Long): Boolean {
        // Every failed check throws, and the catch returns false before setTransactionSuccessful,
        // so endTransaction rolls back all the deletes together.
        database.beginTransaction()
        try {
            database.queryDistinct(
                "sips",
                arrayOf("si_sc_id", "si_po_id", "si_start_date"),
                "si_id=?", arrayOf(sipId.toString())).use { c ->
                check(c.moveToFirst()) { "Couldn't find SIP to delete" }
                val sc = c.getLong(0)
                val po = c.getLong(1)
                val dt = c.getDate(2)
                database.queryDistinct(
                    "transactions", arrayOf("tr_id"),
                    "tr_sip_id=?", arrayOf(sipId.toString())).use { c2 ->
                    if (c2.count > 0) {
                        // This delete is guarded by the count because delete returns 0 when no
                        // rows match, which would fail the check for a SIP that has no
                        // transactions.
                        check(database.delete(
                            "transactions", "tr_sip_id=?",
                            arrayOf(sipId.toString())) != 0) {
                            "Couldn't delete entries in TableTransactions"
                        }
                    }
                }
                check(database.delete(
                    "sips", "si_id=?",
                    arrayOf(sipId.toString())) != 0) { "Couldn't delete entry in TableSips" }
                // Sales are recreated only after the SIP's transactions are deleted, so the
                // removed purchases no longer count toward them.
                check(recalcRedemptionsFrom(database, po, sc, dt)) {
                    "Couldn't recreate sales"
                }
                updateDividendRatios(database, po, sc)
                recalcAllRedemptions(database, po, sc)
                database.setTransactionSuccessful()
            }
        } catch (e: Exception) {
            CrashLogger.logError("MutualFund", e)
            return false
        } finally {
            database.endTransaction()
        }
        // This is only reached after a commit, so listeners are never notified of a rolled-back
        // delete.
        dbHelper.store.notifyChanged()
        dbHelper.dispatchChange(notify = true)
        return true
    }

    /**
     * Delete the SWP with this ID together with its transactions and the
     * sale-per-purchase entries of those transactions, then recreate the sales
     * of its investor and scheme from the SWP's start date.
     *
     * @param swpId ID of the SWP to be deleted.
     * @return true if the SWP was deleted, false if an error was logged.
     */
    private fun deleteSwp(database: SQLiteDatabase, swpId: Long): Boolean {
        database.beginTransaction()
        try {
            database.queryDistinct("swps", arrayOf("sw_sc_id",
                "sw_po_id", "sw_start_date"), "sw_id=?",
                arrayOf(swpId.toString())).use { c ->
                check(c.moveToFirst()) { "Couldn't find SWP to delete" }
                val sc = c.getLong(0)
                val po = c.getLong(1)
                val dt = c.getDate(2)
                database.queryDistinct("transactions", arrayOf("tr_id"),
                    "tr_swp_id=?", arrayOf(swpId.toString())).use { c2 ->
                    while (c2.moveToNext()) {
                        // Each SWP transaction must have at least one sale-per-purchase row keyed
                        // by its ID; otherwise the check fails and the whole delete rolls back.
                        check(database.delete("sale_per_purchase",
                            "sp_sa_id=?",
                            arrayOf(c2.getLong(0).toString())) != 0) {
                            "Couldn't delete entry in TableSalePerPurchase"
                        }
                    }
                    // Guarded for the same reason as in deleteSip: deleting zero rows would fail
                    // the check.
                    if (c2.count > 0) {
                        check(database.delete("transactions",
                            "tr_swp_id=?",
                            arrayOf(swpId.toString())) != 0) {
                            "Couldn't delete entries in TableTransactions"
                        }
                    }
                }
                check(database.delete("swps",
                    "sw_id=?", arrayOf(swpId.toString())) != 0) {
                    "Couldn't delete entry in TableSwps"
                }
                check(recalcRedemptionsFrom(database, po, sc, dt)) {
                    "Couldn't recreate sales"
                }
                updateDividendRatios(database, po, sc)
                recalcAllRedemptions(database, po, sc)
                database.setTransactionSuccessful()
            }
        } catch (e: Exception) {
            CrashLogger.logError("MutualFund", e)
            return false
        } finally {
            database.endTransaction()
        }
        dbHelper.store.notifyChanged()
        dbHelper.dispatchChange(notify = true)
        return true
    }

    /**
     * Delete the N latest transactions of the SIP with this ID.
     *
     * @param sipId ID of SIP whose last n transactions are to be deleted.
     * @param n number of latest SIP transactions to be deleted.
     * @return true if exactly n transactions were deleted.
     */
    private fun deleteLatestSipTransactions(database: SQLiteDatabase, sipId: Long, n: Int): Boolean {
        // The LIMIT applies after sorting by date, so only the newest n are chosen. With n = 0
        // nothing is deleted and the result is true.
        val subQuery = "SELECT tr_id FROM transactions " +
                "WHERE tr_sip_id = $sipId " +
                "ORDER BY tr_date DESC " +
                "LIMIT $n"
        // There is no transaction here, so rows are removed even when the result is false. For
        // example, with n = 3 and only 2 matching rows, both are deleted and false is returned.
        return database.delete("transactions",
            "tr_id IN ($subQuery) ",
            null) == n
    }

    /**
     * Delete the N latest transactions of the SWP with this ID.
     *
     * @param swpId ID of SWP whose last n transactions are to be deleted.
     * @param n number of latest SWP transactions to be deleted.
     * @return true if exactly n transactions were deleted.
     */
    private fun deleteLatestSwpTransactions(database: SQLiteDatabase, swpId: Long, n: Int): Boolean {
        val subQuery = "SELECT tr_id FROM transactions " +
                "WHERE tr_swp_id = $swpId " +
                "ORDER BY tr_date DESC " +
                "LIMIT $n"
        return database.delete("transactions",
            "tr_id IN ($subQuery) ",
            null) == n
    }

    /**
     * Get the SIP's amount
     *
     * @param sipId ID of the SIP.
     * @return the amount or 0 if not available
     */
    private fun readSipAmount(sipId: Long): Double {
        val selection = "SELECT si_amount FROM sips " +
                "WHERE si_id = $sipId"
        dbHelper.database.rawQuery2(selection).use { c ->
            return if (c.moveToFirst()) c.getDouble(0) else 0.0
        }
    }

    /**
     * Load the details cursor for the given investor on the IO dispatcher.
     *
     * @param investor the ID of the investor.
     * @return a cursor with the query result
     */
    suspend fun loadTransactionsCursor(investor: Long): Cursor = withContext(Dispatchers.IO) {
        // The cursor is returned open, and closing it is left to the caller.
        InvestmentDetailsQuery.query(dbHelper, investor)
    }

    /**
     * Stop the specified SWP.  If it has no transactions dated up to today it
     * is deleted, otherwise it is ended with the count of those transactions.
     *
     * @param swpId ID of the SWP to be stopped.
     * @return true if the SWP was stopped successfully.
     */
    suspend fun stopSwp(swpId: Long): Boolean = withContext(Dispatchers.IO) {
        val database = dbHelper.database
        // Transactions dated today are counted. The date comparison is textual, so it depends on
        // tr_date being stored in the same format that formatIsoDate produces.
        val q = "SELECT COUNT(*) FROM transactions " +
                "WHERE tr_swp_id = $swpId AND " +
                "tr_date <= " +
                "'${formatIsoDate(today())}'"
        // COUNT(*) always returns exactly one row, so the result of moveToFirst is not checked.
        database.rawQuery2(q).use { c ->
            c.moveToFirst()
            return@withContext c.getInt(0).let {
                if (it == 0) deleteSwp(database, swpId)
                else endSwp(database, swpId, it)
            }
        }
    }

    /**
     * Sum the investments of this investor and scheme up to the given date,
     * each less the units redeemed from it by that date valued at its
     * effective NAV.
     *
     * @param portfolioId ID of the investor.
     * @param schemeId ID of the scheme.
     * @param onDate the date up to which investments and redemptions count.
     * @return the sum or 0 if the query returned no row.
     */
    fun getRealizedGain(portfolioId: Long, schemeId: Long,
                        onDate: LocalDate): Double {
        val dateStr = formatIsoDate(onDate)
        // If no sales by onDate draw on a purchase, SUM is NULL and the full amount counts. For
        // example, an amount of 1000 at an effective NAV of 20 with 10 units sold gives 1000 - 10
        // * 20 = 800.
        val totalRedemptionFromPurchaseSub =
            "SELECT CASE " +
            "WHEN SUM(sp_units) IS NULL THEN " +
            "t1.tr_amount " +
            "ELSE t1.tr_amount - " +
            "SUM(sp_units) * " +
            "t1.tr_e_nav " +
            "END " +
            "FROM sale_per_purchase, " +
            "transactions t2 " +
            "WHERE sp_pu_id = " +
            "t1.tr_id AND " +
            "sp_sa_id = " +
            "t2.tr_id AND " +
            "t2.tr_date <= '$dateStr'"
        // Each investment contributes its amount less the units redeemed from
        // it by the date, valued at the investment's effective NAV.
        val selection = "SELECT SUM(($totalRedemptionFromPurchaseSub)) " +
                "FROM transactions t1 " +
                "WHERE t1.tr_po_id = $portfolioId AND " +
                "t1.tr_sc_id = $schemeId AND " +
                "t1.tr_type = " +
                "${TableTransactions.TransactionType.Investment.code} AND " +
                "t1.tr_date <= '$dateStr'"
        dbHelper.database.rawQuery2(selection).use { c ->
            return if (c.moveToFirst()) c.getDouble(0) else 0.0
        }
    }

    private fun insertInvestment(
        db: SQLiteDatabase, portfolioId: Long, schemeId: Long,
        tDate: LocalDate, enav: Double, equity: Double, debt: Double,
        units: Double
    ): Boolean {
        val id = TableTransactions.insertTransaction(
            db, type = TableTransactions.TransactionType.Investment, date = tDate,
            schemeId = schemeId, portfolioId = portfolioId, enav = enav,
            equity = equity, units = units, debt = debt
        )
        // An ID of -1 is treated as a failed insert. In that case no recalculation runs.
        if (id == -1L) return false

        // The insert date is passed so that sales from this date on are recreated and can draw on
        // the new purchase.
        return recalcRedemptionsFrom(db, portfolioId, schemeId, tDate)
            .also {
                // Dividend ratios and the full recalculation run only when the recreation from the
                // date succeeds.
                if (it) {
                    updateDividendRatios(db, portfolioId, schemeId)
                    recalcAllRedemptions(db, portfolioId, schemeId)
                }
            }
    }

}
