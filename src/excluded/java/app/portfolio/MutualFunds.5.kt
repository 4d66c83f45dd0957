package app.portfolio

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import app.format.delete
import app.format.formatIsoDate
import app.format.getDate
import app.format.getNullableDate
import app.format.parseLocalDateStrict
import app.format.queryDistinct
import app.format.rawQuery2
import app.format.today
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.withContext
import org.joda.time.Days
import org.joda.time.LocalDate

class MutualFunds internal constructor(private val dbHelper: PortfolioDatabase) {

    /**
     * Fetches the latest non-interpolated NAVs of a scheme, newest first.
     * @param schemeId ID of the scheme.
     * @param limit max number of rows to return.
     * @return [Cursor] over the dates and NAVs.
     */
    fun getRecentNavs(schemeId: Long, limit: Int): Cursor {
        // Interpolated gap-filling rows are excluded, so only real NAVs count toward the limit.
        return dbHelper.database.query(
                "nav_cache", arrayOf("nc_date", "nc_nav"),
                "nc_sc_id=? AND nc_interpolated=0 ",
                arrayOf(schemeId.toString()), null, null,
                "nc_date DESC", limit.toString()
        )
    }

    /**
     * Replaces the NAV cache of the scheme with the given NAVs and stores the new cache update version.
     * Days missing between two NAVs are filled with the previous NAV, marked as interpolated.
     */
    fun updateNavCache(schemeCode: String, navs: Map<String, String>,
                       newUpdateVersion: Long, isBackupRestoreInProgress: Boolean) {
        val perfSchemeNavList = PerfTraceFactory.startTrace("MutualFunds.updateNavCache")
        try {
            // An empty map leaves the existing cache and update version untouched.
            if (navs.isEmpty()) {
                return
            }
            val database = dbHelper.database
            val schemeId = findSchemeId(database, schemeCode)
            if (schemeId == -1L) {
                return
            }
            // Clearing the cache, bumping the version and inserting the rows commit together or
            // not at all.
            database.beginTransactionNonExclusive()
            try {
                SchemeTable.clearNavCache(database, schemeId)
                val values = ContentValues()
                values.put("sc_nav_cache_update_version", newUpdateVersion)
                database.update("schemes", values, "sc_id=?", arrayOf(schemeId.toString()))
                NavCacheWriter(database).use { navCacheWriter ->
                    val pairOfDatesToNavs = navs.entries.map { entry: Map.Entry<String, String> -> parseLocalDateStrict(entry.key) to entry.value.toDouble() }.sortedWith(DateComparator())
                    var previousDate: LocalDate? = null
                    var previousNav: Double? = null
                    for (pairDateToNav in pairOfDatesToNavs) {
                        val date = pairDateToNav.first
                        val nav = pairDateToNav.second
                        if (previousDate != null) {
                            // Consecutive days (gap of 1) insert nothing. For NAVs on the 1st and
                            // the 4th, the 2nd and 3rd are written with the 1st's NAV and marked
                            // interpolated before the 4th is written.
                            while (Days.daysBetween(previousDate, date).days > 1) {
                                previousDate = previousDate!!.plusDays(1)
                                // Fill each missing day with the previous nav, marked as interpolated.
                                navCacheWriter.insertRow(schemeId, formatIsoDate(previousDate!!), previousNav!!, true)
                            }
                        }
                        navCacheWriter.insertRow(schemeId, formatIsoDate(date), nav, false)
                        previousDate = date
                        previousNav = nav
                    }
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            // The change is dispatched only after the transaction has ended. It is skipped while a
            // backup restore runs.
            if (!isBackupRestoreInProgress) {
                dbHelper.dispatchChange(DbChange.forScheme(schemeId), false)
            }
        } finally {
            perfSchemeNavList.stop()
        }
    }

    /**
     * Returns a [Cursor] over the cached NAVs of a scheme between dates.
     */
    fun getNavsBetween(schemeId: Long, fromDate: LocalDate, toDate: LocalDate,
                       includeInterpolatedNavs: Boolean, isDescendingOrder: Boolean): Cursor {
        val sql = StringBuilder(256)
        sql.append("SELECT nc_date, nc_nav")
        sql.append(" FROM nav_cache")
        // Only a Long and formatted dates are inlined. BETWEEN includes both end dates, and ISO
        // strings sort in date order.
        sql.append(" WHERE nc_sc_id=").append(schemeId)
        sql.append(" AND   nc_date BETWEEN ")
                .append('\'').append(formatIsoDate(fromDate))
                .append('\'').append(" AND ")
                .append('\'').append(formatIsoDate(toDate)).append('\'').append(' ')
        if (!includeInterpolatedNavs) {
            sql.append("AND nc_interpolated=0 ")
        }
        sql.append("ORDER BY nc_date ")
                .append(if (isDescendingOrder) "DESC" else "ASC")
        return rawQuery2(dbHelper.database, sql.toString())
    }

    /**
     * Import data from trailing returns file.
     */
    fun importTrailingReturns(trailingReturns: File): Boolean {
        val database = dbHelper.database
        var success: Boolean
        database.beginTransactionNonExclusive()
        // All performance data is replaced. Only an IOException is caught; it returns false and
        // the delete is rolled back.
        success = try {
            delete(database, "performance_data")
            val formatter = CsvFormats.create()
            InputStreamReader(FileInputStream(trailingReturns)).use { reader ->
                val parser = formatter.parse(reader)
                for (record in parser) {
                    val schemeCode = record[0]
                    val schemeId = findSchemeId(database, schemeCode)
                    // Rows whose scheme code is unknown are skipped.
                    if (schemeId == -1L) {
                        continue
                    }
                    // Empty or non-numeric numeric fields are stored as null.
                    PerformanceTable.insert(database, schemeId, record[1], record[2].toDoubleOrNull(), record[3].toDoubleOrNull(), record[4].toDoubleOrNull(), record[5].toDoubleOrNull(), record[6].toDoubleOrNull(), record[7].toDoubleOrNull(), record[8], record[9].toDoubleOrNull(), record[10].toDoubleOrNull(), record[11].toDoubleOrNull(), record[12].toDoubleOrNull(), record[13].toDoubleOrNull())
                }
            }
            database.setTransactionSuccessful()
            true
        } catch (e: IOException) {
            false
        } finally {
            database.endTransaction()
        }
        // The change is dispatched whether or not the import succeeded.
        dbHelper.dispatchChange(DbChange(6), false)
        return success
    }

    /**
     * Adjusts the holdings of a scheme for a split, in one portfolio or, when [poId] is -1, in all portfolios.
     * @param poId ID of the portfolio, or -1 for all portfolios.
     * @param scId ID of the scheme.
     * @param date the effective date when the scheme split happened.
     * @param splitNumerator the numerator ratio for the the split.
     * @param splitDenominator the denominator ratio for the the split.
     */
    suspend fun adjustForSplit(
        poId: Long, scId: Long, date: LocalDate,
        splitNumerator: Int, splitDenominator: Int
    ): Result {
        return withContext(PortfolioDatabase.scope().coroutineContext) {
            val result: Result
            val db = dbHelper.database
            // A failure in any portfolio rolls back the adjustments of all portfolios.
            db.beginTransaction()
            if (poId != -1L) {
                result = getSummaryStatic(this@MutualFunds, dbHelper.database, poId,
                    scId, date, splitNumerator, splitDenominator)
            } else {
                // Apply the split to every portfolio, stopping at the first failure.
                result = rawQuery2(db, "SELECT po_id FROM portfolios").use { cursor ->
                    var success: Result = Result.success()
                    while (success.isSuccess && cursor.moveToNext()) {
                        val portfolioId = cursor.getLong(0)
                        success = getSummaryStatic(this@MutualFunds, dbHelper.database, portfolioId, scId,
                            date, splitNumerator, splitDenominator)
                    }
                    success
                }
            }
            // The store is invalidated and observers are notified only when the split was
            // committed.
            if (result.isSuccess) {
                db.setTransactionSuccessful()
                db.endTransaction()
                dbHelper.store.invalidate()
                dbHelper.notifyChange(force = true)
            } else {
                db.endTransaction()
            }
            result
        }
    }

    /**
     * Updates a redemption.
     * @param date the date of the redemption.
     */
    suspend fun updateRedemption(poId: Long, date: LocalDate,
                                 amount: Double, units: Double, nav: Double, charge: Double): Result {
        return withContext(PortfolioDatabase.scope().coroutineContext) {
            if (addPurchaseStatic(this@MutualFunds, poId, date, amount, units, nav, charge, 0)) {
                Result.success()
            } else {
                Result.failure()
            }
        }
    }

    /** Returns the date of the latest cached NAV of the scheme, or null if there is none. */
    fun getLatestNavDate(schemeCode: String): LocalDate? {
        // MAX over ISO date strings gives the latest date. It includes interpolated rows. With no
        // matching rows it still returns one NULL row, so the result is null.
        val query = StringBuilder(256)
        query.append("SELECT MAX(nc_date)")
                .append(" FROM nav_cache WHERE nc_sc_id")
                .append(" = (SELECT sc_id")
                .append(" FROM schemes WHERE sc_code = ")
                .append(DatabaseUtils.sqlEscapeString(schemeCode)).append(')')
        val c = rawQuery2(
                dbHelper.database, query.toString())

        return c.use {
            c.moveToFirst()
            getNullableDate(it, 0)
        }
    }

    /**
     * Calculate the [Xirr] of the units of a scheme that are still held in a portfolio.
     */
    fun calculateXirr(poId: Long, scId: Long): Double? {
        val db = dbHelper.database

        val valueAndDate = rawQuery2(db,
                "SELECT sc_nav, sc_nav_date FROM schemes WHERE sc_id = " + scId).use {
            it.moveToFirst()
            val navValue = if (it.isNull(0)) null else it.getDouble(0)
            val navDate = getNullableDate(it, 1)
            Pair(navValue, navDate)
        }

        // If there is no valid nav value or nav date then we cannot calculate Xirr.
        if (valueAndDate.first == null || valueAndDate.second == null) {
            return null
        }
        val date = valueAndDate.second!!
        val value = valueAndDate.first!!

        // Per purchase, the units still held are the purchased units minus the units sold against
        // it. SUM is NULL when nothing was sold. The cash flow is the full amount if nothing was
        // sold, otherwise the effective NAV times the remaining units. For example, 100 units at
        // 10 with 40 sold gives 60 units and 600. The LEFT JOIN keeps purchases without sales.
        return rawQuery2(db,
            "SELECT tr_date, "
                    + "(tr_units - CASE WHEN SUM(sp_units) IS NULL THEN 0 ELSE sum(sp_units) END), "
                    + "CASE WHEN SUM(sp_units) IS NULL THEN tr_amount"
                    + " ELSE (tr_e_nav * (tr_units - sum(sp_units))) END"
                    + " FROM transactions"
                    + " LEFT JOIN sale_per_purchase ON tr_id = sp_pu_id"
                    + " WHERE"
                    + " tr_type IN("
                    + TransactionType.Investment.code + ", " + TransactionType.DividendReinvestment.code + ")"
                    + " AND tr_po_id = " + poId
                    + " AND tr_sc_id = " + scId
                    + " AND tr_date <= '"
                    + formatIsoDate(today()) + "' AND"
                    + " tr_nav != 0"
                    + " GROUP BY tr_id"
                    + " ORDER BY tr_date,tr_id"
        ).use {
            // Rows are ordered by date, so the first row gives the earliest purchase, which is day
            // 0 for every cash flow.
            var xirrStartDate: LocalDate? = null
            var cumulativeUnits = 0.0
            // Cash flows as (days since the first purchase, amount); money paid in is negative.
            val holdingDaysToUnitsList: MutableList<Pair<Int, Double?>> = ArrayList()
            while (it.moveToNext()) {
                val transactionDate = getDate(it, 0)
                val availableUnits = it.getDouble(1)
                val accountBalance = it.getDouble(2)
                if (it.isFirst) {
                    xirrStartDate = transactionDate
                }
                cumulativeUnits += availableUnits
                val holdingDays = Days.daysBetween(xirrStartDate, transactionDate).days
                holdingDaysToUnitsList.add(Pair(holdingDays, 0 - accountBalance))
                // Dividends paid after this purchase.
                val units = rawQuery2(db,
                    ("SELECT tr_date, tr_dividend_per_unit"
                            + " FROM transactions"
                            + " WHERE tr_po_id = " + poId
                            + " AND tr_sc_id = " + scId
                            + " AND   tr_type IN ("
                            + TransactionType.DividendReinvestment.code + "," + TransactionType.DividendPayout.code
                            + ")"
                            + " AND   tr_date > '"
                            + transactionDate + "'"))

                units.use { units ->
                    while (units.moveToNext()) {
                        val dividendDate = getDate(units, 0)
                        val dividendPerUnit: Double = if (units.isNull(1)) {
                            0.0
                        } else {
                            units.getDouble(1)
                        }
                        val amountPerUnit = availableUnits * dividendPerUnit
                        holdingDaysToUnitsList.add(Pair(Days.daysBetween(xirrStartDate, dividendDate).days, amountPerUnit))
                    }
                }
            }
            // The closing flow is dated at the scheme's NAV date. For example, 60 held units at a
            // NAV of 12 give 720. With no purchases the list stays empty.
            if (!holdingDaysToUnitsList.isEmpty()) {
                // The current value of the held units closes the cash flows.
                holdingDaysToUnitsList.add(Pair(Days.daysBetween(xirrStartDate, date).days, cumulativeUnits * value))
            }
            Xirr.xirr(holdingDaysToUnitsList)
        }
    }

    /** Returns the NAV cache update version of the scheme, or -1 if the scheme is unknown. */
    fun getNavCacheUpdateVersion(schemeCode: String): Long {
        // Returns -1 when no scheme has this code.
        val colNcSCodeMatch = "sc_code=?"
        queryDistinct(dbHelper.database, "schemes",
                arrayOf("sc_nav_cache_update_version"),
                colNcSCodeMatch, arrayOf(schemeCode))
            .use { navCacheHelper ->
                return if (navCacheHelper.moveToFirst()) {
                    navCacheHelper.getLong(0)
                } else -1
            }
    }

    /**
     * Only the dates are compared. sortedWith is stable, so pairs with equal dates keep their
     * incoming order.
     */
    internal class DateComparator : Comparator<Pair<LocalDate, Double>> {
        override fun compare(o1: Pair<LocalDate, Double>, o2: Pair<LocalDate, Double>): Int {
            return o1.first.compareTo(o2.first)
        }
    }
}
