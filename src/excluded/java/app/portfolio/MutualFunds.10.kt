package app.portfolio

import android.database.Cursor
import app.format.formatIsoDate
import app.format.getDate
import app.format.getNullableDate
import app.format.rawQuery
import app.format.today
import app.portfolio.Transactions.TransactionType
import app.portfolio.Transactions.insertTransaction
import kotlinx.coroutines.withContext
import org.joda.time.DateTimeConstants
import org.joda.time.LocalDate
import org.joda.time.Period

class MutualFunds(private val dbHelper: PortfolioDatabase) {
    fun firstTransactionDate(portfolioId: Long): LocalDate? {
        return dbHelper.database.rawQuery(
            "SELECT MIN(tr_date) FROM transactions WHERE tr_po_id = $portfolioId"
        ).use { cursor ->
            cursor.moveToFirst()
            // MIN over zero rows still yields one row holding NULL, so moveToFirst succeeds and a
            // portfolio with no transactions reads column 0 as NULL.
            getNullableDate(cursor, 0)
        }
    }

    fun hasSchemeUpdate(scheme: String, version: Long): Boolean {
        return dbHelper.database.rawQuery(
            "SELECT sc_id FROM schemes WHERE sc_code LIKE '${scheme.replace("'", "''")}' AND sc_nav_update_version < ${version}"
        ).use { cursor ->
            cursor.moveToFirst()
        }
    }

    /**
     * Runs on the database scope. The insert, ratio update and redemption recalculation commit
     * together or not at all.
     */
    suspend fun addDividendPayout(portfolioId: Long, schemeId: Long, date: LocalDate, amount: Double): Result = withContext(PortfolioDatabase.DB_SCOPE.coroutineContext){
        val db = dbHelper.database
        var result = Result.failure()
        db.beginTransaction()
        try {
            val txId = db.insertTransaction(
                type = TransactionType.DividendPayout,
                date = date,
                schemeId = schemeId,
                portfolioId = portfolioId,
                amount = amount
            )
            if (txId != -1L) {
                // Dividend ratios are refreshed before all redemptions are recalculated, in the
                // same order as for reinvestments.
                updateDividendRatios(db, portfolioId, schemeId)
                recalcAllRedemptions(db, portfolioId, schemeId)
                result = Result.success()
                db.setTransactionSuccessful()
            }
        } finally {
            db.endTransaction()
        }
        // Listeners are notified only after the transaction has ended and only if it committed.
        if (result.isSuccess) {
            dbHelper.dispatchChange(notify = true)
            dbHelper.store.notifyChanged()
        }
        result
    }

    /**
     * Lists reinvestments up to today that still lack an amount or a dividend per unit. The caller
     * must close the cursor.
     */
    fun getPendingDividendReinvestments(): Cursor = dbHelper.database.rawQuery(
        "SELECT tr_id, tr_date, tr_units, tr_nav, sc_code FROM schemes, transactions " +
                "WHERE sc_id = tr_sc_id AND tr_type = ${TransactionType.DividendReinvestment.code} AND " +
                "tr_date <= '${formatIsoDate(today())}' AND " +
                "(tr_amount = 0 OR tr_dividend_per_unit IS NULL) ORDER BY sc_code, tr_date DESC"
    )

    /**
     * Returns null when the SIP does not exist, all installments are recorded, or the frequency is
     * unknown.
     */
    fun getNextSipInstallment(sipId: Long): Pair<LocalDate, Double>? = dbHelper.database.rawQuery(
        "SELECT si_start_date, si_installments, si_frequency, si_custom_frequency, si_amount, " +
                "(SELECT COUNT(*) FROM transactions WHERE tr_sip_id = si_id)" +
                "FROM sips WHERE si_id = $sipId"
    ).use { c ->
        if (!c.moveToFirst())
            return null

        var date = getDate(c, 0)
        val installments = c.getInt(1)
        val frequency = c.getString(2)
        val customFrequency = c.getString(3)
        val amount = c.getDouble(4)
        var installmentsPaid = c.getInt(5)

        // An installment count of 0 means the plan has no end.
        if (installments != 0 && installments == installmentsPaid)
            return null

        val today = today()
        if (date.isAfter(today))
            return date to amount

        if (frequency.equals("custom", ignoreCase = true)) {
            val installmentDates = mutableListOf<LocalDate>()
            val days =
                customFrequency.split(" ").fold(sortedSetOf<Int>()) { acc, cur -> acc.add(cur.toInt());acc }

            // Walks month by month through the configured days of the month
            var installmentDate = date
            do {
                for (day in days) {
                    // A day past the month's end is skipped rather than moved to the last day. For
                    // example, 31 yields nothing in a 30-day month.
                    if (day < 1 || day > installmentDate.dayOfMonth().maximumValue)
                        continue

                    installmentDate = installmentDate.withDayOfMonth(day)

                    // With start on the 10th and days "5 20", the first month's 5th is skipped and
                    // the 20th is the first installment.
                    if (installmentDate < date)
                        continue

                    // Custom schedules ignore installmentsPaid and count dates from the start.
                    if (installmentDate.isAfter(today) || (installments != 0 && installmentDates.size == installments))
                        return installmentDate to amount

                    installmentDates.add(installmentDate)
                }

                installmentDate = installmentDate.plusMonths(1)
            } while (true)
        } else {
            val period = when (frequency) {
                "Daily" -> Period.days(1)
                "Weekly" -> Period.weeks(1)
                "Fortnightly" -> Period.weeks(2)
                "Monthly" -> Period.months(1)
                "Quarterly" -> Period.months(3)
                else -> return null
            }

            if (frequency == "Daily") {
                // Installments falling on a weekend move to the following Monday
                repeat(installmentsPaid) {
                    date = date.plus(period)
                    if (date.dayOfWeek == DateTimeConstants.SATURDAY)
                        date = date.plus(period.multipliedBy(2))
                    else if (date.dayOfWeek == DateTimeConstants.SUNDAY)
                        date = date.plus(period)
                }

                while (true) {
                    if (date.isAfter(today))
                        return date to amount

                    // Once the total count is reached, that date is returned even if it is not
                    // after today.
                    if ((++installmentsPaid >= installments) && installments != 0)
                        return date to amount

                    date = date.plus(period)
                    if (date.dayOfWeek == DateTimeConstants.SATURDAY)
                        date = date.plus(period.multipliedBy(2))
                    else if (date.dayOfWeek == DateTimeConstants.SUNDAY)
                        date = date.plus(period)
                }
            } else {
                var nextInstallmentDate = date
                while (installmentsPaid < installments || installments == 0) {
                    // Each date is computed from the start, so month clamping does not accumulate.
                    // From the 31st, Monthly gives the last day of the next month, then the 31st
                    // again.
                    nextInstallmentDate = date.plus(period.multipliedBy(installmentsPaid))
                    if (nextInstallmentDate.isAfter(today))
                        break

                    ++installmentsPaid
                }
                // If every remaining installment falls on or before today, the last computed date
                // is returned.
                return nextInstallmentDate to amount
            }
        }
    }

    suspend fun addDividendReinvestment(
        portfolioId: Long,
        schemeId: Long,
        date: LocalDate,
        units: Double,
        nav: Double
    ): Result = withContext(PortfolioDatabase.DB_SCOPE.coroutineContext){
        val db = dbHelper.database
        var result = Result.failure()
        db.beginTransaction()
        try {
            val txId = db.insertTransaction(
                type = TransactionType.DividendReinvestment,
                date = date,
                schemeId = schemeId,
                portfolioId = portfolioId,
                units = units,
                nav = nav
            )

            if (txId != -1L) {
                // Redemptions from the reinvestment date are recalculated first. If that fails,
                // the insert is rolled back and the result stays failure.
                if (recalcRedemptionsFrom(db, portfolioId, schemeId, date)) {
                    updateDividendRatios(db, portfolioId, schemeId)
                    recalcAllRedemptions(db, portfolioId, schemeId)
                    result = Result.success()
                    db.setTransactionSuccessful()
                }
            }
        } finally {
            db.endTransaction()
        }
        if (result.isSuccess) {
            dbHelper.dispatchChange(notify = true)
            dbHelper.store.notifyChanged()
        }
        result
    }

    fun queryHoldingsSorted(
        portfolioId: Long,
        groupBy: Int,
        sortBy: Int,
        ascSort: Boolean
    ): Cursor {
        val drCode = TransactionType.DividendReinvestment.code
        // Computes one row per purchase (investment or reinvestment) dated up to today with
        // nonzero NAV. Example: 100 units at tr_e_nav 12 with 40 sold gives 60 units in hand
        // costing 720. The adjusted cost counts reinvestments as 0.
        val unitsInHandQueryBase =
            "SELECT tr_sc_id, tr_amount, " +
                    "CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - SUM(sp_units)) END AS vir_units_in_hand, " +

                    "CASE WHEN SUM(sp_units) IS NULL THEN tr_amount ELSE " +
                    "(tr_e_nav * (tr_units - SUM(sp_units))) END AS vir_units_in_hand_cost, " +

                    "CASE " +
                    "WHEN SUM(sp_units) IS NULL AND tr_type != $drCode THEN tr_amount " +
                    "WHEN tr_type != $drCode THEN (tr_e_nav * (tr_units - SUM(sp_units))) " +
                    "ELSE 0 " +
                    "END AS vir_units_in_hand_cost_adjusted " +

                    "FROM transactions " +
                    "LEFT JOIN sale_per_purchase ON tr_id = sp_pu_id " +
                    "WHERE (tr_type = ${TransactionType.Investment.code} OR tr_type = $drCode) AND tr_po_id = $portfolioId " +
                    "AND tr_date <= '${formatIsoDate(today())}' " +
                    "AND tr_nav != 0 " +
                    "GROUP BY tr_id"

        val openIrrQuery = "SELECT ir_irr_o " +
                "FROM irr WHERE ir_po_id = $portfolioId AND ir_sc_id = sc_id "

        val highIrrQuery = "SELECT ir_irr_h " +
                "FROM irr WHERE ir_po_id = $portfolioId AND ir_sc_id = sc_id "

        val dividendQuery = "SELECT SUM(tr_amount) " +
                "FROM transactions " +
                "WHERE tr_po_id = $portfolioId AND tr_sc_id = sc_id AND tr_type = ${TransactionType.DividendPayout.code}"

        val unitsRedeemedValueQuery = "SELECT SUM(tr_amount) " +
                "FROM transactions " +
                "WHERE tr_po_id = $portfolioId AND tr_sc_id = sc_id AND tr_type = ${TransactionType.Redemption.code}"

        var query = "SELECT sc_id, sc_name, sc_base_name, sc_category, sc_category_s, " +
                "sc_subcategory, sc_subcategory_s, sc_plan, sc_option, sc_nav, sc_nav_date, sc_nav_prev, " +
                "(sc_nav - sc_nav_prev) / sc_nav_prev AS sc_v_nav_change_percent, " +
                "($openIrrQuery) AS ir_irr_o, (${highIrrQuery}) AS ir_irr_h, " +
                "SUM(vir_units_in_hand) AS tr_v_units_in_hand, " +
                "SUM(vir_units_in_hand_cost) AS tr_v_units_in_hand_cost, " +
                "SUM(vir_units_in_hand_cost_adjusted) AS tr_v_units_in_hand_cost_adjusted, " +
                "($dividendQuery) AS tr_v_dividend_payout, " +
                "(${unitsRedeemedValueQuery}) AS tr_v_units_redeemed_value, " +
                "SUM(tr_amount) AS tr_amount " +
                "FROM ($unitsInHandQueryBase), schemes " +
                "WHERE tr_sc_id = sc_id GROUP BY sc_id " +
                "ORDER BY tr_v_units_in_hand_cost < 1 " +
                when (groupBy) {
                    1 -> ", sc_category"
                    2 -> ", sc_category, sc_subcategory"
                    3 -> ", sc_category_s"
                    4 -> ", sc_category_s, sc_subcategory_s"
                    else -> ""
                }

        query += when (sortBy) {
            0 -> ", sc_name COLLATE NOCASE " + if (ascSort) "ASC " else "DESC "
            // Holdings costing under 1 have no meaningful value in hand, so they sort by amount
            // invested or by open IRR instead.
            1 -> ", CASE WHEN tr_v_units_in_hand_cost < 1 THEN SUM(tr_amount) ELSE tr_v_units_in_hand_cost END " +
                    (if (ascSort) " ASC " else " DESC ") +
                    ", CASE WHEN tr_v_units_in_hand_cost < 1 THEN 1 ELSE tr_v_units_in_hand * sc_nav END " +
                    (if (ascSort) "ASC " else "DESC ")
            2 -> ", CASE WHEN tr_v_units_in_hand_cost < 1 THEN ir_irr_o ELSE ir_irr_h END " + if (ascSort) " ASC " else " DESC "
            3 -> ", CASE WHEN tr_v_units_in_hand_cost < 1 THEN ir_irr_o ELSE sc_v_nav_change_percent END " + if (ascSort) "ASC " else "DESC "
            4 -> ", CASE WHEN tr_v_units_in_hand_cost < 1 THEN SUM(tr_amount) ELSE tr_v_units_in_hand * sc_nav END " + if (ascSort) "ASC " else "DESC "
            else -> ""
        }

        // The caller owns the returned cursor and must close it.
        return dbHelper.database.rawQuery(
            query
        )
    }

    /**
     * Same schedule rules as getNextSipInstallment, applied to the swps table and transactions
     * linked by tr_swp_id.
     */
    fun getNextSwpInstallment(swpId: Long): Pair<LocalDate, Double>? =
        dbHelper.database.rawQuery(
            "SELECT sw_start_date, sw_installments, sw_frequency, sw_custom_frequency, sw_amount, " +
                    "(SELECT COUNT(*) FROM transactions WHERE tr_swp_id = sw_id)" +
                    "FROM swps WHERE sw_id = $swpId"
        ).use { c ->
            if (!c.moveToFirst())
                return null

            var date = getDate(c, 0)
            val installments = c.getInt(1)
            val frequency = c.getString(2)
            val customFrequency = c.getString(3)
            val amount = c.getDouble(4)
            var installmentsPaid = c.getInt(5)

            if (installments != 0 && installments == installmentsPaid)
                return null

            val today = today()
            if (date.isAfter(today))
                return date to amount

            if (frequency.equals("custom", ignoreCase = true)) {
                val installmentDates = mutableListOf<LocalDate>()
                val days =
                    customFrequency.split(" ").fold(sortedSetOf<Int>()) { acc, cur -> acc.add(cur.toInt());acc }

                // Walks month by month through the configured days of the month
                var installmentDate = date
                do {
                    for (day in days) {
                        if (day < 1 || day > installmentDate.dayOfMonth().maximumValue)
                            continue

                        installmentDate = installmentDate.withDayOfMonth(day)

                        if (installmentDate < date)
                            continue

                        if (installmentDate.isAfter(today) || (installments != 0 && installmentDates.size == installments))
                            return installmentDate to amount

                        installmentDates.add(installmentDate)
                    }

                    installmentDate = installmentDate.plusMonths(1)
                } while (true)
            } else {
                val period = when (frequency) {
                    "Daily" -> Period.days(1)
                    "Weekly" -> Period.weeks(1)
                    "Fortnightly" -> Period.weeks(2)
                    "Monthly" -> Period.months(1)
                    "Quarterly" -> Period.months(3)
                    else -> return null
                }

                if (frequency == "Daily") {
                    // Installments falling on a weekend move to the following Monday
                    repeat(installmentsPaid) {
                        date = date.plus(period)
                        if (date.dayOfWeek == DateTimeConstants.SATURDAY)
                            date = date.plus(period.multipliedBy(2))
                        else if (date.dayOfWeek == DateTimeConstants.SUNDAY)
                            date = date.plus(period)
                    }

                    while (true) {
                        if (date.isAfter(today))
                            return date to amount

                        if ((++installmentsPaid >= installments) && installments != 0)
                            return date to amount

                        date = date.plus(period)
                        if (date.dayOfWeek == DateTimeConstants.SATURDAY)
                            date = date.plus(period.multipliedBy(2))
                        else if (date.dayOfWeek == DateTimeConstants.SUNDAY)
                            date = date.plus(period)
                    }
                } else {
                    var nextInstallmentDate = date
                    while (installmentsPaid < installments || installments == 0) {
                        nextInstallmentDate = date.plus(period.multipliedBy(installmentsPaid))
                        if (nextInstallmentDate.isAfter(today))
                            break

                        ++installmentsPaid
                    }
                    return nextInstallmentDate to amount
                }
            }
        }

    suspend fun addInvestment(
        portfolioId: Long,
        schemeId: Long,
        date: LocalDate,
        units: Double,
        nav: Double,
        amount: Double,
        charge: Double
    ): Result = withContext(PortfolioDatabase.DB_SCOPE.coroutineContext){
        val db = dbHelper.database
        var result = Result.failure()
        db.beginTransaction()
        try {
            // When insertInvestment reports false, the transaction rolls back and no change is
            // dispatched.
            if (insertInvestment(db, portfolioId, schemeId, date, units, nav, amount, charge)) {
                db.setTransactionSuccessful()
                result = Result.success()
            }
        } finally {
            db.endTransaction()
        }
        if (result.isSuccess) {
            dbHelper.dispatchChange(notify = true)
            dbHelper.store.notifyChanged()
        }
        result
    }
}
