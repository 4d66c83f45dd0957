package app.portfolio

import android.database.sqlite.SQLiteDatabase
import app.format.formatIsoDate
import app.format.getBigDecimal
import app.format.getDate
import app.format.getLastWorkingDay
import app.format.queryDistinct
import app.format.rawQuery2
import app.license.CrashLogger
import app.portfolio.TransactionDao.TransactionType
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.TreeSet
import java.util.UUID
import org.joda.time.DateTimeConstants
import org.joda.time.LocalDate
import org.joda.time.Period

// Turns SIP and SWP schedules into transactions, creates and updates them, and rescales holdings.
class MutualFunds(private val dba: PortfolioDatabase) {

    /**
     * Schedules every SIP when siId is -1, otherwise only that one. It stops at the first SIP that
     * fails and returns false. It returns true when no rows match.
     */
    private fun processSips(db: SQLiteDatabase, siId: Long): Boolean {
        // Only SIPs that still owe installments are read. si_installments = 0 means open-ended.
        // The last column is how many transactions each SIP already has.
        val query = "SELECT si_id, si_po_id, si_sc_id, si_start_date, si_installments, si_frequency, si_custom_frequency, si_amount, " +
                "(SELECT COUNT(*) FROM transactions WHERE tr_sip_id = si_id)" +
                "FROM sips " +
                "WHERE (si_installments = 0 OR si_installments > (SELECT COUNT(*) FROM transactions WHERE tr_sip_id = si_id)) " +
                (if (siId == -1L) "" else "AND si_id = $siId")
        var hasSuccess = false
        db.rawQuery2(query).use {
            while (it.moveToNext()) {
                val sipId = it.getLong(0)
                val poId = it.getLong(1)
                val sid = it.getLong(2)
                val startDate = it.getDate(3)
                val installments = it.getInt(4)
                val frequency = it.getString(5)
                val customFrequency = it.getString(6)
                val amount = it.getDouble(7)
                val existingInstallments = it.getInt(8)
                hasSuccess = processSip(
                    db, sipId, poId, sid,
                    startDate, installments, existingInstallments, frequency, customFrequency, amount)
                if (!hasSuccess)
                    return false
            }
            return true
        }
    }

    private fun processSip(
        db: SQLiteDatabase,
        sipId: Long,
        poId: Long,
        sid: Long,
        startDate: LocalDate,
        installments: Int,
        existingInstallments: Int,
        frequency: String,
        customFrequency: String,
        amount: Double
    ): Boolean {
        // Every installment of a fixed-length plan is already recorded, so there is nothing to
        // add.
        if (installments != 0 && installments == existingInstallments)
            return true
        if (sipId == -1L)
            return false

        // Installments are only generated up to the last working day. A start after that day
        // yields nothing yet, and that still counts as success.
        val tillDate = getLastWorkingDay()
        if (startDate.isAfter(tillDate))
            return true

        val dayList = ArrayList<LocalDate>()
        if (frequency.equals("custom", ignoreCase = true)) {
            // The TreeSet removes repeated days and walks them in ascending order, so dates within
            // a month are added in calendar order.
            val sortedSet = TreeSet<Int>()
            // customFrequency is a space-separated list of days of the month. A token that is not
            // a number (including the empty token from a double space) makes parseInt throw.
            val splitDays = customFrequency.split(" ".toRegex()).toTypedArray<String>()
            for (splitDay in splitDays)
                sortedSet.add(Integer.parseInt(splitDay))

            var currDate = startDate
            var eom = currDate.dayOfMonth().getMaximumValue()
            var cutOff = false
            while (true) {
                for (day in sortedSet) {
                    // Days the month does not have are skipped. For example, 31 is skipped in
                    // April and 30 in February.
                    if (day < 1 || day > eom)
                        continue

                    val processDate = currDate.withDayOfMonth(day)
                    // In the first month, days before the start date are not installments.
                    if (processDate.isBefore(startDate))
                        continue

                    // The installment cap counts from the start date, not from the existing
                    // installments. The existing ones are removed below.
                    if (processDate.isAfter(tillDate) ||
                        installments != 0 && dayList.size == installments) {
                        cutOff = true
                        break
                    } else
                        dayList.add(processDate)
                }

                if (cutOff)
                    break

                currDate = currDate.plusMonths(1)
                eom = currDate.dayOfMonth().getMaximumValue()
            }

            // The schedule is rebuilt from startDate on every run, so its first
            // existingInstallments dates already have transactions. Dropping them leaves only new
            // dates.
            if (existingInstallments > 0)
                dayList.subList(0, existingInstallments).clear()
        } else {
            val duration = when (frequency) {
                "Daily" -> Period.days(1)
                "Weekly" -> Period.weeks(1)
                "Fortnightly" -> Period.weeks(2)
                "Monthly" -> Period.months(1)
                "Quarterly" -> Period.months(3)
                else -> return false
            }
            // Daily plans step from date to date and skip weekends. A Saturday moves forward 2
            // days and a Sunday 1 day, so both land on Monday. A Friday start gives Friday,
            // Monday, Tuesday, and so on. startDate itself is never shifted.
            if (frequency == "Daily") {
                var nextDate = startDate
                var counter = 1
                // This replays the steps already recorded to reach the date of the next
                // installment. With no existing installments it stays at startDate.
                while (counter <= existingInstallments) {
                    var newDate = nextDate.plus(duration)
                    if (newDate.dayOfWeek == DateTimeConstants.SATURDAY)
                        newDate = newDate.plus(duration.multipliedBy(2))
                    else if (newDate.dayOfWeek == DateTimeConstants.SUNDAY)
                        newDate = newDate.plus(duration)
                    nextDate = newDate
                    counter++
                }
                // The next installment is not due yet.
                if (nextDate.isAfter(tillDate))
                    return true

                dayList.add(nextDate)
                val stopAt = installments
                counter = existingInstallments + 1
                // counter starts at existingInstallments + 1 because nextDate has just been added.
                // Total installments therefore never exceed a non-zero stopAt. When stopAt is 0,
                // only tillDate ends the loop.
                while (counter < stopAt || stopAt == 0) {
                    var newDate = nextDate.plus(duration)

                    if (newDate.dayOfWeek == DateTimeConstants.SATURDAY)
                        newDate = newDate.plus(duration.multipliedBy(2))
                    else if (newDate.dayOfWeek == DateTimeConstants.SUNDAY)
                        newDate = newDate.plus(duration)
                    nextDate = newDate
                    if (nextDate.isAfter(tillDate))
                        break

                    dayList.add(nextDate)
                    counter++
                }
            } else {
                // The n-th date is startDate plus n periods, not the previous date plus one
                // period. Month-end clamping therefore does not drift. A Jan 31 monthly plan gives
                // Feb 28 or 29, then Mar 31. These frequencies get no weekend adjustment.
                var counter = existingInstallments
                while (counter < installments || installments == 0) {
                    val nextDate = startDate.plus(duration.multipliedBy(counter))
                    if (nextDate.isAfter(tillDate))
                        break
                    else
                        dayList.add(nextDate)
                    counter++
                }
            }
        }

        // Any failed insert stops the loop with false. The calling DB transaction then rolls back
        // all rows inserted so far.
        for (date in dayList) {
            // Add investment transactions
            if (TransactionDao.insertTransaction(db, type = TransactionType.Investment, date = date, sid = sid,
                    poId = poId, amount = amount, sipId = sipId) == -1L)
                return false
        }

        return true
    }

    /**
     * This mirrors processSips for SWPs and has the same selection and stop-on-first-failure
     * rules.
     */
    private fun processSwps(db: SQLiteDatabase, swId: Long): Boolean {
        val query = "SELECT sw_id, sw_po_id, sw_sc_id, sw_start_date, sw_installments, sw_frequency, sw_custom_frequency, sw_amount, " +
                "(SELECT COUNT(*) FROM transactions WHERE tr_swp_id = sw_id)" +
                "FROM swps " +
                "WHERE (sw_installments = 0 OR sw_installments > (SELECT COUNT(*) FROM transactions WHERE tr_swp_id = sw_id)) " +
                (if (swId == -1L) "" else "AND sw_id = $swId")
        var hasSuccess = false
        db.rawQuery2(query).use {
            while (it.moveToNext()) {
                val swpId = it.getLong(0)
                val poId = it.getLong(1)
                val sid = it.getLong(2)
                val startDate = it.getDate(3)
                val installments = it.getInt(4)
                val frequency = it.getString(5)
                val customFrequency = it.getString(6)
                val amount = it.getDouble(7)
                val existingInstallments = it.getInt(8)
                hasSuccess = processSwp(
                    db, swpId, poId, sid,
                    startDate, installments, existingInstallments, frequency, customFrequency, amount)
                if (!hasSuccess)
                    return false
            }
            return true
        }
    }

    /**
     * This uses the same schedule rules as processSip. Each date becomes a Redemption linked
     * through swpId instead of an Investment.
     */
    private fun processSwp(
        db: SQLiteDatabase,
        swpId: Long,
        poId: Long,
        sid: Long,
        startDate: LocalDate,
        installments: Int,
        existingInstallments: Int,
        frequency: String,
        customFrequency: String,
        amount: Double
    ): Boolean {
        if (installments != 0 && installments == existingInstallments)
            return true
        if (swpId == -1L)
            return false

        val tillDate = getLastWorkingDay()
        if (startDate.isAfter(tillDate))
            return true

        val dayList = ArrayList<LocalDate>()
        if (frequency.equals("custom", ignoreCase = true)) {
            val sortedSet = TreeSet<Int>()
            val splitDays = customFrequency.split(" ".toRegex()).toTypedArray<String>()
            for (splitDay in splitDays)
                sortedSet.add(Integer.parseInt(splitDay))

            var currDate = startDate
            var eom = currDate.dayOfMonth().getMaximumValue()
            var cutOff = false
            while (true) {
                for (day in sortedSet) {
                    if (day < 1 || day > eom)
                        continue

                    val processDate = currDate.withDayOfMonth(day)
                    if (processDate.isBefore(startDate))
                        continue

                    if (processDate.isAfter(tillDate) ||
                        installments != 0 && dayList.size == installments) {
                        cutOff = true
                        break
                    } else
                        dayList.add(processDate)
                }

                if (cutOff)
                    break

                currDate = currDate.plusMonths(1)
                eom = currDate.dayOfMonth().getMaximumValue()
            }

            if (existingInstallments > 0)
                dayList.subList(0, existingInstallments).clear()
        } else {
            val duration: Period = when (frequency) {
                "Weekly" -> Period.weeks(1)
                "Monthly" -> Period.months(1)
                "Daily" -> Period.days(1)
                "Fortnightly" -> Period.weeks(2)
                "Quarterly" -> Period.months(3)
                else -> return false
            }
            if (frequency == "Daily") {
                var nextDate = startDate
                var counter = 1
                while (counter <= existingInstallments) {
                    var newDate: LocalDate = nextDate.plus(duration)

                    if (newDate.dayOfWeek == DateTimeConstants.SATURDAY)
                        newDate = newDate.plus(duration.multipliedBy(2))
                    else if (newDate.dayOfWeek == DateTimeConstants.SUNDAY)
                        newDate = newDate.plus(duration)
                    nextDate = newDate
                    counter++
                }
                if (nextDate.isAfter(tillDate))
                    return true

                dayList.add(nextDate)
                val stopAt = installments
                counter = existingInstallments + 1
                while (counter < stopAt || stopAt == 0) {
                    var newDate: LocalDate = nextDate.plus(duration)

                    if (newDate.dayOfWeek == DateTimeConstants.SATURDAY)
                        newDate = newDate.plus(duration.multipliedBy(2))
                    else if (newDate.dayOfWeek == DateTimeConstants.SUNDAY)
                        newDate = newDate.plus(duration)
                    nextDate = newDate
                    if (nextDate.isAfter(tillDate))
                        break

                    dayList.add(nextDate)
                    counter++
                }
            } else {
                var counter = existingInstallments
                while (counter < installments || installments == 0) {
                    val nextDate = startDate.plus(duration.multipliedBy(counter))
                    if (nextDate.isAfter(tillDate))
                        break
                    else
                        dayList.add(nextDate)
                    counter++
                }
            }
        }

        for (date in dayList) {
            // Add redemption transactions
            if (TransactionDao.insertTransaction(db, type = TransactionType.Redemption, date = date, sid = sid,
                    poId = poId, amount = amount, swpId = swpId) == -1L)
                return false
        }

        return true
    }

    /**
     * The new row must exist before the later redemptions are recalculated from its date. Only the
     * insert and recalcRedemptionsFrom decide the result.
     */
    private fun applyRedemption(
        db: SQLiteDatabase,
        poId: Long,
        sid: Long,
        date: LocalDate,
        nav: Double,
        unitBalance: Double,
        dividend: Double,
        totalAmount: Double
    ): Boolean {
        var ret = TransactionDao.insertTransaction(
            db, type = TransactionType.Redemption, date = date, sid = sid, poId = poId,
            amount = totalAmount, dividend = dividend, nav = nav, units = unitBalance) != -1L
        if (ret) {
            ret = recalcRedemptionsFrom(db, poId, sid, date)
        }
        if (ret) {
            updateDividendRatios(db, poId, sid)
            recalcAllRedemptions(db, poId, sid)
        }
        return ret
    }

    /**
     * The portfolio and scheme are looked up first, because the recalculations are scoped by them.
     * An unknown trId returns false before any DB transaction is opened.
     */
    private fun updateTransaction(
        trId: Long,
        date: LocalDate,
        nav: Double,
        unitBalance: Double,
        dividend: Double,
        totalAmount: Double,
        sellTax: Int
    ): Boolean {
        var ret = false
        val db = dba.database
        var poId = 0L
        var sid = 0L
        db.queryDistinct(
            "transactions", arrayOf("tr_po_id", "tr_sc_id"), "tr_id=?",
            arrayOf("$trId")).use {
            if (it.moveToFirst()) {
                poId = it.getLong(0)
                sid = it.getLong(1)
            } else
                return false
        }

        // The update and every recalculation commit together. If the update changes no rows or
        // recalcRedemptionsFrom fails, endTransaction rolls everything back.
        db.beginTransaction()
        try {
            val updated = TransactionDao.updateTransaction(db, trId, date, nav, unitBalance, totalAmount, dividend, sellTax)
            ret = updated != 0 && recalcRedemptionsFrom(db, poId, sid, date)
            if (ret) {
                updateDividendRatios(db, poId, sid)
                recalcAllRedemptions(db, poId, sid)
                db.setTransactionSuccessful()
            }
        } finally {
            db.endTransaction()
        }

        // The store refresh and backup run only after a commit, outside the DB transaction.
        if (ret) {
            dba.store.refresh()
            dba.autoBackup(force = true)
        }

        return ret
    }

    /**
     * The SIP row and its catch-up installments are inserted in one DB transaction. Returning
     * false inside the try still ends the transaction without marking it successful, so no partial
     * SIP remains.
     */
    private fun createSip(
        db: SQLiteDatabase,
        poId: Long,
        sid: Long,
        startDate: LocalDate,
        installments: Int,
        frequency: String,
        customFrequency: String,
        siAmount: Long
    ): Boolean {
        db.beginTransaction()
        try {
            val uuid = UUID.randomUUID().toString()
            val ret = SipDao.insertSip(db, uuid, poId, sid, startDate, siAmount,
                installments, frequency, customFrequency)
            // ret is the new sip row id, so only this SIP is scheduled.
            if (ret == -1L || !processSips(db, ret)) {
                return false
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        dba.autoBackup(force = true)
        return true
    }

    /**
     * This follows the same all-or-nothing rule as createSip, for an SWP row and its redemptions.
     */
    private fun createSwp(
        db: SQLiteDatabase,
        poId: Long,
        sid: Long,
        startDate: LocalDate,
        installments: Int,
        frequency: String,
        customFrequency: String,
        swAmount: Long
    ): Boolean {
        db.beginTransaction()
        try {
            val uuid = UUID.randomUUID().toString()
            val ret = SwapDao.insertSwap(db, uuid, poId, sid, startDate, swAmount,
                installments, frequency, customFrequency)
            if (ret == -1L || !processSwps(db, ret)) {
                return false
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        dba.autoBackup(force = true)
        return true
    }

    /**
     * Every holding dated strictly before date is rewritten by numerator/denominator in one DB
     * transaction. Any failing row or exception rolls back all of them.
     */
    private fun calculateSaleResult(
        db: SQLiteDatabase,
        poId: Long,
        sid: Long,
        date: LocalDate,
        numerator: Int,
        denominator: Int
    ): Result {
        // ISO dates compare correctly as strings, so the < comparison is a date comparison.
        val query = "SELECT tr_id, tr_units, tr_nav, tr_amount FROM transactions WHERE tr_po_id = $poId" +
                " AND tr_sc_id = $sid" +
                " AND   tr_date < '${date.formatIsoDate()}'" +
                " ORDER BY tr_date ASC"
        db.beginTransaction()
        try {
            db.rawQuery2(query).use {
                while (it.moveToNext()) {
                    val trId = it.getLong(0)
                    val unitBalance = it.getBigDecimal(1, 4)
                    // Rows with zero units are skipped. Dividing by their zero unitsSold would
                    // throw.
                    if (unitBalance.compareTo(BigDecimal.ZERO) == 0)
                        continue

                    val nav = it.getBigDecimal(2, 4)
                    val totalAmount = it.getDouble(3)

                    val roundingModeHalfUp = RoundingMode.HALF_UP
                    // The ratio is rounded to 2 decimals before multiplying. For 1/3 it is 0.33,
                    // so 100.0000 units give 33.000. A ratio that rounds to 0.00, such as 1/300,
                    // makes unitsSold zero. A zero denominator throws at once.
                    val unitsSold = unitBalance.multiply(
                        BigDecimal.valueOf(numerator.toLong())
                            .divide(BigDecimal.valueOf(denominator.toLong()), 2, roundingModeHalfUp)
                    ).setScale(3, roundingModeHalfUp)
                    // Continuing the example, 100 / 33.000 = 3.0303. With nav 10.0000 the amount
                    // is 30.30. A zero unitsSold throws ArithmeticException here, which the catch
                    // logs and turns into an error.
                    val amount = nav.multiply(unitBalance.divide(unitsSold, 4, roundingModeHalfUp))
                        .setScale(2, roundingModeHalfUp).toDouble()
                    val unitRedemptionPrice = totalAmount / unitsSold.toDouble()

                    val rows = TransactionDao.updateValuation(db, trId, unitsSold.toDouble(), amount, unitRedemptionPrice)

                    // Each transaction id must update exactly one row. Anything else aborts and
                    // rolls back.
                    if (rows != 1)
                        return Result.error()
                }

                if (!recalcRedemptions(db, poId, sid))
                    return Result.error()
                db.setTransactionSuccessful()
                return Result.success()
            }
        } catch (e: Exception) {
            // The exception is logged and skips setTransactionSuccessful, so the method returns an
            // error after rollback.
            CrashLogger.logError("MutualFund", e)
        } finally {
            db.endTransaction()
        }

        return Result.error()
    }

    /**
     * This has the same lookup, all-or-nothing update and post-commit refresh as
     * updateTransaction.
     */
    private fun recalculateTransaction(
        trId: Long,
        date: LocalDate,
        nav: Double,
        unitBalance: Double,
        dividend: Double,
        totalAmount: Double,
        sellTax: Int
    ): Boolean {
        var ret = false
        val db = dba.database
        var poId = 0L
        var sid = 0L
        db.queryDistinct(
            "transactions", arrayOf("tr_po_id", "tr_sc_id"), "tr_id=?",
            arrayOf("$trId")).use {
            if (it.moveToFirst()) {
                poId = it.getLong(0)
                sid = it.getLong(1)
            } else
                return false
        }

        db.beginTransaction()
        try {
            val updated = TransactionDao.updateTransaction(db, trId, date, nav, unitBalance, totalAmount, dividend, sellTax)
            ret = updated != 0 && recalcRedemptionsFrom(db, poId, sid, date)
            if (ret) {
                updateDividendRatios(db, poId, sid)
                recalcAllRedemptions(db, poId, sid)
                db.setTransactionSuccessful()
            }
        } finally {
            db.endTransaction()
        }

        if (ret) {
            dba.store.refresh()
            dba.autoBackup(force = true)
        }

        return ret
    }

    companion object {
        const val LIMIT = 8
    }
}
