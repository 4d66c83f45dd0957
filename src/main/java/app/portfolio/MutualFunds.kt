/*
 * Keeps the mutual fund part of the portfolio database consistent and answers queries over it.
 * Mutators write transaction, SIP or SWP rows through the DAOs. Then, inside the same SQLite
 * transaction, they usually run three companion steps in order: recalcRedemptions (FIFO matching
 * of redemptions to purchase lots, stored in sale_per_purchase), updateDividendRatios, and
 * recalcAllRedemptions, which reads both to store each redemption's net gain and return ratio.
 * processSip and processSwp expand plan schedules into dated rows, skipping installments already
 * stored. Most mutators refresh IRR and dispatch a change only after their commit. Read methods
 * build SQL over the same tables and return cursors, totals or cash-flow lists for the Xirr
 * helpers.
 */
package app.portfolio

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import app.format.delete
import app.format.formatIsoDate
import app.format.getBigDecimal
import app.format.getDate
import app.format.getInt
import app.format.getLastWorkingDay
import app.format.getLong
import app.format.getNullableBigDecimal
import app.format.getNullableDate
import app.format.getString
import app.format.isOnOrBefore
import app.format.parseLocalDateStrict
import app.format.queryDistinct
import app.format.rawQuery2
import app.format.roundHalfUp
import app.format.today
import app.license.CrashLogger
import app.license.Xirr
import app.perf.PerfTraceFactory
import app.portfolio.TransactionDao.TransactionType
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.TreeSet
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTimeConstants
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.Period

// Turns SIP and SWP schedules into transactions, creates and updates them, and rescales holdings.
class MutualFunds(val dbHelper: PortfolioDatabase) {

    /**
     * Expands the plans that still need installments: one SIP when siId is given, all of them when
     * it is -1. Stops at the first plan that fails. Returns true when every selected plan succeeds
     * or none is selected. Callers hold the surrounding database transaction and commit only on
     * true.
     */
    private fun processSips(db: SQLiteDatabase, siId: Long): Boolean {
        // Column 8 is the count of rows already generated for the plan. The WHERE keeps open-ended
        // plans (si_installments 0) and fixed plans not yet complete, so a 12-installment plan
        // with 12 rows is not selected at all.
        val query = "SELECT si_id, si_po_id, si_sc_id, si_start_date, si_installments, si_frequency, si_custom_frequency, si_amount, " +
                "(SELECT COUNT(*) FROM transactions WHERE tr_sip_id = si_id)" +
                "FROM sips " +
                "WHERE (si_installments = 0 OR si_installments > (SELECT COUNT(*) FROM transactions WHERE tr_sip_id = si_id)) " +
                (if (siId == -1L) "" else "AND si_id = $siId")
        // hasSuccess only holds the result of the latest plan. A false result returns at once, so
        // reaching the end of the loop means every plan succeeded.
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
                // Passed as existingInstallments so processSip starts after the installments
                // already stored instead of inserting them again.
                val existingInstallments = it.getInt(8)
                hasSuccess = processSip(
                    db, sipId, poId, sid,
                    startDate, installments, existingInstallments, frequency, customFrequency, amount)
                if (!hasSuccess)
                    return false
            }
            // Returning from inside use still closes the cursor.
            return true
        }
    }

    /**
     * Computes the installment dates of one SIP from its start date up to the last working day,
     * drops those already generated, and inserts an Investment row for each remaining date.
     * Returns true when there is nothing to add. Returns false for an unknown frequency, a -1 plan
     * id or a failed insert. It opens no transaction of its own, so a false result is undone only
     * if the caller leaves its transaction unmarked.
     */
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
        // A fixed plan whose count is reached is finished. installments 0 marks an open-ended
        // plan, which this test never treats as finished.
        if (installments != 0 && installments == existingInstallments)
            return true
        // -1 is the failure id returned by inserts, so no rows may be linked to it.
        if (sipId == -1L)
            return false

        // Installments are only generated up to this date. Later ones appear when the plan is
        // processed again on a later day.
        val tillDate = getLastWorkingDay()
        if (startDate.isAfter(tillDate))
            return true

        val dayList = ArrayList<LocalDate>()
        // customFrequency lists days of the month separated by single spaces. The TreeSet sorts
        // them and removes repeats, so 15 1 15 becomes 1 then 15. A part that is not an integer
        // makes parseInt throw NumberFormatException, which is not caught here.
        if (frequency.equals("custom", ignoreCase = true)) {
            val sortedSet = TreeSet<Int>()
            val splitDays = customFrequency.split(" ".toRegex()).toTypedArray<String>()
            for (splitDay in splitDays)
                sortedSet.add(Integer.parseInt(splitDay))

            // Walks month by month from the start month. eom is the length of the month being
            // walked and is re-read after every plusMonths.
            var currDate = startDate
            var eom = currDate.dayOfMonth().getMaximumValue()
            var cutOff = false
            while (true) {
                for (day in sortedSet) {
                    // Days past the end of the month are skipped rather than moved, so day 31
                    // produces nothing in April and day 30 nothing in February.
                    if (day < 1 || day > eom)
                        continue

                    val processDate = currDate.withDayOfMonth(day)
                    // Only the first month can hold configured days before the start. With a start
                    // on the 10th and days 1 and 15, the first date is the 15th.
                    if (processDate.isBefore(startDate))
                        continue

                    // Dates ascend within a month and months ascend, so the first date past
                    // tillDate or beyond the installment count ends the whole walk. Example: start
                    // 10 January, days 1 and 15, tillDate 20 February gives 15 January, 1 February
                    // and 15 February; 1 March cuts off.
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

            // The custom walk always restarts at the start date, so the dates already generated
            // are removed from the front. With 5 dates and 3 existing installments, only the last
            // 2 are inserted. existingInstallments must not exceed the dates found; otherwise
            // subList throws IndexOutOfBoundsException.
            if (existingInstallments > 0)
                dayList.subList(0, existingInstallments).clear()
        } else {
            // Frequency names are matched exactly here, while custom is matched ignoring case. Any
            // other name returns false, and the caller's transaction is not committed.
            val duration = when (frequency) {
                "Daily" -> Period.days(1)
                "Weekly" -> Period.weeks(1)
                "Fortnightly" -> Period.weeks(2)
                "Monthly" -> Period.months(1)
                "Quarterly" -> Period.months(3)
                else -> return false
            }
            // Daily installments skip weekends: a step landing on Saturday moves two more days,
            // and one landing on Sunday moves one more, both reaching Monday. The start date
            // itself is used as given. This loop replays the installments already stored to find
            // the date of the next one.
            if (frequency == "Daily") {
                var nextDate = startDate
                var counter = 1
                // Example: start on a Thursday with 2 existing installments. Step 1 gives Friday;
                // step 2 gives Saturday and moves to Monday, which is the date of installment 3.
                while (counter <= existingInstallments) {
                    var newDate = nextDate.plus(duration)
                    if (newDate.dayOfWeek == DateTimeConstants.SATURDAY)
                        newDate = newDate.plus(duration.multipliedBy(2))
                    else if (newDate.dayOfWeek == DateTimeConstants.SUNDAY)
                        newDate = newDate.plus(duration)
                    nextDate = newDate
                    counter++
                }
                // The next installment is not yet due, so nothing is inserted and the plan still
                // counts as processed.
                if (nextDate.isAfter(tillDate))
                    return true

                // counter is the number of the installment just added, and the loop adds more
                // while counter stays below installments. With installments 5 and existing 2,
                // installments 3, 4 and 5 are added and the loop ends with counter 5. With
                // installments 0 it runs until a date passes tillDate.
                dayList.add(nextDate)
                val stopAt = installments
                counter = existingInstallments + 1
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
                // Weekly, fortnightly, monthly and quarterly dates are computed as start plus
                // counter periods, not by adding one period to the previous date, so month-end
                // starts do not drift. From 31 January monthly, Joda-Time gives the end of
                // February for counter 1 and 31 March for counter 2. Weekends are not skipped for
                // these frequencies.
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

        // A failed insert returns false but leaves any rows already inserted in this loop. They
        // are removed only when the caller's transaction rolls back.
        for (date in dayList) {
            // Add investment transactions
            if (TransactionDao.insertTransaction(db, type = TransactionType.Investment, date = date, schemeId = sid,
                    policyId = poId, amount = amount, sipId = sipId) == -1L)
                return false
        }

        return true
    }

    /**
     * Mirror of processSips over the swps table. Selects SWPs still needing installments (all of
     * them when swId is -1) and stops at the first one processSwp rejects.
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
                // The count of stored redemption rows for the plan is passed so processSwp only
                // adds installments not yet stored.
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
     * Builds the installment dates of one SWP exactly as processSip does for a SIP and inserts a
     * Redemption row for each new date. processSwp itself does not call recalcRedemptions. The new
     * redemptions get sale_per_purchase rows only when a caller rematches afterwards, as
     * updateSwpInstallments and updateSwpSchedule do.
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
        // A completed fixed-count SWP adds nothing; installments 0 keeps the plan open-ended.
        if (installments != 0 && installments == existingInstallments)
            return true
        if (swpId == -1L)
            return false

        // As for SIPs, nothing later than the last working day is generated.
        val tillDate = getLastWorkingDay()
        if (startDate.isAfter(tillDate))
            return true

        val dayList = ArrayList<LocalDate>()
        // Same custom walk as processSip: sorted distinct days of the month, skipped when the
        // month is too short, cut off at tillDate or at the installment count.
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

            // Dates already stored are dropped from the front of the regenerated list, so the
            // stored count must not exceed the dates found.
            if (existingInstallments > 0)
                dayList.subList(0, existingInstallments).clear()
        } else {
            // The branch order differs from processSip, but the same names map to the same
            // periods.
            val duration: Period = when (frequency) {
                "Weekly" -> Period.weeks(1)
                "Monthly" -> Period.months(1)
                "Daily" -> Period.days(1)
                "Fortnightly" -> Period.weeks(2)
                "Quarterly" -> Period.months(3)
                else -> return false
            }
            // Daily redemptions also move Saturday and Sunday dates to the following Monday. The
            // stored installments are replayed first to reach the next one.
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
                // Nothing is due yet, so this returns true with no insert.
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
                // Non-daily dates are start plus counter periods, which keeps month-end starts
                // aligned as in processSip.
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

        // Only the plan's amount and the swpId link are passed to insertTransaction. No units or
        // NAV are given here.
        for (date in dayList) {
            // Add redemption transactions
            if (TransactionDao.insertTransaction(db, type = TransactionType.Redemption, date = date, schemeId = sid,
                    policyId = poId, amount = amount, swpId = swpId) == -1L)
                return false
        }

        return true
    }

    /**
     * Inserts a redemption and rematches every redemption of the same portfolio and scheme dated
     * on or after it, then refreshes dividend ratios and net gains. It opens no transaction;
     * addRedemption and addSwitch wrap it in theirs. Returns false when the insert fails or when
     * the purchase lots cannot cover the redeemed units.
     */
    private fun applyRedemption(
        db: SQLiteDatabase,
        poId: Long,
        sid: Long,
        date: LocalDate,
        nav: Double,
        units: Double,
        charges: Double,
        amount: Double
    ): Boolean {
        var ret = TransactionDao.insertTransaction(
            db, type = TransactionType.Redemption, date = date, schemeId = sid, policyId = poId,
            amount = amount, charges = charges, nav = nav, units = units) != -1L
        if (ret) {
            // Earlier redemptions keep their matches. Later ones are redone because the new sale
            // may now take lots they held. Example: a sale dated 1 March inserted before an
            // existing 1 April sale causes both to be rematched, oldest first.
            ret = recalcRedemptionsFrom(db, poId, sid, date)
        }
        if (ret) {
            // Dividend ratios come first because recalcAllRedemptions, through updateNetGain,
            // multiplies each dividend's tr_dividend_per_unit by the matched units.
            updateDividendRatios(db, poId, sid)
            recalcAllRedemptions(db, poId, sid)
        }
        return ret
    }

    /**
     * Edits one transaction and repairs everything that depends on it inside its own database
     * transaction. Rematching starts at the earlier of the old and new dates, then dividend ratios
     * and net gains are recomputed. IRR and a change notification are refreshed only after the
     * commit. Returns false when the row is missing, no row was updated, or rematching failed.
     */
    private fun updateTransaction(
        trId: Long,
        date: LocalDate,
        amount: Double,
        charges: Double,
        nav: Double,
        units: Double,
        status: Int
    ): Boolean {
        var ret = false
        val db = dbHelper.database
        var poId = 0L
        var sid = 0L
        // from becomes the earlier of the two dates. Moving a row from 10 March to 5 January, or
        // from 5 January to 10 March, both rematch from 5 January.
        var from = date
        db.queryDistinct(
            "transactions", arrayOf("tr_po_id", "tr_sc_id", "tr_date"), "tr_id=?",
            arrayOf("$trId")).use {
            if (it.moveToFirst()) {
                poId = it.getLong(0)
                sid = it.getLong(1)
                // Sales between the old and the new date must be re-matched too.
                if (it.getDate(2).isBefore(from)) from = it.getDate(2)
            } else
                return false
        }

        // All writes below commit together. setTransactionSuccessful is reached only on success,
        // so any failure rolls the update back.
        db.beginTransaction()
        try {
            val updated = TransactionDao.updateTransaction(db, trId, date, amount, charges, units, nav, status)
            // An update count of 0 means the row vanished after the read; && then skips
            // rematching.
            ret = updated != 0 && recalcRedemptionsFrom(db, poId, sid, from)
            if (ret) {
                updateDividendRatios(db, poId, sid)
                recalcAllRedemptions(db, poId, sid)
                db.setTransactionSuccessful()
            }
        } finally {
            db.endTransaction()
        }

        // These run after endTransaction, so the IRR refresh and listeners see committed data.
        if (ret) {
            dbHelper.portfolios.updateIrr()
            dbHelper.dispatchChange(notifyBackup = true)
        }

        return ret
    }

    /**
     * Creates a SIP with a fresh UUID and immediately generates its due installments through
     * processSips. It opens its own transaction. When called from updateSipSchedule, that
     * transaction is nested, and under Android's nested-transaction rules a failure here makes the
     * outer transaction roll back as well. It does not rematch redemptions itself.
     */
    internal fun createSip(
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
            val ret = SipDao.insertSip(db, uuid, poId, sid, startDate, siAmount.toDouble(),
                installments, frequency, customFrequency)
            // ret is the new row id; passing it to processSips restricts generation to this plan.
            // Returning here skips setTransactionSuccessful, so the finally block rolls back the
            // plan row and any installment rows already inserted.
            if (ret == -1L || !processSips(db, ret)) {
                return false
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // Runs after the local endTransaction. When nested, the outer transaction is still open at
        // this point.
        dbHelper.dispatchChange(notifyBackup = true)
        return true
    }

    /**
     * Same as createSip for a SWP: inserts the plan with a new UUID and generates its due
     * redemptions in one transaction, rolling both back on failure.
     */
    internal fun createSwp(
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
            val ret = SwapDao.insertSwap(db, uuid, poId, sid, startDate, swAmount.toDouble(),
                installments, frequency, customFrequency)
            // processSwps with the new id only generates this plan's rows. None of them is matched
            // to purchase lots here.
            if (ret == -1L || !processSwps(db, ret)) {
                return false
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        dbHelper.dispatchChange(notifyBackup = true)
        return true
    }

    /**
     * Rescales every earlier transaction of one portfolio and scheme by numerator/denominator,
     * then rematches all of its redemptions. It runs in its own transaction, nested when called
     * from adjustForSplit. Returns Result.failure when a row update does not hit exactly one row,
     * rematching fails, or any exception is thrown.
     */
    private fun calculateSaleResult(
        db: SQLiteDatabase,
        poId: Long,
        sid: Long,
        date: LocalDate,
        numerator: Int,
        denominator: Int
    ): Result {
        // Takes all transaction types dated strictly before the given date, oldest first.
        // Transactions on the date itself are left unchanged.
        val query = "SELECT tr_id, tr_units, tr_nav, tr_amount FROM transactions WHERE tr_po_id = $poId" +
                " AND tr_sc_id = $sid" +
                " AND   tr_date < '${date.formatIsoDate()}'" +
                " ORDER BY tr_date ASC"
        // Any return or throw before setTransactionSuccessful leaves this transaction unmarked, so
        // the rows already rescaled are not committed.
        db.beginTransaction()
        try {
            db.rawQuery2(query).use {
                while (it.moveToNext()) {
                    val trId = it.getLong(0)
                    val unitBalance = it.getBigDecimal(1, 4)
                    // Rows with zero units are left untouched.
                    if (unitBalance.compareTo(BigDecimal.ZERO) == 0)
                        continue

                    val nav = it.getBigDecimal(2, 4)
                    val totalAmount = it.getDouble(3)

                    val roundingModeHalfUp = RoundingMode.HALF_UP
                    // The units are multiplied by numerator/denominator and rounded to 3 decimals.
                    // For 1/3, 100.0000 units give 33.333. A zero denominator throws at once.
                    val unitsSold = unitBalance.multiply(BigDecimal.valueOf(numerator.toLong()))
                        .divide(BigDecimal.valueOf(denominator.toLong()), 3, roundingModeHalfUp)
                    // Continuing the example, 100 / 33.333 = 3.0000. With nav 10.0000 the amount
                    // is 30.00. A zero unitsSold throws ArithmeticException here, which the catch
                    // logs and turns into an error.
                    val amount = nav.multiply(unitBalance.divide(unitsSold, 4, roundingModeHalfUp))
                        .setScale(2, roundingModeHalfUp).toDouble()
                    // Price per new unit from the stored amount. An amount of 1000.0 over 33.333
                    // units gives about 30.0003.
                    val unitRedemptionPrice = totalAmount / unitsSold.toDouble()

                    // Writes the new units, the computed amount and the per-unit price to the same
                    // row.
                    val rows = TransactionDao.updateValuation(db, trId, unitsSold.toDouble(), amount, unitRedemptionPrice)

                    // Anything other than one updated row fails the whole rescale.
                    if (rows != 1)
                        return Result.failure()
                }

                // No fromDate is given, so every redemption of the portfolio and scheme is
                // rematched against the rescaled units, not only those after the date.
                if (!recalcRedemptions(db, poId, sid))
                    return Result.failure()
                db.setTransactionSuccessful()
                return Result.success()
            }
        } catch (e: Exception) {
            // Exceptions such as a zero denominator are logged rather than rethrown, and the
            // method falls through to failure.
            CrashLogger.logError("MutualFund", e)
        } finally {
            db.endTransaction()
        }

        return Result.failure()
    }

    /**
     * Same steps as updateTransaction: read the row's portfolio, scheme and old date; update it;
     * rematch from the earlier date; refresh dividend ratios and net gains; then refresh IRR after
     * the commit. updateRedemption uses this method.
     */
    private fun recalculateTransaction(
        trId: Long,
        date: LocalDate,
        amount: Double,
        charges: Double,
        nav: Double,
        units: Double,
        status: Int
    ): Boolean {
        var ret = false
        val db = dbHelper.database
        var poId = 0L
        var sid = 0L
        // Starts at the new date and moves back to the old date when that is earlier, so
        // redemptions between the two are rematched.
        var from = date
        db.queryDistinct(
            "transactions", arrayOf("tr_po_id", "tr_sc_id", "tr_date"), "tr_id=?",
            arrayOf("$trId")).use {
            if (it.moveToFirst()) {
                poId = it.getLong(0)
                sid = it.getLong(1)
                // Sales between the old and the new date must be re-matched too.
                if (it.getDate(2).isBefore(from)) from = it.getDate(2)
            } else
                return false
        }

        // The update and all recalculation share one transaction, committed only when the update
        // hit a row and rematching succeeded.
        db.beginTransaction()
        try {
            val updated = TransactionDao.updateTransaction(db, trId, date, amount, charges, units, nav, status)
            ret = updated != 0 && recalcRedemptionsFrom(db, poId, sid, from)
            if (ret) {
                updateDividendRatios(db, poId, sid)
                recalcAllRedemptions(db, poId, sid)
                db.setTransactionSuccessful()
            }
        } finally {
            db.endTransaction()
        }

        // Nothing is refreshed or dispatched after a failed edit.
        if (ret) {
            dbHelper.portfolios.updateIrr()
            dbHelper.dispatchChange(notifyBackup = true)
        }

        return ret
    }

    /**
     * Changes only the installment count of a SIP and brings its generated rows in line. When the
     * new count is below the rows generated, the newest rows are deleted; when it is above or
     * open-ended, missing rows are generated up to the last working day. Everything, including
     * rematching from the plan's start date, runs in one transaction, and IRR and the dispatch
     * follow the commit.
     */
    private fun updateSipInstallments(database: SQLiteDatabase, sipId: Long, installments: Int): Boolean {
        database.rawQuery2(
            "SELECT si_id, si_po_id, si_sc_id, si_start_date, si_installments, si_frequency, si_custom_frequency, si_amount, "
                + "(SELECT COUNT(*) FROM transactions WHERE tr_sip_id = si_id) AS si_v_transactions_generated FROM sips WHERE si_id = $sipId"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return false
            }
            val portfolioId = cursor.getLong("si_po_id")
            val schemeId = cursor.getLong("si_sc_id")
            val startDate = cursor.getDate("si_start_date")
            val currentInstallments = cursor.getInt("si_installments")
            val frequency = cursor.getString("si_frequency")
            val customFrequency = cursor.getString("si_custom_frequency")
            // si_amount is read as a long and widened to double for processSip.
            val amount = cursor.getLong("si_amount").toDouble()
            val transactionsGenerated = cursor.getInt("si_v_transactions_generated")
            // No write and no notification when the count is unchanged.
            if (currentInstallments == installments) {
                return true
            }
            database.beginTransaction()
            var success = true
            try {
                // updateInstallments returning 0 or less means no plan row was changed, which
                // fails the whole edit.
                if (SipDao.updateInstallments(database, sipId, installments) <= 0) {
                    success = false
                } else if (currentInstallments == 0) {
                    if (installments < transactionsGenerated) {
                        success = deleteLatestSipTransactions(database, sipId, transactionsGenerated - installments)
                    } else if (installments > transactionsGenerated) {
                        success = processSip(database, sipId, portfolioId, schemeId, startDate, installments, transactionsGenerated, frequency, customFrequency, amount)
                    }
                } else if (installments == 0) {
                    success = processSip(database, sipId, portfolioId, schemeId, startDate, installments, transactionsGenerated, frequency, customFrequency, amount)
                } else if (installments < transactionsGenerated) {
                    success = deleteLatestSipTransactions(database, sipId, transactionsGenerated - installments)
                } else if (installments > transactionsGenerated) {
                    success = processSip(database, sipId, portfolioId, schemeId, startDate, installments, transactionsGenerated, frequency, customFrequency, amount)
                }
                if (success) {
                    // Rows may have been added or removed anywhere after the start date, so
                    // redemptions are rematched from there.
                    success = recalcRedemptionsFrom(database, portfolioId, schemeId, startDate)
                }
                if (success) {
                    updateDividendRatios(database, portfolioId, schemeId)
                    recalcAllRedemptions(database, portfolioId, schemeId)
                }
                // Returning inside try skips setTransactionSuccessful, so the finally block rolls
                // back the count change and the row edits.
                if (!success) {
                    return false
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            // Refresh and notify only after the commit.
            dbHelper.portfolios.updateIrr()
            dbHelper.dispatchChange(notifyBackup = true)
            return true
        }
    }

    /**
     * Applies an edited SIP schedule. When start date, frequency and custom days are unchanged,
     * the plan row is updated in place, its rows are repriced if the amount changed, and the
     * installment count is adjusted as in updateSipInstallments. Otherwise a new plan is created
     * with the new schedule, and the old one is deleted with all its rows. Both paths run in one
     * transaction, recompute dividend ratios and net gains, and refresh IRR after the commit.
     */
    internal fun updateSipSchedule(
        database: SQLiteDatabase,
        sipId: Long,
        newStart: LocalDate,
        newInstallments: Int,
        newFrequency: String,
        newCustom: String,
        newAmount: Long
    ): Boolean {
        database.rawQuery2(
            "SELECT si_id, si_po_id, si_sc_id, si_start_date, si_installments, si_frequency, si_custom_frequency, si_amount, "
                + "(SELECT COUNT(*) FROM transactions WHERE tr_sip_id = si_id) AS si_v_transactions_generated FROM sips WHERE si_id = $sipId"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return false
            }
            val portfolioId = cursor.getLong("si_po_id")
            val schemeId = cursor.getLong("si_sc_id")
            val oldStart = cursor.getDate("si_start_date")
            val oldInstallments = cursor.getInt("si_installments")
            val oldFrequency = cursor.getString("si_frequency")
            val oldCustom = cursor.getString("si_custom_frequency")
            val oldAmount = cursor.getLong("si_amount")
            val transactionsGenerated = cursor.getInt("si_v_transactions_generated")
            // Nothing differs, so nothing is written and no change is dispatched.
            if (oldStart.isEqual(newStart) && oldFrequency == newFrequency && oldCustom == newCustom && oldInstallments == newInstallments && oldAmount == newAmount) {
                return true
            }
            database.beginTransaction()
            try {
                // Same schedule: update the plan in place; otherwise the plan is recreated.
                if (oldStart.isEqual(newStart) && oldFrequency == newFrequency && oldCustom == newCustom) {
                    val amountDouble = newAmount.toDouble()
                    // The plan row gets the new amount and count before its generated rows are
                    // touched.
                    var success = SipDao.updateSip(database, sipId, newStart, amountDouble, newInstallments, newFrequency, newCustom) > 0
                    if (success && oldAmount != newAmount) {
                        val updated = TransactionDao.updateSipTransactions(database, sipId, amountDouble)
                        // Every generated row must be repriced. A count different from the rows
                        // generated fails and rolls back the whole edit.
                        if (updated != transactionsGenerated) {
                            success = false
                        }
                    }
                    // Same branch table as updateSipInstallments, using the new values. Counts
                    // equal to the rows generated change no rows.
                    if (success && oldInstallments != newInstallments) {
                        if (oldInstallments == 0) {
                            if (newInstallments < transactionsGenerated) {
                                success = deleteLatestSipTransactions(database, sipId, transactionsGenerated - newInstallments)
                            } else if (newInstallments > transactionsGenerated) {
                                success = processSip(database, sipId, portfolioId, schemeId, newStart, newInstallments, transactionsGenerated, newFrequency, newCustom, amountDouble)
                            }
                        } else if (newInstallments == 0) {
                            success = processSip(database, sipId, portfolioId, schemeId, newStart, newInstallments, transactionsGenerated, newFrequency, newCustom, amountDouble)
                        } else if (newInstallments < transactionsGenerated) {
                            success = deleteLatestSipTransactions(database, sipId, transactionsGenerated - newInstallments)
                        } else if (newInstallments > transactionsGenerated) {
                            success = processSip(database, sipId, portfolioId, schemeId, newStart, newInstallments, transactionsGenerated, newFrequency, newCustom, amountDouble)
                        }
                    }
                    if (success) {
                        // newStart equals the old start in this branch, so this rematches every
                        // redemption the plan's rows could affect.
                        success = recalcRedemptionsFrom(database, portfolioId, schemeId, newStart)
                    }
                    if (success) {
                        updateDividendRatios(database, portfolioId, schemeId)
                        recalcAllRedemptions(database, portfolioId, schemeId)
                    }
                    if (!success) {
                        return false
                    }
                    database.setTransactionSuccessful()
                } else if (!createSip(database, portfolioId, schemeId, newStart, newInstallments, newFrequency, newCustom, newAmount) || !deleteSip(database, sipId)) {
                    return false
                } else {
                    // Recomputed after both nested steps, so the ratios and gains reflect the rows
                    // now present.
                    updateDividendRatios(database, portfolioId, schemeId)
                    recalcAllRedemptions(database, portfolioId, schemeId)
                    database.setTransactionSuccessful()
                }
            } finally {
                database.endTransaction()
            }
            // Reached only after a committed edit.
            dbHelper.portfolios.updateIrr()
            dbHelper.dispatchChange(notifyBackup = true)
            return true
        }
    }

    /**
     * Same as updateSipInstallments for a SWP: deletes the newest surplus redemptions or generates
     * missing ones, then rematches from the start date and recomputes ratios and gains, all in one
     * transaction. stopSwp calls it with the number of redemptions dated up to today.
     */
    private fun updateSwpInstallments(database: SQLiteDatabase, swpId: Long, installments: Int): Boolean {
        database.rawQuery2(
            "SELECT sw_id, sw_po_id, sw_sc_id, sw_start_date, sw_installments, sw_frequency, sw_custom_frequency, sw_amount, "
                + "(SELECT COUNT(*) FROM transactions WHERE tr_swp_id = sw_id) AS sw_v_transactions_generated FROM swps WHERE sw_id = $swpId"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return false
            }
            val portfolioId = cursor.getLong("sw_po_id")
            val schemeId = cursor.getLong("sw_sc_id")
            val startDate = cursor.getDate("sw_start_date")
            val currentInstallments = cursor.getInt("sw_installments")
            val frequency = cursor.getString("sw_frequency")
            val customFrequency = cursor.getString("sw_custom_frequency")
            val amount = cursor.getLong("sw_amount").toDouble()
            val transactionsGenerated = cursor.getInt("sw_v_transactions_generated")
            // Unchanged count: returns true without writing.
            if (currentInstallments == installments) {
                return true
            }
            database.beginTransaction()
            var success = true
            try {
                // 0 or fewer rows updated means the plan row was not found.
                if (SwapDao.updateInstallments(database, swpId, installments) <= 0) {
                    success = false
                } else if (currentInstallments == 0) {
                    if (installments < transactionsGenerated) {
                        success = deleteLatestSwpTransactions(database, swpId, transactionsGenerated - installments)
                    } else if (installments > transactionsGenerated) {
                        success = processSwp(database, swpId, portfolioId, schemeId, startDate, installments, transactionsGenerated, frequency, customFrequency, amount)
                    }
                } else if (installments == 0) {
                    success = processSwp(database, swpId, portfolioId, schemeId, startDate, installments, transactionsGenerated, frequency, customFrequency, amount)
                } else if (installments < transactionsGenerated) {
                    success = deleteLatestSwpTransactions(database, swpId, transactionsGenerated - installments)
                } else if (installments > transactionsGenerated) {
                    success = processSwp(database, swpId, portfolioId, schemeId, startDate, installments, transactionsGenerated, frequency, customFrequency, amount)
                }
                if (success) {
                    // Redemptions added or removed from the start date on change which lots later
                    // sales take, so all redemptions from that date are rematched.
                    success = recalcRedemptionsFrom(database, portfolioId, schemeId, startDate)
                }
                if (success) {
                    updateDividendRatios(database, portfolioId, schemeId)
                    recalcAllRedemptions(database, portfolioId, schemeId)
                }
                if (!success) {
                    return false
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            dbHelper.portfolios.updateIrr()
            dbHelper.dispatchChange(notifyBackup = true)
            return true
        }
    }

    /**
     * Applies an edited SWP schedule. With the same start, frequency and custom days, the plan is
     * updated in place; otherwise a new plan replaces it through createSwp followed by deleteSwp.
     * The whole edit commits or rolls back as one transaction and is followed by the IRR refresh.
     */
    internal fun updateSwpSchedule(
        database: SQLiteDatabase,
        swpId: Long,
        newStart: LocalDate,
        newInstallments: Int,
        newFrequency: String,
        newCustom: String,
        newAmount: Long
    ): Boolean {
        database.rawQuery2(
            "SELECT sw_id, sw_po_id, sw_sc_id, sw_start_date, sw_installments, sw_frequency, sw_custom_frequency, sw_amount, "
                + "(SELECT COUNT(*) FROM transactions WHERE tr_swp_id = sw_id) AS sw_v_transactions_generated FROM swps WHERE sw_id = $swpId"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return false
            }
            val portfolioId = cursor.getLong("sw_po_id")
            val schemeId = cursor.getLong("sw_sc_id")
            val oldStart = cursor.getDate("sw_start_date")
            val oldInstallments = cursor.getInt("sw_installments")
            val oldFrequency = cursor.getString("sw_frequency")
            val oldCustom = cursor.getString("sw_custom_frequency")
            val oldAmount = cursor.getLong("sw_amount")
            val transactionsGenerated = cursor.getInt("sw_v_transactions_generated")
            if (oldStart.isEqual(newStart) && oldFrequency == newFrequency && oldCustom == newCustom && oldInstallments == newInstallments && oldAmount == newAmount) {
                return true
            }
            database.beginTransaction()
            try {
                // Same schedule: update the plan in place; otherwise the plan is recreated.
                if (oldStart.isEqual(newStart) && oldFrequency == newFrequency && oldCustom == newCustom) {
                    var success = true
                    // Here the transactions are repriced before the plan row is written.
                    if (oldAmount != newAmount) {
                        // The repriced row count must equal the rows generated, or the edit fails.
                        success = TransactionDao.updateSwpTransactions(database, swpId, newAmount.toDouble()) == transactionsGenerated
                    }
                    val amountDouble = newAmount.toDouble()
                    // If repricing failed or updateSwap changed no row, the else branch returns
                    // false and the edit rolls back.
                    if (success && SwapDao.updateSwap(database, swpId, newStart, amountDouble, newInstallments, newFrequency, newCustom) > 0) {
                        // Installment count changes follow the same table as
                        // updateSwpInstallments.
                        if (oldInstallments != newInstallments) {
                            if (oldInstallments == 0) {
                                if (newInstallments < transactionsGenerated) {
                                    success = deleteLatestSwpTransactions(database, swpId, transactionsGenerated - newInstallments)
                                } else if (newInstallments > transactionsGenerated) {
                                    success = processSwp(database, swpId, portfolioId, schemeId, newStart, newInstallments, transactionsGenerated, newFrequency, newCustom, amountDouble)
                                }
                            } else if (newInstallments == 0) {
                                success = processSwp(database, swpId, portfolioId, schemeId, newStart, newInstallments, transactionsGenerated, newFrequency, newCustom, amountDouble)
                            } else if (newInstallments < transactionsGenerated) {
                                success = deleteLatestSwpTransactions(database, swpId, transactionsGenerated - newInstallments)
                            } else if (newInstallments > transactionsGenerated) {
                                success = processSwp(database, swpId, portfolioId, schemeId, newStart, newInstallments, transactionsGenerated, newFrequency, newCustom, amountDouble)
                            }
                        }
                        if (success) {
                            success = recalcRedemptionsFrom(database, portfolioId, schemeId, newStart)
                        }
                        if (success) {
                            updateDividendRatios(database, portfolioId, schemeId)
                            recalcAllRedemptions(database, portfolioId, schemeId)
                        }
                        if (!success) {
                            return false
                        }
                        database.setTransactionSuccessful()
                    } else {
                        return false
                    }
                } else if (!createSwp(database, portfolioId, schemeId, newStart, newInstallments, newFrequency, newCustom, newAmount) || !deleteSwp(database, swpId)) {
                    return false
                } else {
                    updateDividendRatios(database, portfolioId, schemeId)
                    recalcAllRedemptions(database, portfolioId, schemeId)
                    database.setTransactionSuccessful()
                }
            } finally {
                database.endTransaction()
            }
            dbHelper.portfolios.updateIrr()
            dbHelper.dispatchChange(notifyBackup = true)
            return true
        }
    }

    /**
     * Removes every SIP, SWP, transaction, sale_per_purchase row and irr row for one portfolio and
     * scheme. It opens no transaction; deleteAllTransactions and copyAllTransactions call it
     * inside theirs.
     */
    private fun deleteAllForScheme(database: SQLiteDatabase, portfolioId: Long, schemeId: Long) {
        database.delete("sips", "si_po_id=? AND si_sc_id=?", arrayOf(portfolioId.toString(), schemeId.toString()))
        database.delete("swps", "sw_po_id=? AND sw_sc_id=?", arrayOf(portfolioId.toString(), schemeId.toString()))
        // Matches are deleted by purchase id. allocateSale only pairs a redemption with lots of
        // the same portfolio and scheme, so this also clears the matches of this scheme's
        // redemptions.
        database.queryDistinct("transactions", arrayOf("tr_id"), "tr_po_id=? AND tr_sc_id=?", arrayOf(portfolioId.toString(), schemeId.toString())).use { cursor ->
            while (cursor.moveToNext()) {
                val purchaseId = cursor.getLong(0)
                // One delete per transaction id; ids of redemptions and payouts simply match
                // nothing.
                database.delete("sale_per_purchase", "sp_pu_id=?", arrayOf(purchaseId.toString()))
            }
        }
        // The transactions are removed only after their ids were used to find the matches.
        database.delete("transactions", "tr_po_id=? AND tr_sc_id=?", arrayOf(portfolioId.toString(), schemeId.toString()))
        database.delete("irr", "ir_po_id=? AND ir_sc_id=?", arrayOf(portfolioId.toString(), schemeId.toString()))
    }

    /**
     * Deletes one transaction and recomputes dividend ratios and net gains without rematching
     * redemptions. The public deleteTransaction routes dividend payouts here. The IRR refresh and
     * dispatch follow only a committed delete.
     */
    private fun deleteTransaction(database: SQLiteDatabase, transactionId: Long): Boolean {
        database.queryDistinct("transactions", arrayOf("tr_sc_id", "tr_po_id"), "tr_id=?", arrayOf(transactionId.toString())).use { cursor ->
            if (!cursor.moveToFirst()) {
                return false
            }
            val schemeId = cursor.getLong(0)
            val portfolioId = cursor.getLong(1)
            var ok = false
            database.beginTransaction()
            try {
                // 0 rows deleted means the id disappeared after the read. ok stays false and
                // nothing is refreshed.
                ok = database.delete("transactions", "tr_id=?", arrayOf(transactionId.toString())) != 0
                if (ok) {
                    updateDividendRatios(database, portfolioId, schemeId)
                    recalcAllRedemptions(database, portfolioId, schemeId)
                    database.setTransactionSuccessful()
                }
            } finally {
                database.endTransaction()
            }
            if (ok) {
                dbHelper.portfolios.updateIrr()
                dbHelper.dispatchChange(notifyBackup = true)
            }
            return ok
        }
    }

    /**
     * Returns the id of the scheme with this code, or -1 when there is none.
     */
    private fun findSchemeId(database: SQLiteDatabase, schemeCode: String): Long {
        // sqlEscapeString wraps the code in single quotes and doubles embedded quotes, so it can
        // be pasted into the SQL text.
        val schemeCodeQuoted = DatabaseUtils.sqlEscapeString(schemeCode)
        database.rawQuery2("SELECT sc_id FROM schemes WHERE sc_code = $schemeCodeQuoted").use { cursor ->
            return if (cursor.moveToFirst()) cursor.getLong(0) else -1L
        }
    }

    /**
     * Deletes one transaction and rematches from its date; the public deleteTransaction routes
     * dividend reinvestments here. allocateSale matches a lot only to redemptions dated on or
     * after it, and those are exactly the ones recalcRedemptions redoes. Redoing them also clears
     * their old matches that referenced the deleted row.
     */
    private fun deleteTransactionByDate(database: SQLiteDatabase, transactionId: Long): Boolean {
        database.queryDistinct("transactions", arrayOf("tr_sc_id", "tr_po_id", "tr_date"), "tr_id=?", arrayOf(transactionId.toString())).use { cursor ->
            if (!cursor.moveToFirst()) {
                return false
            }
            val schemeId = cursor.getLong(0)
            val portfolioId = cursor.getLong(1)
            val transactionDate = cursor.getDate(2)
            var ok = false
            database.beginTransaction()
            try {
                ok = database.delete("transactions", "tr_id=?", arrayOf(transactionId.toString())) != 0
                // Both the delete and the rematch must succeed. Otherwise ok is forced to false,
                // the transaction rolls back, and no refresh happens.
                if (ok && recalcRedemptionsFrom(database, portfolioId, schemeId, transactionDate)) {
                    updateDividendRatios(database, portfolioId, schemeId)
                    recalcAllRedemptions(database, portfolioId, schemeId)
                    database.setTransactionSuccessful()
                } else {
                    ok = false
                }
            } finally {
                database.endTransaction()
            }
            if (ok) {
                dbHelper.portfolios.updateIrr()
                dbHelper.dispatchChange(notifyBackup = true)
            }
            return ok
        }
    }

    /**
     * Deletes an investment. A standalone investment is deleted alone, and redemptions from its
     * date are rematched. An investment generated by a SIP cannot be removed alone; the whole SIP
     * with all its rows is deleted instead.
     */
    private fun deleteSipTransaction(database: SQLiteDatabase, transactionId: Long): Boolean {
        database.queryDistinct(
            "transactions",
            arrayOf(
                "tr_sip_id",
                "tr_sc_id",
                "tr_po_id",
                "tr_date"
            ),
            "tr_id=?",
            arrayOf(transactionId.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return false
            }
            // The null test is read first; sipId is only used when the column is not null.
            val sipIdIsNull = cursor.isNull(0)
            val sipId = cursor.getLong(0)
            val schemeId = cursor.getLong(1)
            val portfolioId = cursor.getLong(2)
            val date = cursor.getDate(3)
            // Standalone investment: same delete, rematch and refresh steps as
            // deleteTransactionByDate.
            if (sipIdIsNull) {
                var ok = false
                database.beginTransaction()
                try {
                    ok = database.delete("transactions", "tr_id=?", arrayOf(transactionId.toString())) != 0
                    if (ok && recalcRedemptionsFrom(database, portfolioId, schemeId, date)) {
                        updateDividendRatios(database, portfolioId, schemeId)
                        recalcAllRedemptions(database, portfolioId, schemeId)
                        database.setTransactionSuccessful()
                    } else {
                        ok = false
                    }
                } finally {
                    database.endTransaction()
                }
                if (ok) {
                    dbHelper.portfolios.updateIrr()
                    dbHelper.dispatchChange(notifyBackup = true)
                }
                return ok
            }
            // deleteSip runs its own transaction and refresh.
            return deleteSip(database, sipId)
        }
    }

    /**
     * Deletes a redemption. A standalone one is deleted together with its sale_per_purchase rows
     * before later redemptions are rematched. One generated by a SWP causes the whole SWP to be
     * deleted.
     */
    private fun deleteSwpTransaction(database: SQLiteDatabase, transactionId: Long): Boolean {
        database.queryDistinct(
            "transactions",
            arrayOf(
                "tr_swp_id",
                "tr_sc_id",
                "tr_po_id",
                "tr_date"
            ),
            "tr_id=?",
            arrayOf(transactionId.toString())
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                return false
            }
            val swpIdIsNull = cursor.isNull(0)
            val swpId = cursor.getLong(0)
            val schemeId = cursor.getLong(1)
            val portfolioId = cursor.getLong(2)
            val date = cursor.getDate(3)
            if (swpIdIsNull) {
                var ok = false
                database.beginTransaction()
                try {
                    ok = database.delete("transactions", "tr_id=?", arrayOf(transactionId.toString())) != 0
                    if (ok) {
                        // At least one match row must be deleted. A redemption with no match rows
                        // makes ok false, and the deletion rolls back.
                        ok = database.delete("sale_per_purchase", "sp_sa_id=?", arrayOf(transactionId.toString())) != 0
                    }
                    if (ok && recalcRedemptionsFrom(database, portfolioId, schemeId, date)) {
                        updateDividendRatios(database, portfolioId, schemeId)
                        recalcAllRedemptions(database, portfolioId, schemeId)
                        database.setTransactionSuccessful()
                    } else {
                        ok = false
                    }
                } finally {
                    database.endTransaction()
                }
                if (ok) {
                    dbHelper.portfolios.updateIrr()
                    dbHelper.dispatchChange(notifyBackup = true)
                }
                return ok
            }
            // A SWP redemption removes the whole plan through deleteSwp, which has its own
            // transaction and refresh.
            return deleteSwp(database, swpId)
        }
    }

    /**
     * Delete the SIP with this ID together with its transactions, then
     * recreate the sales of its investor and scheme from the SIP's start date.
     *
     * @param sipId ID of the SIP to be deleted.
     * @return true if the SIP was deleted and sales were recreated, false if
     * an error was logged.
     */
    private fun deleteSip(database: SQLiteDatabase, sipId: Long): Boolean {
        // Each check below throws IllegalStateException on failure. The catch logs it and returns
        // false, and the finally block ends the transaction without setTransactionSuccessful, so
        // nothing is committed.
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
                // All of the SIP's rows are dated from its start date on, so rematching from there
                // covers every redemption that could have used them.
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
        // Reached only when no check failed. When deleteSip runs nested inside updateSipSchedule,
        // this refresh happens before the outer transaction commits.
        dbHelper.portfolios.updateIrr()
        dbHelper.dispatchChange(notifyBackup = true)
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
        // Same flow as deleteSip, plus removal of the match rows of every SWP redemption before
        // the rows themselves.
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
                        // Each redemption must have at least one match row. A redemption with none
                        // fails the check and rolls back the whole deletion.
                        check(database.delete("sale_per_purchase",
                            "sp_sa_id=?",
                            arrayOf(c2.getLong(0).toString())) != 0) {
                            "Couldn't delete entry in TableSalePerPurchase"
                        }
                    }
                    // A SWP with no rows skips the delete, which would otherwise report 0 and fail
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
                // Rematches the remaining redemptions from the SWP's start date, since its
                // redemptions had taken lots that later sales may now use.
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
        // Not reached when a check threw, because the catch returns false first.
        dbHelper.portfolios.updateIrr()
        dbHelper.dispatchChange(notifyBackup = true)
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
        // Picks the n rows with the latest tr_date. Rows sharing a date are chosen in an order
        // SQLite does not define.
        val subQuery = "SELECT tr_id FROM transactions " +
                "WHERE tr_sip_id = $sipId " +
                "ORDER BY tr_date DESC " +
                "LIMIT $n"
        // A count other than n fails the caller's edit. n 0 deletes nothing and returns true.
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
        // Same as deleteLatestSipTransactions for SWP redemptions: the n newest rows, with ties
        // chosen in an undefined order.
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
        // toggleMissedStatus uses this to restore a SIP row's amount. A missing plan gives 0.0.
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
        // Constructs the query object with this instance and invokes it on the IO dispatcher. The
        // caller owns and must close the returned cursor.
        InvestmentDetailsQuery(investor, this@MutualFunds)()
    }

    /**
     * Stop the specified SWP.  If it has no transactions dated up to today it
     * is deleted, otherwise it is ended with the count of those transactions.
     *
     * @param swpId ID of the SWP to be stopped.
     * @return true if the SWP was stopped successfully.
     */
    suspend fun stopSwp(swpId: Long): Boolean = withContext(Dispatchers.IO) {
        // Counts redemptions dated up to today. With none, the plan is deleted; otherwise its
        // installment count is set to that number, which removes the newest rows above it.
        // Example: 5 rows up to today out of 7 generated leaves a 5-installment plan with the 2
        // newest rows deleted.
        val database = dbHelper.database
        val q = "SELECT COUNT(*) FROM transactions " +
                "WHERE tr_swp_id = $swpId AND " +
                "tr_date <= " +
                "'${today().formatIsoDate()}'"
        database.rawQuery2(q).use { c ->
            c.moveToFirst()
            // COUNT(*) returns one row even when nothing matches, so the unchecked moveToFirst
            // still lands on a row.
            return@withContext c.getInt(0).let {
                if (it == 0) deleteSwp(database, swpId)
                else updateSwpInstallments(database, swpId, it)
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
        val dateStr = onDate.formatIsoDate()
        // Correlated on t1. Example: an investment of 1000.0 with tr_e_nav 10.0 and 40 units
        // matched to sales on or before the date contributes 1000 - 400 = 600. With no such sale,
        // SUM is NULL and the full 1000 counts.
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
                "${TransactionType.Investment.code} AND " +
                "t1.tr_date <= '$dateStr'"
        dbHelper.database.rawQuery2(selection).use { c ->
            return if (c.moveToFirst()) c.getDouble(0) else 0.0
        }
    }

    /**
     * Inserts an investment, rematches the portfolio and scheme's redemptions from its date, then
     * refreshes dividend ratios and net gains. It opens no transaction; addInvestment and
     * addSwitch provide one. Returns false when the insert fails or rematching fails.
     */
    private fun insertInvestment(
        db: SQLiteDatabase, portfolioId: Long, schemeId: Long,
        tDate: LocalDate, amount: Double, charges: Double, nav: Double,
        units: Double
    ): Boolean {
        val id = TransactionDao.insertTransaction(
            db, type = TransactionType.Investment, date = tDate,
            schemeId = schemeId, policyId = portfolioId, amount = amount,
            charges = charges, units = units, nav = nav
        )
        if (id == -1L) return false

        // A new lot dated before existing sales changes which lots they take, so sales from its
        // date on are redone. The ratio and gain steps run only after a successful rematch.
        return recalcRedemptionsFrom(db, portfolioId, schemeId, tDate)
            .also {
                if (it) {
                    updateDividendRatios(db, portfolioId, schemeId)
                    recalcAllRedemptions(db, portfolioId, schemeId)
                }
            }
    }

    /**
     * Flip the missed flag of a SIP transaction. Only investments are
     * re-applied; the SIP amount is used unless the transaction is now missed.
     */
    suspend fun toggleMissedStatus(transactionId: Long): Boolean {
        // Runs on PortfolioDatabase.scope's context. The lateinit values are all assigned before
        // the cursor closes, because every path that would skip them returns false first.
        return withContext(PortfolioDatabase.scope.coroutineContext) {
            val database = dbHelper.database
            lateinit var type: TransactionDao.TransactionType
            lateinit var date: LocalDate
            var status = 0
            var amount = 0.0
            // Reads type, date, status and the SIP link. Every early return yields false without
            // changes.
            database.rawQuery2("SELECT tr_type, tr_date, tr_status, tr_sip_id FROM transactions WHERE tr_id = $transactionId").use { transferedCursor ->
                if (!transferedCursor.moveToFirst()) return@withContext false
                if (transferedCursor.isNull(3)) return@withContext false  // Null if not a SIP
                val sipId = transferedCursor.getLong(3)
                if (transferedCursor.isNull(0)) return@withContext false
                // A type code that no enum entry carries also returns false.
                type = TransactionType.entries.firstOrNull { it.code == transferedCursor.getInt(0) } ?: return@withContext false
                date = transferedCursor.getDate(1)
                status = transferedCursor.getInt(2)
                // Bit 0 is flipped and the other bits are kept: 0 becomes 1, 1 becomes 0, and 2
                // becomes 3.
                status = status xor 1
                // A row now flagged gets amount 0.0. A row no longer flagged gets the SIP's amount
                // back, or 0.0 if the SIP row is gone.
                amount = if ((status and 1) != 0) 0.0 else readSipAmount(sipId)
            }
            // Only investments are updated, with charges, NAV and units set to 0, so toggling in
            // either direction clears any recorded NAV and units. updateTransaction then
            // rematches, refreshes and dispatches.
            if (type == TransactionType.Investment) updateTransaction(transactionId, date, amount, 0.0, 0.0, 0.0, status) else false
        }
    }

    /**
     * Generates due installments of every SWP in one transaction, committing only if all plans
     * succeed. No rematching or refresh happens here.
     */
    fun rebuildAll() {
        val database = dbHelper.database
        database.beginTransaction()
        try {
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
        // Schemes with at least one transaction, in one portfolio or, when portfolioId is null, in
        // any portfolio. DISTINCT removes the repeats produced by the join.
        val query = "SELECT DISTINCT sc_id FROM " +
                "schemes, transactions WHERE " +
                "sc_id = tr_sc_id " +
                (if (portfolioId == null) "" else ("AND tr_po_id = $portfolioId")) +
                " ORDER BY sc_name"
        val schemes: MutableList<Long> = ArrayList()
        dbHelper.database.rawQuery2(query).use { cursor ->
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
        // Runs without an explicit transaction, so each statement commits on its own.
        return withContext(PortfolioDatabase.scope.coroutineContext) {
            val db = dbHelper.database
            // Four-argument update of date and amount. Matches are not redone; only dividend per
            // unit and net gains are recomputed.
            val n = TransactionDao.updateTransaction(db, transactionId, date, dividend)
            if (n == 0) {
                Result.failure()
            } else {
                // The payout's dividend per unit, and the gains of the sales that count it, follow
                // its new date and amount.
                db.queryDistinct("transactions", arrayOf("tr_po_id", "tr_sc_id"), "tr_id=?", arrayOf("$transactionId")).use {
                    if (it.moveToFirst()) {
                        // Ratios and gains are recomputed for the portfolio and scheme read after
                        // the update.
                        updateDividendRatios(db, it.getLong(0), it.getLong(1))
                        recalcAllRedemptions(db, it.getLong(0), it.getLong(1))
                    }
                }
                dbHelper.portfolios.updateIrr()
                dbHelper.dispatchChange(notifyBackup = true)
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
        nav: Double,
        units: Double,
        recalculateSip: Boolean
    ): Result {
        // Updates a reinvestment's date, NAV and units in one transaction and rematches from the
        // earlier of its old and new dates, since its units form a lot that sales may take. IRR is
        // refreshed only when recalculateSip is true.
        return withContext(PortfolioDatabase.scope.coroutineContext) {
            val db = dbHelper.database

            var portfolioId = -1L
            var schemeId = -1L
            var from = date
            db.rawQuery2("SELECT tr_po_id, tr_sc_id, tr_date FROM transactions WHERE tr_id = $transactionId").use { cursor ->
                if (!cursor.moveToFirst()) return@withContext Result.failure()
                portfolioId = cursor.getLong(0)
                schemeId = cursor.getLong(1)
                // Sales between the old and the new date must be re-matched too.
                if (cursor.getDate(2).isBefore(from)) from = cursor.getDate(2)
            }

            var ok = false
            db.beginTransaction()
            try {
                // 0 rows updated returns failure from inside try, and the finally block then rolls
                // back.
                val n: Int = TransactionDao.updateDividendAmounts(db, transactionId, date, nav, units)
                if (n == 0) return@withContext Result.failure()

                // Rematching must succeed before ratios and gains are recomputed. A failure rolls
                // back the update too.
                if (!recalcRedemptionsFrom(db, portfolioId, schemeId, from)) return@withContext Result.failure()
                updateDividendRatios(db, portfolioId, schemeId)
                recalcAllRedemptions(db, portfolioId, schemeId)

                db.setTransactionSuccessful()
                ok = true
            } finally {
                db.endTransaction()
            }

            if (ok) {
                dbHelper.dispatchChange(notifyBackup = true)
                // The change is dispatched on every success, but the IRR refresh depends on the
                // caller's flag.
                if (recalculateSip) dbHelper.portfolios.updateIrr()
            }
            if (ok) Result.success() else Result.failure()
        }
    }

    /**
     * Get codes of schemes with units still held on endDate and codes of
     * schemes with any transaction between startDate and endDate.
     */
    fun getHeldSchemeCodes(portfolioId: Long, startDate: LocalDate, endDate: LocalDate): List<String> {
        val from = startDate.formatIsoDate()
        val to = endDate.formatIsoDate()
        // Correlated per scheme of t1: total redemption units of this portfolio up to endDate.
        val redeemedTotal =
            "(SELECT SUM(t2.tr_units) FROM transactions t2 " +
                "WHERE t1.tr_sc_id = t2.tr_sc_id AND t2.tr_po_id = $portfolioId " +
                "AND t2.tr_type = ${TransactionType.Redemption.code} " +
                "AND t2.tr_date <= '$to')"
        // Groups purchases and reinvestments up to endDate by scheme. Example: 100 units bought
        // and 100 redeemed net to 0 and are dropped here; 100 bought and 40 redeemed keep the
        // code.
        val query = "SELECT sc_code, SUM(tr_units), $redeemedTotal " +
                "FROM transactions t1, schemes " +
                "WHERE sc_id = tr_sc_id AND tr_po_id = $portfolioId AND " +
                "tr_type IN (${TransactionType.Investment.code},${TransactionType.DividendReinvestment.code}) AND " +
                "tr_date <= '$to' GROUP BY tr_sc_id"

        val codes: MutableSet<String> = HashSet()
        dbHelper.database.rawQuery2(query).use { cursor ->
            while (cursor.moveToNext()) {
                val units = cursor.getBigDecimal(1, 4)
                val redeemed = cursor.getNullableBigDecimal(2, 4) ?: BigDecimal.ZERO
                // A NULL redemption total counts as zero.
                if ((units - redeemed).signum() != 0) codes.add(cursor.getString(0))
            }
        }
        // Adds every scheme with any transaction between the two dates inclusive, held or not. The
        // set removes duplicates, and the returned order is not defined.
        val query2 = "SELECT sc_code FROM transactions, schemes " +
                "WHERE tr_sc_id = sc_id AND tr_po_id = $portfolioId AND " +
                "tr_date BETWEEN '$from' AND '$to' " +
                "GROUP BY sc_id"
        dbHelper.database.rawQuery2(query2).use { cursor ->
            while (cursor.moveToNext()) {
                codes.add(cursor.getString(0))
            }
        }
        return codes.toList()
    }

    /**
     * Reads the portfolio's stored IRR. A missing portfolio or a NULL value gives NaN, so callers
     * must test with isNaN.
     */
    fun getPortfolioIrr(portfolioId: Long): Double {
        val mfHoldings = dbHelper.database.rawQuery2("SELECT po_irr_mf_h FROM portfolios WHERE po_id = $portfolioId").use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) null else cursor.getDouble(0)
        }
        return mfHoldings ?: Double.NaN
    }

    /**
     * Add a redemption to the given portfolio and scheme.
     */
    suspend fun addRedemption(
        portfolioId: Long,
        schemeId: Long,
        date: LocalDate,
        units: Double,
        nav: Double,
        charges: Double,
        amount: Double
    ): Result {
        // applyRedemption does the writes; this wrapper supplies the transaction and commits only
        // when it succeeds.
        return withContext(PortfolioDatabase.scope.coroutineContext) {
            val database = dbHelper.database
            var ok = false
            database.beginTransaction()
            try {
                // The IRR refresh and dispatch below run after the commit and only on success.
                if (applyRedemption(database, portfolioId, schemeId, date, nav, units, charges, amount)) {
                    database.setTransactionSuccessful()
                    ok = true
                }
            } finally {
                database.endTransaction()
            }
            if (ok) {
                dbHelper.dispatchChange(notifyBackup = true)
                dbHelper.portfolios.updateIrr()
                Result.success()
            } else {
                Result.failure()
            }
        }
    }

    /**
     * Returns NAV, its date and the previous NAV of one scheme. The caller closes the cursor.
     */
    fun getSchemeNavCursor(schemeId: Long): Cursor {
        return dbHelper.database.queryDistinct("schemes", arrayOf("sc_nav", "sc_nav_date", "sc_nav_prev"), "sc_id=?", arrayOf(java.lang.Long.toString(schemeId)))
    }

    suspend fun updateInvestment(
        id: Long,
        actualDate: LocalDate,
        amount: Double,
        charge: Double,
        nav: Double,
        units: Double
    ): Result {
        return withContext(PortfolioDatabase.scope.coroutineContext) {
            // Investments are saved with status 0, which clears any flag bits set on the row.
            val ok = updateTransaction(id, actualDate, amount, charge, nav, units, 0)
            if (ok) Result.success() else Result.failure()
        }
    }

    fun getSchemeByIsin(isin: String): Cursor? {
        // isin is used as the LIKE pattern for both ISIN columns, so % and _ in it act as
        // wildcards and ASCII letters match regardless of case.
        return dbHelper.database.queryDistinct("schemes", arrayOf("sc_nav", "sc_nav_date", "sc_nav_prev"), "sc_isin_div_payout LIKE ? OR sc_isin_div_reinvestment LIKE ?", arrayOf(isin, isin))
    }

    fun getLatestNav(schemeId: Long): Pair<LocalDate, Double>? {
        // The templates only insert literal column names. Returns the newest real NAV, or null
        // when the scheme has none.
        val query = "SELECT ${"nc_date"}, ${"nc_nav"}" +
                " FROM nav_cache" +
                " WHERE ${"nc_sc_id"} = $schemeId AND ${"nc_interpolated"} = 0 ORDER BY ${"nc_date"} DESC LIMIT 1"
        return dbHelper.database.rawQuery2(query).use { cursor ->
            if (cursor.moveToFirst()) Pair(cursor.getDate(0), cursor.getDouble(1)) else null
        }
    }

    /**
     * Writes NAV values per scheme code from each Bundle in one transaction and stamps versionId
     * on each matching scheme. An empty map returns true without touching the database. Returns
     * false, with everything rolled back, when any update throws.
     */
    fun saveNavs(nav: Map<String, Bundle>, versionId: Long): Boolean {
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
                    // Values are stored as the Bundle's strings. A missing key gives null, which
                    // sets the column to NULL.
                    v.put("sc_nav", data.getString("sc_nav"))
                    v.put("sc_nav_date", data.getString("sc_nav_date"))
                    v.put("sc_nav_prev", data.getString("sc_nav_prev"))
                    v.put("sc_nav_prev_date", data.getString("sc_nav_prev_date"))

                    v.put("sc_nav_update_version", versionId)
                    // Codes with no matching scheme update 0 rows and are ignored.
                    database.update("schemes", v, clause, args)
                }
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                // Logged and reported as false. The finally block rolls back every update of this
                // call.
                CrashLogger.logError("MutualFund", e)
                return false
            } finally {
                database.endTransaction()
            }
            dbHelper.portfolios.updateIrr()
            // notifyBackup is false for NAV refreshes, unlike the transaction mutators.
            dbHelper.dispatchChange(notifyBackup = false)
            true
        }
    }

    /**
     * Create a switch from the scheme denoted by schemeIdFrom to the one
     * denoted by schemeIdTo.
     * <ul>
     * <li>units units of schemeIdFrom for an amount of amount are redeemed on
     * date at nav per unit, with charges of charges.</li>
     * <li>schemeIdTo is invested in with amount, for unitsTo at navTo with chargesTo; for dates
     * after 2021-01-31 the investment is dated one day later.</li>
     * </ul>
     *
     */
    suspend fun addSwitch(
        portfolioId: Long,
        schemeIdFrom: Long,
        dateString: String,
        units: Double,
        nav: Double,
        charges: Double,
        amount: Double,
        schemeIdTo: Long,
        unitsTo: Double,
        navTo: Double,
        chargesTo: Double
    ): Result {
        // Redeems from one scheme and invests the same amount in another, both in one transaction,
        // so a failure on either leg rolls back both.
        return withContext(PortfolioDatabase.scope.coroutineContext) {
            val database = dbHelper.database
            val date = dateString.parseLocalDateStrict()
            var dateTo = date
            // After a fixed cutoff the investment leg is dated one day after the redemption; on or
            // before it, both legs share the date.
            if (date.isAfter(LocalDate(2021, 1, 31))) {
                dateTo = date.plusDays(1)
            }
            var ok = false
            database.beginTransaction()
            try {
                // The redemption leg rematches and recomputes the source scheme; the investment
                // leg then does the same for the target scheme.
                if (applyRedemption(database, portfolioId, schemeIdFrom, date, nav, units, charges, amount)) {
                    if (insertInvestment(database, portfolioId, schemeIdTo, dateTo, amount, chargesTo, navTo, unitsTo)) {
                        database.setTransactionSuccessful()
                        ok = true
                    }
                }
            } finally {
                database.endTransaction()
            }
            if (ok) {
                dbHelper.dispatchChange(notifyBackup = true)
                dbHelper.portfolios.updateIrr()
                Result.success()
            } else {
                Result.failure()
            }
        }
    }

    /**
     * Fetches the latest non-interpolated NAVs of a scheme, newest first.
     * @param schemeId ID of the scheme.
     * @param limit max number of rows to return.
     * @return [Cursor] over the dates and NAVs.
     */
    fun getRecentNavs(schemeId: Long, limit: Int): Cursor {
        // Newest real NAVs first, at most limit rows. The caller closes the cursor.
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
        // The trace is stopped in the outer finally block. This includes the early returns for an
        // empty map or an unknown code, which leave the cache untouched.
        val perfSchemeNavList = PerfTraceFactory.startTrace("MutualFunds.updateNavCache")
        try {
            if (navs.isEmpty()) {
                return
            }
            val database = dbHelper.database
            val schemeId = findSchemeId(database, schemeCode)
            if (schemeId == -1L) {
                return
            }
            // Clearing, the version stamp and the inserts commit together or not at all.
            database.beginTransactionNonExclusive()
            try {
                // The old cache is removed first, so the result holds only the given NAVs and the
                // gaps filled between them.
                NavCacheTable.clearNavCache(database, schemeId)
                val values = ContentValues()
                values.put("sc_nav_cache_update_version", newUpdateVersion)
                database.update("schemes", values, "sc_id=?", arrayOf(schemeId.toString()))
                NavCacheWriter(database).use { navCacheWriter ->
                    val pairOfDatesToNavs = navs.entries.map { entry: Map.Entry<String, String> -> entry.key.parseLocalDateStrict() to entry.value.toDouble() }.sortedWith(DateComparator())
                    // previousDate and previousNav track the last real NAV written. They are null
                    // until the first one.
                    var previousDate: LocalDate? = null
                    var previousNav: Double? = null
                    for (pairDateToNav in pairOfDatesToNavs) {
                        val date = pairDateToNav.first
                        val nav = pairDateToNav.second
                        if (previousDate != null) {
                            // Fills every missing day. Example: a NAV of 100.0 on a Friday
                            // followed by 101.0 on Monday writes Saturday and Sunday at 100.0,
                            // marked interpolated, then Monday at 101.0.
                            while (Days.daysBetween(previousDate, date).days > 1) {
                                previousDate = previousDate!!.plusDays(1)
                                // Fill each missing day with the previous nav, marked as interpolated.
                                navCacheWriter.insertRow(schemeId, previousDate!!.formatIsoDate(), previousNav!!, true)
                            }
                        }
                        // Real NAVs are written with the interpolated flag false, which is what
                        // the nc_interpolated=0 queries select.
                        navCacheWriter.insertRow(schemeId, date.formatIsoDate(), nav, false)
                        previousDate = date
                        previousNav = nav
                    }
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            // No change is dispatched while a backup restore is running.
            if (!isBackupRestoreInProgress) {
                dbHelper.dispatchChange(DbChange.empty(), false)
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
        // Both ends are inclusive in BETWEEN. Interpolated rows are dropped unless requested. The
        // caller closes the cursor.
        val sql = StringBuilder(256)
        sql.append("SELECT nc_date, nc_nav")
        sql.append(" FROM nav_cache")
        sql.append(" WHERE nc_sc_id=").append(schemeId)
        sql.append(" AND   nc_date BETWEEN ")
                .append('\'').append(fromDate.formatIsoDate())
                .append('\'').append(" AND ")
                .append('\'').append(toDate.formatIsoDate()).append('\'').append(' ')
        if (!includeInterpolatedNavs) {
            sql.append("AND nc_interpolated=0 ")
        }
        sql.append("ORDER BY nc_date ")
                .append(if (isDescendingOrder) "DESC" else "ASC")
        return dbHelper.database.rawQuery2(sql.toString())
    }

    /**
     * Import data from trailing returns file.
     */
    fun importTrailingReturns(trailingReturns: File): Boolean {
        // Replaces performance_data with the rows of a CSV file in one transaction, skipping rows
        // whose scheme code is unknown. When reading throws IOException, it returns false and the
        // clearing delete is rolled back as well.
        val database = dbHelper.database
        var success: Boolean
        database.beginTransactionNonExclusive()
        success = try {
            database.delete("performance_data")
            val formatter = PortfolioDbHelper.createCsvFormat()
            InputStreamReader(FileInputStream(trailingReturns)).use { reader ->
                val parser = formatter.parse(reader)
                for (record in parser) {
                    val schemeCode = record[0]
                    val schemeId = findSchemeId(database, schemeCode)
                    if (schemeId == -1L) {
                        continue
                    }
                    PerformanceTable.insert(database, schemeId, record[1], record[2].toDoubleOrNull(), record[3].toDoubleOrNull(), record[4].toDoubleOrNull(), record[5].toDoubleOrNull(), record[6].toDoubleOrNull(), record[7].toDoubleOrNull(), record[8], record[9].toDoubleOrNull(), record[10].toDoubleOrNull(), record[11].toDoubleOrNull(), record[12].toDoubleOrNull(), record[13].toDoubleOrNull())
                }
            }
            database.setTransactionSuccessful()
            true
        } catch (e: IOException) {
            // Other exception types are not caught. They leave through the finally block, which
            // ends the transaction without marking it successful, so the delete rolls back.
            false
        } finally {
            database.endTransaction()
        }
        // Dispatched whether or not the import succeeded.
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
        // Applies a split to one portfolio, or to every portfolio when poId is -1, within one
        // outer transaction; each calculateSaleResult call nests its own. The outer transaction
        // commits only when every portfolio succeeded.
        return withContext(PortfolioDatabase.scope.coroutineContext) {
            val result: Result
            val db = dbHelper.database
            db.beginTransaction()
            // A failure inside calculateSaleResult leaves its nested transaction unmarked, which
            // under Android's nesting rules also marks the outer one failed.
            if (poId != -1L) {
                result = calculateSaleResult(dbHelper.database, poId,
                    scId, date, splitNumerator, splitDenominator)
            } else {
                // Apply the split to every portfolio, stopping at the first failure.
                result = db.rawQuery2("SELECT po_id FROM portfolios").use { cursor ->
                    var success: Result = Result.success()
                    // The loop stops after the first failed portfolio, leaving later ones
                    // unprocessed, and that failure is returned.
                    while (success.isSuccess && cursor.moveToNext()) {
                        val portfolioId = cursor.getLong(0)
                        success = calculateSaleResult(dbHelper.database, portfolioId, scId,
                            date, splitNumerator, splitDenominator)
                    }
                    success
                }
            }
            // The IRR refresh and dispatch happen only after the commit.
            if (result.isSuccess) {
                db.setTransactionSuccessful()
                db.endTransaction()
                dbHelper.portfolios.updateIrr()
                dbHelper.dispatchChange(notifyBackup = true)
            } else {
                db.endTransaction()
            }
            result
        }
    }

    /**
     * Updates a redemption.
     * @param actualDate the date of the redemption.
     */
    suspend fun updateRedemption(id: Long, actualDate: LocalDate,
                                 amount: Double, charge: Double, nav: Double, units: Double): Result {
        return withContext(PortfolioDatabase.scope.coroutineContext) {
            // Status 0 is written, so any flag bits on the redemption are cleared.
            if (recalculateTransaction(id, actualDate, amount, charge, nav, units, 0)) {
                Result.success()
            } else {
                Result.failure()
            }
        }
    }

    /** Returns the date of the latest cached NAV of the scheme, or null if there is none. */
    fun getLatestNavDate(schemeCode: String): LocalDate? {
        // An unknown code makes the subquery NULL, which matches no rows. MAX over no rows still
        // returns one NULL row, so the result is null.
        val query = StringBuilder(256)
        query.append("SELECT MAX(nc_date)")
                .append(" FROM nav_cache WHERE nc_sc_id")
                .append(" = (SELECT sc_id")
                .append(" FROM schemes WHERE sc_code = ")
                .append(DatabaseUtils.sqlEscapeString(schemeCode)).append(')')
        val c = dbHelper.database.rawQuery2(query.toString())

        return c.use {
            c.moveToFirst()
            it.getNullableDate(0)
        }
    }

    /**
     * Calculate the [Xirr] of the units of a scheme that are still held in a portfolio.
     */
    fun calculateXirr(poId: Long, scId: Long): Double? {
        // XIRR of the lots still held. Each purchase or reinvestment up to today with a non-zero
        // NAV contributes its remaining cost as an outflow and later dividends on its remaining
        // units as inflows. The remaining units, valued at the scheme's current NAV, close the
        // series. Days are counted from the earliest such lot. Returns null when the scheme has no
        // NAV or NAV date.
        val db = dbHelper.database

        val valueAndDate = db.rawQuery2(
                "SELECT sc_nav, sc_nav_date FROM schemes WHERE sc_id = " + scId).use {
            it.moveToFirst()
            val navValue = if (it.isNull(0)) null else it.getDouble(0)
            val navDate = it.getNullableDate(1)
            Pair(navValue, navDate)
        }

        // If there is no valid nav value or nav date then we cannot calculate Xirr.
        if (valueAndDate.first == null || valueAndDate.second == null) {
            return null
        }
        val date = valueAndDate.second!!
        val value = valueAndDate.first!!

        // Per lot: remaining units are units minus matched units. Remaining cost is tr_amount when
        // nothing is matched, otherwise tr_e_nav times remaining units. Rows are ordered by date
        // then id, so the first row is the earliest lot.
        return db.rawQuery2(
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
                    + today().formatIsoDate() + "' AND"
                    + " tr_nav != 0"
                    + " GROUP BY tr_id"
                    + " ORDER BY tr_date,tr_id"
        ).use {
            var xirrStartDate: LocalDate? = null
            var cumulativeUnits = 0.0
            // Cash flows as (days since the first purchase, amount); money paid in is negative.
            val holdingDaysToUnitsList: MutableList<Pair<Int, Double>> = ArrayList()
            while (it.moveToNext()) {
                val transactionDate = it.getDate(0)
                val availableUnits = it.getDouble(1)
                val accountBalance = it.getDouble(2)
                // The first row sets day 0 for every cash flow.
                if (it.isFirst) {
                    xirrStartDate = transactionDate
                }
                cumulativeUnits += availableUnits
                val holdingDays = Days.daysBetween(xirrStartDate, transactionDate).days
                // Outflow of the remaining cost. Example: 100 units bought for 1000.0 with nothing
                // sold gives (0, -1000.0).
                holdingDaysToUnitsList.add(Pair(holdingDays, 0 - accountBalance))
                // Dividends paid after this purchase.
                val units = db.rawQuery2(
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
                        val dividendDate = units.getDate(0)
                        val dividendPerUnit: Double = if (units.isNull(1)) {
                            0.0
                        } else {
                            units.getDouble(1)
                        }
                        // Dividends are credited on the lot's remaining units, not its original
                        // units. Example: 60 remaining units and 0.5 per unit on day 100 give
                        // (100, 30.0).
                        val amountPerUnit = availableUnits * dividendPerUnit
                        holdingDaysToUnitsList.add(Pair(Days.daysBetween(xirrStartDate, dividendDate).days, amountPerUnit))
                    }
                }
            }
            // When lots are present, the closing value is all remaining units times the NAV, dated
            // at the NAV date: 100 units at 12.0 give 1200.0.
            if (!holdingDaysToUnitsList.isEmpty()) {
                // The current value of the held units closes the cash flows.
                holdingDaysToUnitsList.add(Pair(Days.daysBetween(xirrStartDate, date).days, cumulativeUnits * value))
            }
            Xirr.xirr(holdingDaysToUnitsList)
        }
    }

    /** Returns the NAV cache update version of the scheme, or -1 if the scheme is unknown. */
    fun getNavCacheUpdateVersion(schemeCode: String): Long {
        // Returns the version stamped by updateNavCache, or -1 when no scheme has the code.
        val colNcSCodeMatch = "sc_code=?"
        dbHelper.database.queryDistinct("schemes",
                arrayOf("sc_nav_cache_update_version"),
                colNcSCodeMatch, arrayOf(schemeCode))
            .use { navCacheHelper ->
                return if (navCacheHelper.moveToFirst()) {
                    navCacheHelper.getLong(0)
                } else -1
            }
    }

    /**
     * Orders (date, NAV) pairs by date only. sortedWith is stable, so pairs with equal dates keep
     * their input order.
     */
    internal class DateComparator : Comparator<Pair<LocalDate, Double>> {
        override fun compare(o1: Pair<LocalDate, Double>, o2: Pair<LocalDate, Double>): Int {
            return o1.first.compareTo(o2.first)
        }
    }

    /**
     * Return on the units already sold. For each match row it adds the matched units' cost at the
     * purchase's tr_e_nav on the purchase date, their value at the sale's tr_e_nav on the sale
     * date, and the dividends paid on those units in between. The dated flows go to
     * Xirr.xirrWithDates. Example: 20 units bought at 10.0 and sold at 12.0 with one 0.5 dividend
     * give -200.0, +240.0 and +10.0.
     */
    fun calculateReturn(portfolioId: Long, schemeId: Long): Double {
        val db = dbHelper.database
        val c = db.rawQuery2(
            "SELECT t1.tr_date, t1.tr_e_nav * sp_units, t2.tr_date, t2.tr_e_nav * sp_units, sp_units " +
                    "FROM transactions t1,transactions t2,sale_per_purchase " +
                    "WHERE t1.tr_id = sp_pu_id " +
                    "AND   t2.tr_id = sp_sa_id " +
                    "AND   t1.tr_sc_id = $schemeId " +
                    "AND   t1.tr_po_id = $portfolioId " +
                    "ORDER BY t1.tr_date"
        )
        val cashFlows = mutableListOf<Pair<LocalDate, Double>>()
        c.use {
            while (it.moveToNext()) {
                val purchaseDate = it.getString(0)
                val saleDate = it.getString(2)
                val r = it.getDouble(4) // units sold
                val pd = purchaseDate.parseLocalDateStrict() // purchase date
                val rb = it.getDouble(1) // purchase value of the units sold
                // The purchase value is paid out, so it is negated.
                cashFlows.add(Pair(pd, -rb))
                val sd = saleDate.parseLocalDateStrict() // sale date
                val ra = it.getDouble(3) // sale value of the units sold
                cashFlows.add(Pair(sd, ra))
                // Dividends received on the sold units while they were held
                val cd = db.rawQuery2(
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
                        // Dividends after the purchase date and on or before the sale date count.
                        // A NULL per-unit value counts as 0.
                        cashFlows.add(Pair(divDate, (dpu ?: 0.0) * r)) // positive cf
                    }
                }
            }
        }
        return Xirr.xirrWithDates(cashFlows)
    }

    /** Nearest real (non-interpolated) NAV within a week of [date], searching backward or forward. */
    fun getNavAround(schemeId: Long, date: LocalDate, backward: Boolean): Pair<LocalDate, Double>? {
        // isAdmin false keeps interpolated rows out of the search.
        return findNearestNav(schemeId, date, false, backward)
    }

    /**
     * Copies one scheme's transactions, SIPs and SWPs from one portfolio to another in a single
     * transaction, relinking the copied plan rows to the new plan ids. Matches are not copied;
     * they are rebuilt for the target. With copyLinks true the source data are deleted afterwards,
     * which makes it a move. An escaping exception rolls everything back.
     */
    suspend fun copyAllTransactions(fromPortfolioId: Long, schemeId: Long, toPortfolioId: Long, copyLinks: Boolean): Boolean {
        return withContext(PortfolioDatabase.scope.coroutineContext) {
            val db = dbHelper.database
            db.beginTransaction()
            try {
                // Standalone rows are copied here; plan rows are copied below together with their
                // plan.
                val args = arrayOf(fromPortfolioId.toString(), schemeId.toString())
                val txCursor = db.queryDistinct(
                    table = "transactions",
                    selection = "tr_po_id = ? AND tr_sc_id = ? AND tr_sip_id IS NULL AND tr_swp_id IS NULL",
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
                        // Copies type, date, amount, charges, units, NAV and status; the scheme is
                        // kept and the portfolio replaced.
                        TransactionDao.insertTransaction(
                            db = db,
                            type = TransactionType.fromCode(c.getInt(typeIdx)),
                            date = c.getDate(dateIdx),
                            schemeId = schemeId,
                            policyId = toPortfolioId,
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
                        // The new plan gets a fresh UUID, and its id links the copied rows below.
                        val toSipId = SipDao.insertSip(
                            db,
                            UUID.randomUUID().toString(),
                            toPortfolioId,
                            schemeId,
                            startDate = c.getDate(dateIdx),
                            amount = c.getDouble(amtIdx),
                            installments = c.getInt(numIdx),
                            frequency = c.getString(freqIdx),
                            frequencyCustom = c.getString(cfreqIdx),
                        )
                        // Every row of the source plan is copied and linked to toSipId.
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
                                TransactionDao.insertTransaction(
                                    db = db,
                                    type = TransactionType.fromCode(c2.getInt(typeIdx2)),
                                    date = c2.getDate(dateIdx2),
                                    schemeId = schemeId,
                                    policyId = toPortfolioId,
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
                        // Same for SWPs: a new plan with a fresh UUID, with the copied redemptions
                        // linked to toSwpId.
                        val toSwpId = SwapDao.insertSwap(
                            db,
                            UUID.randomUUID().toString(),
                            toPortfolioId,
                            schemeId,
                            startDate = c.getDate(dateIdx),
                            amount = c.getDouble(amtIdx),
                            installments = c.getInt(numIdx),
                            frequency = c.getString(freqIdx),
                            frequencyCustom = c.getString(cfreqIdx)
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
                                TransactionDao.insertTransaction(
                                    db = db,
                                    type = TransactionType.fromCode(c2.getInt(typeIdx2)),
                                    date = c2.getDate(dateIdx2),
                                    schemeId = schemeId,
                                    policyId = toPortfolioId,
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
                // The first gain pass runs before the copied redemptions are matched.
                // recalcRedemptions then matches every redemption of the target, and the second
                // pass recomputes gains with those matches.
                updateDividendRatios(db, toPortfolioId, schemeId)
                recalcAllRedemptions(db, toPortfolioId, schemeId)
                recalcRedemptions(db, toPortfolioId, schemeId)
                recalcAllRedemptions(db, toPortfolioId, schemeId)

                // Moving deletes the source scheme's rows, plans, matches and irr row inside the
                // same transaction.
                if (copyLinks) {
                    deleteAllForScheme(db, fromPortfolioId, schemeId)
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            dbHelper.portfolios.updateIrr()
            dbHelper.dispatchChange(notifyBackup = true)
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
        // Searches a 7-day inclusive window. Backward takes the newest NAV in date-7..date;
        // forward takes the oldest in date..date+7. Example: searching backward from a Monday,
        // with NAVs only on the previous Thursday and Friday, returns Friday.
        if (backward) {
            fromDate = date.minusDays(7).formatIsoDate()
            toDate = date.formatIsoDate()
        } else {
            fromDate = date.formatIsoDate()
            toDate = date.plusDays(7).formatIsoDate()
        }
        val sortOrder = if (backward) "DESC" else "ASC"
        // isAdmin also admits interpolated NAVs, which fill every day between real ones.
        val iSel = if (isAdmin) "" else "nc_interpolated=0 AND "
        // Limit 1 with the sort order picks the nearest date. Returns null when the window has no
        // NAV.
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
        return null
    }

    /**
     * COUNT(*) returns one row; the 0 fallback covers only a missing row.
     */
    fun countSchemes(): Long =
            dbHelper.database.rawQuery2("SELECT COUNT(*) FROM schemes").use { if (it.moveToFirst()) it.getLong(0) else 0L }

    fun searchSchemes(filter: String): Cursor {
        // ! becomes the LIKE escape character: !, % and _ are prefixed with it, and single quotes
        // are doubled, so each word is matched literally inside a quoted SQL string.
        val filterChars = filter.replace("!", "!!")
                .replace("%", "!%")
                .replace("_", "!_")
                .replace("'", "''")
        // Each space-separated word adds an AND group, so every word must appear in one of the
        // four columns. Consecutive spaces give an empty word, whose LIKE '%%' matches any
        // non-null value.
        val args = filterChars.split(" ".toRegex()).toTypedArray()
        // sc_id is aliased to _id, the column Android's CursorAdapter requires. WHERE 1 lets every
        // group start with AND.
        val sb = StringBuilder("SELECT sc_id AS _id, sc_name, sc_code, sc_base_name, sc_plan, sc_option, sc_active FROM schemes WHERE 1 ")
        args.forEach {
            sb.append("AND (")
                            .append("sc_name").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                            .append(" OR ").append("sc_base_name").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                            .append(" OR ").append("sc_isin_div_payout").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                            .append(" OR ").append("sc_isin_div_reinvestment").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                    .append(")")
        }
        return dbHelper.database.rawQuery2(sb.toString())
    }

    /**
     * Returns a cursor over the scheme's name columns rather than a string. The caller closes it.
     */
    suspend fun getSchemeName(id: Long) = withContext(Dispatchers.IO) {
        dbHelper.database.rawQuery2("SELECT sc_id, sc_fu_id, sc_code, sc_name, sc_base_name, sc_plan, sc_option FROM schemes WHERE sc_id = $id")
    }

    /**
     * Like searchSchemes, with exact filters added. Each non-blank type, plan, option, category or
     * subcategory adds a LIKE with no wildcard of its own, which matches the value regardless of
     * ASCII case.
     */
    fun querySchemes(filter: String, type: String, plan: String, option: String, category: String, subcategory: String): Cursor {
        val filterChars = filter.replace("!", "!!")
                .replace("%", "!%")
                .replace("_", "!_")
                .replace("'", "''")
        val args = filterChars.split(" ".toRegex())
        // Blank filters add nothing, and quotes are doubled before the values are pasted in.
        var qs = "SELECT sc_id, sc_name, sc_code, sc_base_name, sc_plan, sc_option, sc_active FROM schemes WHERE 1 " +
                (if (type.isNotBlank()) "AND sc_type LIKE '${type.replace("'", "''")}' " else "") +
                (if (plan.isNotBlank()) "AND sc_plan LIKE '${plan.replace("'", "''")}' " else "") +
                (if (option.isNotBlank()) "AND sc_option LIKE '${option.replace("'", "''")}' " else "") +
                (if (category.isNotBlank()) "AND sc_category LIKE '${category.replace("'", "''")}' " else "") +
                (if (subcategory.isNotBlank()) "AND sc_subcategory LIKE '${subcategory.replace("'", "''")}' " else "")

        val sb = StringBuilder(qs)
        args.forEach {
            sb.append("AND (")
                    .append("sc_name").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                    .append(" OR ").append("sc_base_name").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                    .append(" OR ").append("sc_isin_div_payout").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                    .append(" OR ").append("sc_isin_div_reinvestment").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                    .append(")")
        }
        return dbHelper.database.rawQuery2(sb.toString())
    }

    fun querySchemeDetails(schemeId: Long): Cursor {
        val database = dbHelper.database
        // moveToFirst is not tested, so the scheme id must exist.
        val (baseName, option) = database.rawQuery2("SELECT sc_base_name, sc_option FROM schemes WHERE sc_id = $schemeId").use {
            it.moveToFirst()
            it.getString(0) to it.getString(1)
        }
        // The base name is escaped for LIKE with ! and used as a substring. The option must match
        // exactly.
        val baseNameChars = baseName.replace("!", "!!")
                .replace("%", "!%")
                .replace("_", "!_")
                .replace("'", "''")
        val optionChars = option.replace("'", "''")
        // directSchemeId holds the first scheme in the Regular plan with a matching base name and
        // option, or -1 when there is none.
        val directSchemeId = database.rawQuery2("SELECT " +
                "sc_id FROM schemes WHERE sc_base_name LIKE '%$baseNameChars%' ESCAPE '!' AND sc_option = '$optionChars' AND sc_plan = 'Regular'").use {
            if (it.moveToFirst()) {
                it.getLong(0)
            } else {
                -1L
            }
        }
        // passivePlanSchemeId holds the matching Direct plan scheme, or -1. With several matches,
        // the first row returned is used.
        val passivePlanSchemeId = database.rawQuery2("SELECT " +
                "sc_id FROM schemes WHERE sc_base_name LIKE '%$baseNameChars%' ESCAPE '!' AND sc_option = '$optionChars' AND sc_plan = 'Direct'").use {
            if (it.moveToFirst()) {
                it.getLong(0)
            } else {
                -1L
            }
        }

        // The two ids are pasted as literal result columns after the scheme's own fields.
        return dbHelper.database.rawQuery2("SELECT " +
                "sc_id, sc_code, sc_name, sc_base_name, sc_type, sc_category, sc_subcategory, sc_plan, sc_option, $directSchemeId, " +
                "$passivePlanSchemeId FROM schemes WHERE sc_id = $schemeId")
    }

    fun queryUnitsInHand(portfolioId: Long, schemeId: Long): Cursor {
        // Per lot of this portfolio and scheme up to today with a non-zero NAV: units minus
        // matched units.
        val sp = "SELECT tr_sc_id, CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - sum(sp_units)) END AS vir_units_in_hand " +
                "FROM transactions LEFT JOIN sale_per_purchase ON tr_id = sp_pu_id WHERE (tr_type = '${TransactionType.Investment.code}' OR tr_type = '${TransactionType.DividendReinvestment.code}') " +
                "AND tr_po_id = $portfolioId AND tr_sc_id = $schemeId AND tr_date <= '${today().formatIsoDate()}' AND tr_nav != 0 GROUP BY tr_id"
        // Sums the lots into sc_v_units_in_hand. A scheme with no lots gets NULL there.
        val qs = "SELECT sc_id, sc_fu_id, sc_name, sc_code, (SELECT SUM(vir_units_in_hand) FROM ($sp) ) AS sc_v_units_in_hand FROM schemes WHERE sc_id = $schemeId"
        return dbHelper.database.rawQuery2(qs)
    }

    fun getSchemeCode(schemeId: Long): String? =
            dbHelper.database.rawQuery2("SELECT sc_code FROM schemes WHERE sc_id=$schemeId").use {
                if (it.moveToFirst()) it.getString(0) else null
            }

    fun getSchemeCodesByIsin(isin: List<String>): List<String> {
        // Each ISIN becomes a quoted literal, with doubled quotes, in the IN lists.
        val isinList = isin.joinToString(",") { "'${it.replace("'", "''")}'" }
        val cursor = dbHelper.database.rawQuery2("SELECT sc_code FROM schemes WHERE sc_isin_div_payout IN ($isinList) " +
                "OR sc_isin_div_reinvestment IN ($isinList)")
        val schemes = mutableSetOf<String>()
        cursor.use {
            while (it.moveToNext()) {
                schemes.add(it.getString(0))
            }
        }
        return schemes.toList()
    }

    /**
     * Routes deletion by type: investments to deleteSipTransaction, redemptions to
     * deleteSwpTransaction, reinvestments to deleteTransactionByDate (which rematches), and
     * payouts to deleteTransaction (which does not). A missing row or a NULL type gives false.
     */
    suspend fun deleteTransaction(id: Long) = withContext(PortfolioDatabase.scope.coroutineContext) {
        val database = dbHelper.database
        val type = database.rawQuery2("SELECT tr_type FROM transactions WHERE tr_id = $id").use {
            if (it.moveToFirst()) {
                if (!it.isNull(0)) {
                    TransactionType.fromCode(it.getInt(0))
                } else {
                    null
                }
            } else {
                return@withContext false
            }
        }
        type?.let {
            when (it) {
                TransactionType.Investment -> deleteSipTransaction(database, id)
                TransactionType.Redemption -> deleteSwpTransaction(database, id)
                TransactionType.DividendReinvestment -> deleteTransactionByDate(database, id)
                TransactionType.DividendPayout -> deleteTransaction(database, id)
            }
        } ?: false
    }

    /**
     * Blank words are skipped here, unlike searchSchemes(filter). Each remaining word must match
     * sc_name or sc_base_name.
     */
    fun queryPerformance(filter: String, category: String, subCategory: String, plan: String, limit: Int): Cursor {
        val filterChars = filter.replace("!", "!!")
                .replace("%", "!%")
                .replace("_", "!_")
                .replace("'", "''")
        val args = filterChars.split(" ")
        val sb = StringBuilder()
        args.forEach {
            if (it.isNotBlank()) {
                sb.append("AND (")
                        .append("sc_name").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                        .append(" OR ").append("sc_base_name").append(" LIKE '%").append(it).append("%' ESCAPE '!' ")
                        .append(") ")
            }
        }
        // A subcategory of All, in any case, disables that filter.
        val subCategoryQuery = if (!subCategory.equals("All", true)) "AND sc_subcategory LIKE '${subCategory.replace("'", "''")}' " else ""
        // Highest three-year rolling mean first, ties broken by base name, at most limit rows.
        val qs = "SELECT sc_id, sc_base_name, sc_subcategory, pd_rolling_base_date, pd_rolling_3y_mean, pd_rolling_3y_sd, pd_rolling_3y_min, pd_rolling_3y_max FROM schemes, performance_data " +
                "WHERE sc_id = pd_sc_id $sb AND sc_plan LIKE '${plan.replace("'", "''")}' AND sc_category LIKE '${category.replace("'", "''")}' $subCategoryQuery" +
                "ORDER BY pd_rolling_3y_mean DESC, sc_base_name ASC LIMIT $limit"
        return dbHelper.database.rawQuery2(qs)
    }

    fun querySalePerPurchase(portfolioId: Long, fromDate: LocalDate, toDate: LocalDate): Cursor {
        // Here t1 is the sale and t2 the purchase. Per scheme it returns the sale value of matched
        // units at the sale's tr_e_nav and their cost at the purchase's tr_e_nav, with cost
        // counted as 0 when the purchase is a dividend reinvestment. Only sales dated in the
        // window count.
        val qs = "SELECT t1.tr_sc_id, SUM(t1.tr_e_nav * sp_units), SUM( CASE WHEN t2.tr_type = ${TransactionType.DividendReinvestment.code} " +
                "THEN 0.0 ELSE t2.tr_e_nav * sp_units END) FROM transactions t1,transactions t2,sale_per_purchase WHERE " +
                "t1.tr_id = sp_sa_id AND " +
                "  t2.tr_id = sp_pu_id AND " +
                "  t1.tr_po_id = $portfolioId AND " +
                "  t1.tr_date BETWEEN '${fromDate.formatIsoDate()}' AND '${toDate.formatIsoDate()}' GROUP BY " +
                "t1.tr_sc_id"
        return dbHelper.database.rawQuery2(qs)
    }

            suspend fun deleteSip(sipId: Long) = withContext(PortfolioDatabase.scope.coroutineContext) {
        deleteSip(dbHelper.database, sipId)
    }

    suspend fun deleteSwp(swpId: Long) = withContext(PortfolioDatabase.scope.coroutineContext) {
        deleteSwp(dbHelper.database, swpId)
    }

            /**
             * Deletes all of one scheme's data in a portfolio in one transaction, then refreshes
             * IRR. Returns true unless an exception escapes.
             */
            suspend fun deleteAllTransactions(portfolioId: Long, schemeId: Long): Boolean =
            withContext(PortfolioDatabase.scope.coroutineContext) {
                val database = dbHelper.database
                database.beginTransaction()
                try {
                    deleteAllForScheme(database, portfolioId, schemeId)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                dbHelper.portfolios.updateIrr()
                dbHelper.dispatchChange(notifyBackup = true)
                true
            }

    fun getNavUpdateVersions(): String {
        val sb = StringBuilder()
        // Distinct versions, newest first, at most 10, joined with /, for example 12/11/9. Returns
        // an empty string when no row is found.
        dbHelper.database.query(true, "schemes", arrayOf("sc_nav_update_version"), null, null, null, null,
                "sc_nav_update_version DESC", "10")
                .use {
                    if (it.moveToFirst()) {
                        sb.append(it.getString(0))
                    }
                    while (it.moveToNext()) {
                        sb.append("/").append(it.getString(0))
                    }
                }
        return sb.toString()
    }

    /**
     * Constructs the SIP query with this instance and runs it on the IO dispatcher.
     */
    internal suspend fun loadScheme(id: Long) =
            withContext(Dispatchers.IO) { SipQuery(id, this@MutualFunds)() }

    /* Count of all schemes for which transactions exist in transactions table */
    fun countSchemesWithTransactions(): Long {
        // Number of distinct schemes that have at least one transaction in any portfolio.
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
        // Redemption units per scheme summed over all portfolios, matching the purchase total,
        // which also spans all portfolios.
        val SCHEME_UNITS_AVAILABLE = "(SELECT SUM(t2.tr_units) FROM transactions t2 WHERE t1.tr_sc_id = t2.tr_sc_id AND t2.tr_type = " + TransactionType.Redemption.code + ")"
        // Optional filters restrict the result to schemes whose NAV version is below
        // schemeNavUpdateVersionTo or whose NAV date is before schemeNavAsOnMax.
        val sQuery = "SELECT sc_code, SUM(tr_units), " + SCHEME_UNITS_AVAILABLE + ", sc_nav_date FROM transactions t1, schemes " +
                "WHERE sc_id = tr_sc_id AND tr_type IN (" + TransactionType.Investment.code + "," + TransactionType.DividendReinvestment.code + ") " +
                (if (schemeNavUpdateVersionTo != null) "AND sc_nav_update_version < '" + schemeNavUpdateVersionTo + "' " else " ") +
                (if (schemeNavAsOnMax != null) "AND sc_nav_date < '" + schemeNavAsOnMax.formatIsoDate() + "' " else " ") +
                "GROUP BY tr_sc_id"

        val schemeCodes = HashSet<String>()

        dbHelper.database.rawQuery2(sQuery).use { cursor ->
            while (cursor.moveToNext()) {
                // A scheme is listed when purchases plus reinvestments minus redemptions is
                // non-zero. A NULL redemption total counts as zero.
                val netUnitsHolding = cursor.getBigDecimal(1, 4) - (cursor.getNullableBigDecimal(2, 4) ?: BigDecimal.ZERO)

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
        // Installments counted as done are rows up to today that have a NAV or have bit 0 of
        // tr_status set.
        val DONE_INSTALLMENTS = "SELECT COUNT(*) FROM transactions WHERE tr_sip_id = si_id AND tr_date <= '" + today().formatIsoDate() + "' AND (tr_nav != 0  OR tr_status & 1 != 0 )"

        // si_v_remaining is installments minus done, which is zero or negative for open-ended
        // plans. Active plans (open-ended, or with installments remaining) sort first, then by
        // scheme name.
        val SIP_SCHEME_BASE_SELECT = "SELECT si_id, sc_name, sc_base_name, sc_plan, sc_option, si_amount, si_start_date, si_installments, si_frequency, si_installments - (" + DONE_INSTALLMENTS + ") AS si_v_remaining, si_sc_id FROM schemes, sips WHERE sc_id = si_sc_id AND si_po_id = " + portfolioID + " " +
                (if (schemeID == -1L) "" else "AND si_sc_id = " + schemeID) +
                " ORDER BY si_installments = 0 OR si_v_remaining > 0 DESC , sc_name"

        // installFilter 1 keeps active plans, 2 keeps finished ones, and anything else keeps all.
        val query = "SELECT si_id, sc_name, sc_base_name, sc_plan, sc_option, si_amount, si_start_date, si_installments, si_frequency, si_v_remaining, si_installments = 0 OR si_v_remaining > 0 AS si_v_active, si_sc_id FROM ($SIP_SCHEME_BASE_SELECT)" +
                " WHERE " + when (installFilter) {
            1 -> "si_installments = 0 OR si_v_remaining > 0 "
            2 -> "si_installments != 0 AND si_v_remaining = 0 "
            else -> "1 "
        }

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
                today().formatIsoDate() + "' ORDER BY tr_date"

        // Net units across all types up to today. This total decides whether a closing value is
        // added.
        var compositeScheme_unitsHolding = BigDecimal.ZERO

        val cashFlows = ArrayList<Pair<LocalDate, Double>>()

        db.rawQuery2(query).use { cursor ->
            while (cursor.moveToNext()) { val date = cursor.getDate(0)
                val amount        = cursor.getDouble(1)
                val schemeUnits   = cursor.getNullableBigDecimal(2, 4) ?: BigDecimal.ZERO
                val transactionType = TransactionType.fromCode( cursor.getInt(3) )
                when (transactionType) {
                    TransactionType.Investment -> {
                        // Investments with zero units are left out of both the flows and the unit
                        // total.
                        if (schemeUnits.compareTo(BigDecimal.ZERO) != 0) {
                            compositeScheme_unitsHolding += schemeUnits
                            cashFlows.add(Pair(date, -amount))
                        }
                    }

                    TransactionType.Redemption,
                    TransactionType.DividendPayout -> {
                        // Redemptions and payouts are inflows, and their units (0 when NULL)
                        // reduce the holding.
                        compositeScheme_unitsHolding -=  schemeUnits
                        cashFlows.add(Pair(date, amount))
                    }

                    // Reinvested dividends add units but no cash flow.
                    TransactionType.DividendReinvestment -> {
                        compositeScheme_unitsHolding += schemeUnits
                    }
                }
            }
        }

        // No units in hand, so there is no current value to add
        if (compositeScheme_unitsHolding.compareTo(BigDecimal.ZERO) == 0)
            return cashFlows

        // Add current value from scheme table
        db.rawQuery2("SELECT sc_nav, sc_nav_date FROM schemes WHERE sc_id = $schemeId").use { cursor ->
            cursor.moveToFirst()
            val nav = if (cursor.isNull(0)) null else cursor.getDouble(0)
            val navDate = cursor.getNullableDate(1)
            // Units are still held but the scheme has no NAV, so null is returned instead of a
            // partial list.
            if (nav == null || navDate == null)
                return null

            // Closing value: 110 units at NAV 12.5 adds 1375.0 on the NAV date.
            cashFlows.add(Pair(navDate, nav * compositeScheme_unitsHolding.toDouble()))
            return cashFlows
        }
    }
    /**
     * One-row summary for one scheme: IRR; the total invested, redeemed and paid out; and sums
     * over lots of units in hand, their cost, their latest and previous values, and net gain.
     */
    fun getHoldingSummary(portfolioID: Long, schemeID: Long): Cursor {

        // Only investments up to today with a non-zero NAV count as invested. The redeemed and
        // payout totals below have no date filter.
        val GET_AMOUNT_INVESTED_SELECT = "SELECT SUM(tr_amount) FROM transactions WHERE tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND tr_type = " + TransactionType.Investment.code + " AND tr_nav != 0 AND tr_date <= '" +
                today().formatIsoDate() + "' "

        val GET_AMOUNT_DIVIDEND_AMOUNT_SELECT = "SELECT SUM(tr_amount) FROM transactions WHERE tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND tr_type = " + TransactionType.DividendPayout.code
        val GET_AMOUNT_REDEEMED_SELECT =
            "SELECT SUM(tr_amount) FROM transactions WHERE tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND tr_type = " + TransactionType.Redemption.code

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
                    TransactionType.Investment.code + " OR tr_type = " + TransactionType.DividendReinvestment.code + ") AND tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND tr_date <= '" +
                    today().formatIsoDate() + "' AND tr_nav != 0 GROUP BY tr_id"

        // The scalar subqueries are evaluated once on the single aggregated row; the per-lot sums
        // come from the grouped subquery.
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
        // Totals over all matches of this scheme in this portfolio: units sold, their cost at the
        // purchase's tr_e_nav, their value at the sale's tr_e_nav, and ir_irr_r from irr.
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
        val today = today()
        // Lots dated on or before one year ago and three years ago count toward the held-longer
        // totals.
        val oneYearSinceNow = today.minusYears(1)
        val oneYearSinceNowTxt = oneYearSinceNow.formatIsoDate()
        val threeYearsSinceNow = today.minusYears(3)
        val threeYearsSinceNowTxt = threeYearsSinceNow.formatIsoDate()

        // Example: a lot of 100 units bought two years ago with 30 matched gives 70 in hand, 70 in
        // the one-year column and 0 in the three-year column. vir_amount_invested_adjusted counts
        // reinvested lots as 0.
        val SCHEME_UNITS_IN_HOLD = // Units in hand per purchase, overall and held for more than 1y / 3y
                "SELECT tr_sc_id, " +
                        "CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - SUM(sp_units)) END AS vir_units_in_hand, " +
                        "CASE WHEN SUM(sp_units) IS NULL AND tr_date <= '" + oneYearSinceNowTxt + "' THEN tr_units WHEN tr_date <= '" + oneYearSinceNowTxt + "' THEN (tr_units - SUM(sp_units)) ELSE 0.0 END AS vir_units_in_hand_ot1y, " +
                        "CASE WHEN SUM(sp_units) IS NULL AND tr_date <= '" + threeYearsSinceNowTxt + "' THEN tr_units WHEN tr_date <= '" + threeYearsSinceNowTxt + "' THEN (tr_units - SUM(sp_units)) ELSE 0.0 END AS vir_units_in_hand_ot3y, " +
                        "CASE WHEN SUM(sp_units) IS NULL THEN tr_amount ELSE (tr_e_nav * (tr_units- SUM(sp_units))) END AS vir_amount_invested, " +
                        "CASE WHEN SUM(sp_units) IS NULL AND tr_type != " + TransactionType.DividendReinvestment.code + " THEN tr_amount WHEN tr_type != " + TransactionType.DividendReinvestment.code + " THEN (tr_e_nav * (tr_units- SUM(sp_units))) ELSE 0 END AS vir_amount_invested_adjusted " +
                        "FROM transactions LEFT JOIN sale_per_purchase ON tr_id = sp_pu_id WHERE (tr_type = '" + TransactionType.Investment.code + "' OR tr_type = '" + TransactionType.DividendReinvestment.code + "') AND tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND tr_date <= '" +
                        today.formatIsoDate() + "' AND tr_nav != 0 GROUP BY tr_id"

        // Adds the scheme's NAV fields and ir_irr_h to the summed lot columns.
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

    /**
     * Like calculateXirr but with dates. Each lot's remaining cost is an outflow, later dividends
     * on its remaining units are inflows, and the remaining units at the current NAV close the
     * series on the NAV date. Returns an empty list when there are no lots or no units left, and
     * null when units remain but the scheme has no NAV.
     */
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
                "WHERE tr_type IN(" + TransactionType.Investment.code + ", " + TransactionType.DividendReinvestment.code + ") AND tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND tr_date <= '" + today().formatIsoDate() + "' AND tr_nav != 0 GROUP BY tr_id ORDER BY tr_date,tr_id").use { cursorTrans ->
            val cashFlow = ArrayList<Pair<LocalDate, Double>>()
            // Net units in hand. They gate the empty-list return and are multiplied by the NAV for
            // the terminal value.
            var unitsInHand = BigDecimal.ZERO

            // Lots are read oldest first, by date then id.
            while (cursorTrans.moveToNext()) { val tr_date = cursorTrans.getDate(0)
                val tr_units = cursorTrans.getBigDecimal(1, 4)
                val tr_amount = cursorTrans.getDouble(2)

                // Add transactions amount
                unitsInHand += tr_units
                // 0 - tr_amount negates the lot's remaining cost.
                cashFlow.add(Pair(tr_date, 0 - tr_amount))

                // Get all dividends after this transaction
                db.rawQuery2("SELECT tr_date, tr_dividend_per_unit FROM transactions WHERE tr_po_id = " + portfolioID + " AND tr_sc_id = " + schemeID + " AND   tr_type IN (" + TransactionType.DividendReinvestment.code + "," + TransactionType.DividendPayout.code + ")" + " AND   tr_date > '" + tr_date + "'").use { cursorDividends ->
                    while (cursorDividends.moveToNext()) { val dividendDate = cursorDividends.getDate(0)
                        val dividendPerUnit = (if (cursorDividends.isNull(1)) null else cursorDividends.getDouble(1)) ?: 0.0
                        // Dividends are credited on the lot's remaining units. A NULL per-unit
                        // value gives 0.
                        val dividendReceived = tr_units.toDouble() * dividendPerUnit

                        cashFlow.add(Pair(dividendDate, dividendReceived))
                    }
                }
            }

            // No flows, or a zero unit total, returns an empty list even when the NAV is known.
            if (cashFlow.isEmpty() || unitsInHand.compareTo(BigDecimal.ZERO) == 0)
                return emptyList()

            // Add current value from scheme table
            if (nav == null || navDate == null)
                return null

            // Closing value of all units still held at the current NAV.
            val capital_gain = unitsInHand.toDouble() * nav!!
            cashFlow.add(Pair(navDate!!, capital_gain))

            return cashFlow
        }
    }

    /**
     * Cash flows dated between fromDate and toDate inclusive, with no closing value. Investments
     * are outflows, redemptions and payouts are inflows, and reinvestments are skipped. The dates
     * are quoted with sqlEscapeString.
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
                        // Investments with zero or NULL units are left out.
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
                    + "AND tr_date <= '" + toDate.formatIsoDate() + "' "
                    + "AND tr_nav != 0 "
                    + "GROUP BY tr_id "
                    + "ORDER BY tr_date,tr_id")
        dbHelper.database.rawQuery2(sql).use { c ->
            var buyNAV: Double
            // NAV on fromDate or up to 7 days before it, interpolated values allowed. Falls back
            // to 0.0 when none is found, which gives older lots no cost.
            val startNAVPair = findNearestNav(
                schemeId,
                fromDate,
                isAdmin = true,
                backward = true
            )
            buyNAV = startNAVPair?.second ?: 0.0
            var endNAV = 0.0
            // Closing NAV found the same way at toDate, or 0.0 when none is found.
            val endNAVPair = findNearestNav(
                schemeId,
                toDate,
                isAdmin = true,
                backward = true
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
                val type = TransactionType.fromCode(c.getInt(4))
                // Lots fully matched to sales have nothing left and are skipped.
                if (units.compareTo(BigDecimal.ZERO) <= 0) {
                    continue
                }
                total = total.add(units)
                // Older lots are priced at buyNAV on fromDate. Example: 50 remaining units with
                // buyNAV 20.0 give (fromDate, -1000.0).
                if (date isOnOrBefore fromDate) {
                    result.add(Pair(fromDate, -units.toDouble() * buyNAV))
                } else if (type !== TransactionType.DividendReinvestment) {
                    // Later purchases use their own tr_e_nav. Later reinvestments add units to the
                    // closing value but no outflow.
                    result.add(Pair(date, -nav * units.toDouble()))
                }
            }
            // Closing flow: all remaining units at endNAV on toDate, added only when some units
            // remain.
            if (total.compareTo(BigDecimal.ZERO) > 0) {
                result.add(Pair(toDate, total.toDouble() * endNAV))
            }
            return result
        }
    }

    /**
     * Runs the SWP query for swpId on the IO dispatcher and returns its plan.
     */
    internal suspend fun loadPortfolio(swpId: Long): SystematicPlan =
            withContext(Dispatchers.IO) { SwpQuery(swpId, this@MutualFunds)() }

    fun getDistinctTransactionDates(
        portfolioId: Long,
        schemeId: Long,
        startDate: String
    ): Cursor {
        // Distinct transaction dates from startDate up to today inclusive, ascending. Quotes in
        // startDate are doubled.
        val sql: String = ("SELECT DISTINCT tr_date FROM transactions WHERE "
                + "tr_po_id = '" + portfolioId + "' "
                + "AND tr_sc_id = '" + schemeId + "' "
                + "AND tr_date BETWEEN '" + startDate.replace("'", "''") + "' AND '" + today().formatIsoDate() + "' "
                + "ORDER BY tr_date ASC")
        return dbHelper.database.rawQuery2(sql)
    }

    fun getSwpList(portfolioId: Long, schemeId: Long, type: Int): Cursor {
        // which swps have transactions
        val swpWithActiveTrxns =
            ("SELECT COUNT(*) FROM transactions WHERE "
                    + "tr_swp_id = sw_id AND tr_date <= '" + today().formatIsoDate() + "' "
                    + "AND (tr_nav != 0 "
                    + " OR tr_status & 1 != 0 )"
                    )
        // Same remaining-installment logic as getSipCursor, for SWPs. Done rows are those up to
        // today with a NAV or with bit 0 of tr_status set, and active plans sort first.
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
            1 -> "sw_installments = 0 OR sw_v_installments_remaining > 0 "
            2 -> "sw_installments != 0 AND sw_v_installments_remaining = 0 "
            else -> "1 "
        }
        // type 1 keeps active plans, 2 keeps finished ones, and anything else keeps all.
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

    /**
     * Sum of payouts and reinvestments over all dates. The 0.0 fallback covers only a missing row.
     */
    fun getDividendTotal(portfolioId: Long, schemeId: Long): Double {
        val sql: String = ("SELECT SUM(tr_amount) "
                + "FROM transactions "
                + "WHERE tr_sc_id = " + schemeId + " "
                + "AND tr_po_id = " + portfolioId + " "
                + "AND tr_type IN (" + TransactionType.DividendReinvestment.code + ","
                + TransactionType.DividendPayout.code + ")")
        dbHelper.database.rawQuery2(sql).use { c ->
            return if (c.moveToFirst()) c.getDouble(0) else 0.0
        }
    }

    /**
     * Sums getDividendAccrued for each scheme that has transactions in the portfolio.
     */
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
        // A subcategory of All disables that filter. orderKey is quoted as an identifier, with
        // embedded double quotes doubled, and sorted descending.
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

    /**
     * Dividends earned by the units still held from each investment: remaining units times each
     * later dividend per unit, rounded to 4 decimals. Reinvestment lots are not included. Example:
     * 60 remaining units with later dividends of 0.5 and 0.25 give 30.0000 + 15.0000 = 45.0000.
     */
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
                // Remaining units are the lot's units minus all its matches. NULL matches count as
                // 0.
                units = units.subtract(
                    redeemedUnits ?: BigDecimal.ZERO
                )
                // Dividends dated strictly after the purchase date, with no upper bound.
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
                        val dpu = if (c.isNull(0)) null else c.getDouble(0)
                        // Each per-unit value is rounded half-up to 4 decimals before multiplying,
                        // and the running sum is kept at scale 4.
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

    /**
     * Performance search with word filters on name and base name, exact plan and category, an
     * optional subcategory, and a trailing-return ordering.
     */
    fun searchSchemes(
        filter: String,
        category: String,
        subCategory: String,
        plan: String,
        orderKey: String,
        limit: Int
    ): Cursor {
        val where = StringBuilder()
        for (s in filter
            .replace("!", "!!")
            .replace("%", "!%")
            .replace("_", "!_")
            .replace("'", "''")
            .split(" ")) {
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
        // Each orderKey falls back through shorter periods and then the base name. Example:
        // pd_trailing_5y orders by 5y, then 3y, then 1y, then name. An unknown key sorts by base
        // name only.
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
        // A subcategory of All, in any case, adds no filter.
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

    /**
     * Dividends earned on units already sold. For each match, its units are multiplied by every
     * dividend per unit dated after the purchase and on or before the sale. Unlike
     * getDividendAccrued, the sum is not rescaled.
     */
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
                        // Per-unit values are rounded half-up to 4 decimals, with NULL counting as
                        // 0.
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
        // Every transaction up to today, joined to its portfolio and scheme names, sorted by
        // portfolio name ignoring case, then by scheme and date.
        val sql: String = (
                "SELECT po_name, sc_name, tr_type, tr_date, "
                        + "tr_amount, tr_charges, tr_units, tr_nav, tr_sip_id, tr_swp_id, sc_nav, sc_nav_date "
                        + "FROM transactions, portfolios, schemes "
                        + "WHERE tr_po_id = po_id "
                        + "AND tr_sc_id = sc_id "
                        + "AND tr_date <= '" + today().formatIsoDate() + "' "
                        + "ORDER BY po_name COLLATE NOCASE, sc_name, tr_date")
        return dbHelper.database.rawQuery2(sql)
    }

    fun getDividendPayoutTotal(
        portfolioId: Long,
        schemeId: Long,
        fromDate: String,
        toDate: String
    ): Double {
        // Payout total between the two dates inclusive. Quotes in the dates are doubled.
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
        // tr_v_units_redeemed is the units matched from each row, or NULL when nothing is matched
        // from it. Rows after today are hidden, and rows on the same date are ordered by type.
        val sql: String = ("SELECT tr_id, tr_type, tr_date, "
                + "tr_amount, tr_units, tr_nav, "
                + "tr_e_nav, tr_net_gain, tr_net_gain_ratio, (SELECT SUM(sp_units) FROM sale_per_purchase WHERE sp_pu_id=tr_id) AS tr_v_units_redeemed, tr_sip_id, tr_swp_id, tr_status "
                + "FROM transactions "
                + "WHERE tr_po_id = '" + portfolioId + "' "
                + "AND tr_sc_id = '" + schemeId + "' "
                + "AND tr_date <= '" + today().formatIsoDate() + "' "
                + "ORDER BY tr_date" + (if (descending) " DESC" else " ASC") + ",tr_type")
        return dbHelper.database.rawQuery2(sql)
    }

    fun getValueOn(portfolioId: Long, schemeId: Long, date: LocalDate): Double {
        // Returns the net units held on the date, from unitsHeldOn; no NAV is applied.
        return unitsHeldOn(dbHelper.database, portfolioId, schemeId, date)
    }

    fun getDividendPayoutsByScheme(
        portfolioId: Long,
        fromDate: LocalDate,
        toDate: LocalDate
    ): Cursor {
        // Payout totals per scheme in the date range (inclusive), ordered by scheme name.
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
                    + "AND tr_date BETWEEN '" + fromDate.formatIsoDate() + "' AND '" + toDate.formatIsoDate() + "' "
                    + "GROUP BY tr_sc_id "
                    + "ORDER BY sc_name")
        return dbHelper.database.rawQuery2(sql)
    }

    fun getRedemptionTotal(
        portfolioId: Long, schemeId: Long,
        fromDate: String, toDate: String
    ): Double {
        // Redemption amounts between the two dates inclusive. Quotes in the dates are doubled.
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

    fun getPendingSips(): Cursor {
        // Investments dated up to today that have no NAV yet and do not have bit 0 of tr_status
        // set, ordered by scheme code.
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
                + "AND tr_date <= '" + today().formatIsoDate() + "' "
                + "AND tr_nav = 0 "
                + "AND tr_status & 1 = 0 "
                + "ORDER BY sc_code")
        return dbHelper.database.rawQuery2(query)
    }

    fun getPendingSwps(): Cursor {
        // Redemptions up to today with no NAV and bit 0 clear, ordered by scheme code.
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
                + "AND tr_date <= '" + today().formatIsoDate() + "' "
                + "AND tr_nav = 0 "
                + "AND tr_status & 1 = 0 "
                + "ORDER BY sc_code")
        return dbHelper.database.rawQuery2(query)
    }

    fun getSaleValueTotals(
        portfolioId: Long, schemeId: Long,
        fromDate: String, toDate: String
    ): Pair<Double, Double>? {
        // Here t1 is the purchase and t2 the sale. Returns cost at the purchase's tr_e_nav (0 for
        // reinvested lots) and sale value at the sale's tr_e_nav, for sales in the window.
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
        // The aggregate returns one row even when there are no matches.
        dbHelper.database.rawQuery2(sql).use { c ->
            return if (c.moveToFirst()) c.getDouble(0) to c.getDouble(1) else null
        }
    }

    fun firstTransactionDate(portfolioId: Long): LocalDate? {
        // Earliest transaction date of the portfolio, or null when it has none.
        return dbHelper.database.rawQuery2(
            "SELECT MIN(tr_date) FROM transactions WHERE tr_po_id = $portfolioId"
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getNullableDate(0)
        }
    }

    fun hasSchemeUpdate(scheme: String, version: Long): Boolean {
        // True when a scheme with this code has a NAV version below version. The code is compared
        // with LIKE after its quotes are doubled.
        return dbHelper.database.rawQuery2(
            "SELECT sc_id FROM schemes WHERE sc_code LIKE '${scheme.replace("'", "''")}' AND sc_nav_update_version < ${version}"
        ).use { cursor ->
            cursor.moveToFirst()
        }
    }

    /**
     * Inserts a payout and recomputes dividend ratios and gains in one transaction. No rematching
     * is done.
     */
    suspend fun addDividendPayout(portfolioId: Long, schemeId: Long, date: LocalDate, amount: Double): Result = withContext(PortfolioDatabase.scope.coroutineContext){
        val db = dbHelper.database
        var result = Result.failure()
        db.beginTransaction()
        try {
            val txId = TransactionDao.insertTransaction(
                db,
                type = TransactionType.DividendPayout,
                date = date,
                schemeId = schemeId,
                policyId = portfolioId,
                amount = amount
            )
            // -1 means the insert failed, and the transaction then ends unmarked.
            if (txId != -1L) {
                updateDividendRatios(db, portfolioId, schemeId)
                recalcAllRedemptions(db, portfolioId, schemeId)
                result = Result.success()
                db.setTransactionSuccessful()
            }
        } finally {
            db.endTransaction()
        }
        if (result.isSuccess) {
            dbHelper.dispatchChange(notifyBackup = true)
            dbHelper.portfolios.updateIrr()
        }
        result
    }

    /**
     * Reinvestments up to today still missing an amount or a dividend per unit, newest first
     * within each scheme code.
     */
    fun getPendingDividendReinvestments(): Cursor = dbHelper.database.rawQuery2(
        "SELECT tr_id, tr_date, tr_units, tr_nav, sc_code FROM schemes, transactions " +
                "WHERE sc_id = tr_sc_id AND tr_type = ${TransactionType.DividendReinvestment.code} AND " +
                "tr_date <= '${today().formatIsoDate()}' AND " +
                "(tr_amount = 0 OR tr_dividend_per_unit IS NULL) ORDER BY sc_code, tr_date DESC"
    )

    /**
     * Predicts the next installment of a SIP as (date, amount), using the same schedule rules as
     * processSip but measured against today instead of the last working day, and without writing
     * anything. Returns null for a missing or completed plan or an unknown frequency, and the
     * start date when the plan has not started.
     */
    fun getNextSipInstallment(sipId: Long): Pair<LocalDate, Double>? {
        dbHelper.database.rawQuery2(
        "SELECT si_start_date, si_installments, si_frequency, si_custom_frequency, si_amount, " +
                "(SELECT COUNT(*) FROM transactions WHERE tr_sip_id = si_id)" +
                "FROM sips WHERE si_id = $sipId"
    ).use { c ->
        if (!c.moveToFirst())
            return null

        var date = c.getDate(0)
        val installments = c.getInt(1)
        val frequency = c.getString(2)
        val customFrequency = c.getString(3)
        val amount = c.getDouble(4)
        var installmentsPaid = c.getInt(5)

        if (installments != 0 && installments == installmentsPaid)
            return null

        val today = today()
        // The start is in the future, so the first installment is the start itself.
        if (date.isAfter(today))
            return date to amount

        if (frequency.equals("custom", ignoreCase = true)) {
            val installmentDates = mutableListOf<LocalDate>()
            // Days of the month from the space-separated list, sorted and distinct. A non-integer
            // part throws NumberFormatException.
            val days =
                customFrequency.split(" ").fold(sortedSetOf<Int>()) { acc, cur -> acc.add(cur.toInt());acc }

            // Walks month by month through the configured days of the month
            var installmentDate = date
            do {
                for (day in days) {
                    // installmentDate stays within the walked month, so the month length does not
                    // change during this loop.
                    if (day < 1 || day > installmentDate.dayOfMonth().maximumValue)
                        continue

                    installmentDate = installmentDate.withDayOfMonth(day)

                    // Configured days before the start in the first month are skipped.
                    if (installmentDate < date)
                        continue

                    // Returns the first listed date after today. The count test ends the walk once
                    // the listed dates reach the installment count. Example: start 10 January,
                    // days 1 and 15, today 20 January returns 1 February.
                    if (installmentDate.isAfter(today) || (installments != 0 && installmentDates.size == installments))
                        return installmentDate to amount

                    installmentDates.add(installmentDate)
                }

                // plusMonths keeps the day when possible; the next pass resets it to each
                // configured day.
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

            // Replays the paid installments with the weekend rule, leaving date on installment
            // number paid+1.
            if (frequency == "Daily") {
                // Installments falling on a weekend move to the following Monday
                repeat(installmentsPaid) {
                    date = date.plus(period)
                    if (date.dayOfWeek == DateTimeConstants.SATURDAY)
                        date = date.plus(period.multipliedBy(2))
                    else if (date.dayOfWeek == DateTimeConstants.SUNDAY)
                        date = date.plus(period)
                }

                // Steps one installment at a time until a date lies after today or the count is
                // reached. Example: with installments 5, 3 paid and all due, the loop returns the
                // fifth installment's date.
                while (true) {
                    if (date.isAfter(today))
                        return date to amount

                    // ++installmentsPaid counts the installment at date. Reaching the total
                    // returns that last date.
                    if ((++installmentsPaid >= installments) && installments != 0)
                        return date to amount

                    date = date.plus(period)
                    if (date.dayOfWeek == DateTimeConstants.SATURDAY)
                        date = date.plus(period.multipliedBy(2))
                    else if (date.dayOfWeek == DateTimeConstants.SUNDAY)
                        date = date.plus(period)
                }
            } else {
                // Non-daily dates are start plus paid periods. Example: monthly from 5 January
                // with 2 paid and today 20 March: 5 March is due, then 5 April lies after today
                // and is returned.
                var nextInstallmentDate = date
                while (installmentsPaid < installments || installments == 0) {
                    nextInstallmentDate = date.plus(period.multipliedBy(installmentsPaid))
                    if (nextInstallmentDate.isAfter(today))
                        break

                    ++installmentsPaid
                }
                // When the loop ends on the count, this is the last installment's date, even if it
                // is not after today.
                return nextInstallmentDate to amount
            }
        }
    }
    }

    /**
     * Inserts a reinvestment and rematches redemptions from its date, since its units form a new
     * lot that sales may take. Then recomputes ratios and gains, committing only if all steps
     * succeed.
     */
    suspend fun addDividendReinvestment(
        portfolioId: Long,
        schemeId: Long,
        date: LocalDate,
        units: Double,
        nav: Double
    ): Result = withContext(PortfolioDatabase.scope.coroutineContext){
        val db = dbHelper.database
        var result = Result.failure()
        db.beginTransaction()
        try {
            val txId = TransactionDao.insertTransaction(
                db,
                type = TransactionType.DividendReinvestment,
                date = date,
                schemeId = schemeId,
                policyId = portfolioId,
                units = units,
                nav = nav
            )

            if (txId != -1L) {
                // Rematching must succeed before the ratios and gains are refreshed; otherwise the
                // insert rolls back.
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
            dbHelper.dispatchChange(notifyBackup = true)
            dbHelper.portfolios.updateIrr()
        }
        result
    }

    /**
     * Portfolio holdings per scheme, grouped and sorted for display. Per-lot values are summed per
     * scheme, while IRRs, payouts and redemption totals come from scalar subqueries.
     */
    fun queryHoldingsSorted(
        portfolioId: Long,
        groupBy: Int,
        sortBy: Int,
        ascSort: Boolean
    ): Cursor {
        val drCode = TransactionType.DividendReinvestment.code
        // Per lot: units in hand, their cost, and their cost again with reinvestment lots counted
        // as 0.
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
                    "AND tr_date <= '${today().formatIsoDate()}' " +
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

        // sc_v_nav_change_percent is (nav - prev) / prev, which SQLite makes NULL when the
        // previous NAV is 0. The first ORDER BY key, tr_v_units_in_hand_cost < 1, is 0 for schemes
        // with at least 1 of cost still held, so those come before closed ones.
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
                    // groupBy 1 and 2 add category and subcategory keys, and 3 and 4 add their _s
                    // columns. Other values add no grouping key.
                    1 -> ", sc_category"
                    2 -> ", sc_category, sc_subcategory"
                    3 -> ", sc_category_s"
                    4 -> ", sc_category_s, sc_subcategory_s"
                    else -> ""
                }

        // sortBy chooses the final key, using closed-position values for schemes with cost below
        // 1: 0 sorts by name, 1 by cost then value, 2 by IRR, 3 by NAV change, 4 by value.
        query += when (sortBy) {
            0 -> ", sc_name COLLATE NOCASE " + if (ascSort) "ASC " else "DESC "
            // Closed schemes sort by total invested, and then all share 1 as the second key.
            1 -> ", CASE WHEN tr_v_units_in_hand_cost < 1 THEN SUM(tr_amount) ELSE tr_v_units_in_hand_cost END " +
                    (if (ascSort) " ASC " else " DESC ") +
                    ", CASE WHEN tr_v_units_in_hand_cost < 1 THEN 1 ELSE tr_v_units_in_hand * sc_nav END " +
                    (if (ascSort) "ASC " else "DESC ")
            2 -> ", CASE WHEN tr_v_units_in_hand_cost < 1 THEN ir_irr_o ELSE ir_irr_h END " + if (ascSort) " ASC " else " DESC "
            3 -> ", CASE WHEN tr_v_units_in_hand_cost < 1 THEN ir_irr_o ELSE sc_v_nav_change_percent END " + if (ascSort) "ASC " else "DESC "
            4 -> ", CASE WHEN tr_v_units_in_hand_cost < 1 THEN SUM(tr_amount) ELSE tr_v_units_in_hand * sc_nav END " + if (ascSort) "ASC " else "DESC "
            else -> ""
        }

        return dbHelper.database.rawQuery2(
            query
        )
    }

    /**
     * Same prediction as getNextSipInstallment, for a SWP. Returns null for a missing or finished
     * plan or an unknown frequency, the start date if the plan has not started, and otherwise the
     * first date after today or the last installment's date.
     */
    fun getNextSwpInstallment(swpId: Long): Pair<LocalDate, Double>? {
        dbHelper.database.rawQuery2(
            "SELECT sw_start_date, sw_installments, sw_frequency, sw_custom_frequency, sw_amount, " +
                    "(SELECT COUNT(*) FROM transactions WHERE tr_swp_id = sw_id)" +
                    "FROM swps WHERE sw_id = $swpId"
        ).use { c ->
            if (!c.moveToFirst())
                return null

            var date = c.getDate(0)
            val installments = c.getInt(1)
            val frequency = c.getString(2)
            val customFrequency = c.getString(3)
            val amount = c.getDouble(4)
            var installmentsPaid = c.getInt(5)

            // A fixed SWP with every installment stored has no next one.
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

                        // First custom date after today, or the stop when the listed dates reach
                        // the count.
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

                        // Reaching the installment total returns the last installment's date.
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
                        // Installment n falls on start plus n periods, so month-end starts do not
                        // drift.
                        nextInstallmentDate = date.plus(period.multipliedBy(installmentsPaid))
                        if (nextInstallmentDate.isAfter(today))
                            break

                        ++installmentsPaid
                    }
                    return nextInstallmentDate to amount
                }
            }
        }
    }

    /**
     * Wraps insertInvestment in a transaction and refreshes only after a commit.
     */
    suspend fun addInvestment(
        portfolioId: Long,
        schemeId: Long,
        date: LocalDate,
        amount: Double,
        charges: Double,
        nav: Double,
        units: Double
    ): Result = withContext(PortfolioDatabase.scope.coroutineContext){
        val db = dbHelper.database
        var result = Result.failure()
        db.beginTransaction()
        try {
            if (insertInvestment(db, portfolioId, schemeId, date, amount, charges, nav, units)) {
                db.setTransactionSuccessful()
                result = Result.success()
            }
        } finally {
            db.endTransaction()
        }
        if (result.isSuccess) {
            dbHelper.dispatchChange(notifyBackup = true)
            dbHelper.portfolios.updateIrr()
        }
        result
    }

    fun queryPortfolioSummary(poId: Long): Cursor {
        // Cost still held, with reinvestment lots counted as 0.
        val strAmount = "CASE WHEN SUM(sp_units) IS NULL AND tr_type != ${TransactionType.DividendReinvestment.code} THEN tr_amount " +
                "WHEN tr_type != ${TransactionType.DividendReinvestment.code} THEN (tr_e_nav * (tr_units - SUM(sp_units))) " +
                "ELSE 0 END"

        // These totals cover all dates, the investment total only up to today; no year window is
        // applied.
        val strInvestmentThisFinancialYear = "SELECT SUM(tr_amount) FROM transactions " +
                "WHERE tr_po_id = $poId AND tr_type = ${TransactionType.Investment.code} " +
                "AND tr_date <= '${today().formatIsoDate()}' "

        val strDividendPayoutThisFinancialYear = "SELECT SUM(tr_amount) FROM transactions " +
                "WHERE tr_po_id = $poId AND tr_type = ${TransactionType.DividendPayout.code}"

        val strRedemptionThisFinancialYear = "SELECT SUM(tr_amount) FROM transactions " +
                "WHERE tr_po_id = $poId AND tr_type = ${TransactionType.Redemption.code}"

        val strPortfolioName = "SELECT po_name FROM portfolios WHERE po_id = $poId"
        val queryPerformanceIrr = "SELECT po_irr_mf_h FROM portfolios WHERE po_id = $poId"

        // Per-lot cost, adjusted cost, latest and previous value, and gain, summed by the outer
        // query.
        val strValues = "SELECT " +
                "  CASE WHEN SUM(sp_units) IS NULL THEN tr_amount ELSE (tr_e_nav * (tr_units - SUM(sp_units))) END AS vir_amount_invested, " +
                "$strAmount AS vir_amount_invested_adjusted, " +
                "  (sc_nav * CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - SUM(sp_units)) END) AS vir_latest_value, " +
                "  (sc_nav_prev * CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - SUM(sp_units)) END) AS vir_prev_value, " +
                "  (CASE WHEN SUM(sp_units) IS NULL THEN tr_units ELSE (tr_units - SUM(sp_units)) END * sc_nav) - " +
                "  CASE WHEN SUM(sp_units) IS NULL THEN tr_amount ELSE (tr_e_nav * (tr_units - SUM(sp_units))) END AS vir_net_gain " +
                "FROM transactions " +
                "LEFT JOIN sale_per_purchase ON tr_id = sp_pu_id, schemes " +
                "WHERE sc_id = tr_sc_id AND (tr_type = ${TransactionType.Investment.code} OR tr_type = ${TransactionType.DividendReinvestment.code}) " +
                "AND tr_po_id = $poId " +
                "AND tr_date <= '${today().formatIsoDate()}' " +
                "AND tr_nav != 0 " +
                "GROUP BY tr_id"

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
        // COUNT(*) gives one row, so moveToFirst is not tested.
        val cursor: Cursor = dbHelper.database.rawQuery2("SELECT COUNT(*) FROM performance_data")
        cursor.use { c ->
            c.moveToFirst()
            return c.getInt(0) == 0
        }
    }


    /**
     * Investment amounts between the two dates inclusive.
     */
    fun sumInvestedBetween(
        poId: Long,
        scId: Long,
        fromDate: String,
        toDate: String,
    ): Double {
        val query =
            "SELECT SUM(tr_amount) " +
                    "FROM transactions " +
                    "WHERE tr_sc_id = $scId AND " +
                    "  tr_po_id = $poId AND " +
                    "  tr_type = ${TransactionType.Investment.code} AND " +
                    "  tr_date BETWEEN '$fromDate' AND '$toDate'"
        return dbHelper.database.rawQuery2(query).use { cursor ->
            if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0
        }
    }

    internal suspend fun addTransactionAsync(plan: SystematicPlan): Result {
        return PortfolioDatabase.scope.coroutineContext.let { context ->
            withContext(context) {
                // Runs the save action for the plan on the database scope's context.
                SaveSystematicPlanAction(plan, this@MutualFunds)()
            }
        }
    }

    /**
     * Runs [processSips] inside a single database transaction and commits it only when that succeeds.
     */
    fun recalculateAll() {
        // SIP counterpart of rebuildAll: generates due installments for every SIP in one
        // transaction, committed only if all plans succeed.
        val db = dbHelper.database
        db.beginTransaction()
        try {
            if (processSips(db, -1)) {
                db.setTransactionSuccessful()
            }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * SIP counterpart of stopSwp. Deletes the plan when nothing is dated up to today; otherwise
     * fixes its count at the number so dated, deleting newer rows.
     */
    suspend fun stopSip(sipId: Long): Boolean {
        return withContext(Dispatchers.IO) {
            val db = dbHelper.database
            val query =
                "SELECT COUNT(*) FROM transactions WHERE tr_sip_id = $sipId AND tr_date <= '${today().formatIsoDate()}'"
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
                    updateSipInstallments(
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
        const val LIMIT = 8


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
            // Each purchase or reinvestment lot dated on or before the redemption, with its units
            // and the units already matched by earlier redemptions, oldest first by date then id.
            val queryOldestRemaining =
                "SELECT tr_id, tr_date, tr_units, SUM (sp_units) FROM transactions " +
                        "LEFT JOIN sale_per_purchase ON tr_id = sp_pu_id " +
                        "WHERE (tr_type = ${TransactionType.Investment.code} OR tr_type = ${TransactionType.DividendReinvestment.code}) " +
                        "AND tr_po_id = $poId " +
                        "AND tr_sc_id = $scId " +
                        "AND tr_date <= '$redemptionDate' " +
                        "GROUP BY tr_id " +
                        "ORDER BY tr_date,tr_id "

            val unitsByPurchaseId = mutableListOf<Pair<Long, BigDecimal>>()

            // Redeemed units as a BigDecimal of the double, rounded half-up to 4 decimals.
            var qUnitsReedemed = BigDecimal(redemptionUnits).setScale(4, RoundingMode.HALF_UP)

            var firstPurchaseDate: LocalDate? = null

            // units that can be sold from each purchase (oldest first)
            database.rawQuery2(queryOldestRemaining).use {
                while (it.moveToNext()) {
                    val trId = it.getLong(0)
                    val trDate = it.getDate(1)
                    val trUnits = it.getBigDecimal(2, 4)
                    val soldUnits = it.getNullableBigDecimal(3, 4) ?: BigDecimal.ZERO

                    // Units still free in this lot. Fully used lots are skipped.
                    val diffUnits = trUnits.subtract(soldUnits)

                    // There might be no diffUnits, skip
                    if (diffUnits <= BigDecimal.ZERO) {
                        continue
                    }

                    if (firstPurchaseDate == null) {
                        firstPurchaseDate = trDate
                    }

                    // This lot covers the rest, so only what is needed is taken and the loop
                    // stops. Example: redeeming 120 units against free lots of 100 and 50 takes
                    // all 100, then 20 from the second lot.
                    if (diffUnits > qUnitsReedemed) {
                        unitsByPurchaseId.add(Pair(trId, qUnitsReedemed))
                        qUnitsReedemed = BigDecimal.ZERO
                        break
                    }

                    // The whole lot is consumed, and the loop moves to the next one.
                    qUnitsReedemed = qUnitsReedemed.subtract(diffUnits)
                    unitsByPurchaseId.add(Pair(trId, diffUnits))
                }
            }
            // Not enough free units: returns before any insert, so this call writes no match rows.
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
                // A failed insert returns false with earlier rows of this redemption already
                // written. The caller's transaction has to roll them back.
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
            // Each match row of one redemption: purchase date and cost at the purchase's tr_e_nav,
            // sale date and value at the sale's tr_e_nav, and the units.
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

                    // The gain of a match is the sale value minus the purchase cost.
                    gains += a - e

                    // The purchase cost is an outflow on the purchase date, and the sale value an
                    // inflow on the sale date.
                    dates.add(Pair(s.parseLocalDateStrict(), 0 - e))

                    dates.add(Pair(sellDates.parseLocalDateStrict(), a))

                    // Dividends after the purchase and up to the sale, credited on the matched
                    // units.
                    val queryDividends =
                        "SELECT tr_date, tr_dividend_per_unit " +
                                "FROM transactions " +
                                "WHERE tr_po_id = $poId " +
                                "AND tr_sc_id = $scId " +
                                "AND   tr_type IN (${TransactionType.DividendReinvestment.code},${TransactionType.DividendPayout.code}) " +
                                "AND   tr_date > '$s' " +
                                "AND tr_date <= '$sellDates'"

                    val c1: Cursor = database.rawQuery2(queryDividends)
                    c1.use {
                        while (c1.moveToNext()) {
                            val trDate = c1.getDate(0)
                            val dividendPerUnit = if (c1.isNull(1)) null else c1.getDouble(1)
                            // Example: 20 units bought at 10.0 and sold at 12.0, with one 0.5
                            // dividend, give a gain of 40.0 + 10.0 = 50.0 and flows of -200.0,
                            // +240.0 and +10.0.
                            val dividends = (dividendPerUnit ?: 0.0) * units
                            gains += dividends
                            dates.add(Pair(trDate, dividends))
                        }
                    }
                }
                // A redemption without matches gets gain 0.0 and whatever Xirr returns for an
                // empty list.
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
            // Dates are compared as text, including the given date.
            val dateString = date.formatIsoDate()
            val total = db.rawQuery2(
                "SELECT SUM(tr_units) FROM transactions " +
                        "WHERE tr_po_id = $poId AND tr_sc_id = $scId " +
                        "AND tr_type IN (${TransactionType.Investment.code}," +
                        "${TransactionType.DividendReinvestment.code}) " +
                        "AND tr_date <= '$dateString' "
            ).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getDouble(0) else null }
            val redeemed = db.rawQuery2(
                "SELECT SUM(tr_units) FROM transactions " +
                        "WHERE tr_po_id = $poId AND tr_sc_id = $scId " +
                        "AND tr_type = ${TransactionType.Redemption.code} " +
                        "AND tr_date <= '$dateString' "
            ).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getDouble(0) else null }
            // NULL sums count as 0. Example: 150 units bought and reinvested with 40 redeemed
            // gives 110.0.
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
            // Every redemption redone here gives up its lots first, so a later one's old
            // allocation can't hold lots that an earlier one now takes.
            db.delete("sale_per_purchase", "sp_sa_id IN (SELECT tr_id FROM transactions " +
                    "WHERE tr_type = ? AND tr_po_id = ? AND tr_sc_id = ? AND tr_date >= ?)",
                arrayOf(TransactionType.Redemption.code.toString(), poId.toString(), scId.toString(), fromDate ?: ""))
            // Redemptions from fromDate on (all of them when it is null), oldest first by date
            // then id. Each one therefore sees the matches of the earlier ones through
            // allocateSale's SUM.
            db.rawQuery2(
                "SELECT tr_id, tr_units, tr_date FROM transactions " +
                        "WHERE tr_type = ${TransactionType.Redemption.code} " +
                        "AND tr_po_id = $poId AND tr_sc_id = $scId " +
                        (if (fromDate == null) "" else "AND tr_date >= '$fromDate' ") +
                        "ORDER BY tr_date,tr_id"
            ).use { c ->
                while (c.moveToNext()) {
                    val redemptionTrId = c.getLong(0)
                    val redemptionUnits = c.getDouble(1)
                    val redemptionDate = c.getString(2)
                    // Clears this redemption's matches right before it is reallocated.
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
                            // Stops at the first redemption that cannot be covered. false makes
                            // callers roll back.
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
            // Converts the date to the text form compared against tr_date.
            return recalcRedemptions(
                db,
                poId,
                scId,
                fromDate.formatIsoDate()
            )
        }

        /**
         * Recalculates the dividend per unit of every dividend transaction of a scheme
         * from the units held on the day before the dividend.
         */
        fun updateDividendRatios(db: SQLiteDatabase, portfolioId: Long, schemeId: Long) {
            // Every payout and reinvestment of the portfolio and scheme, oldest first.
            db.rawQuery2(
                "SELECT tr_id, tr_date, tr_amount FROM transactions WHERE tr_po_id = $portfolioId AND tr_sc_id = $schemeId " +
                        "AND   tr_type IN (${TransactionType.DividendReinvestment.code},${TransactionType.DividendPayout.code}) " +
                        "ORDER BY tr_date"
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val trId = cursor.getLong(0)
                    val trDate = cursor.getDate(1)
                    val trAmount = cursor.getDouble(2)
                    // Units held on the previous day count, so units from a reinvestment on the
                    // dividend date itself are excluded.
                    val dividendTransactionDate = trDate.minusDays(1)

                    val unitsHeld = unitsHeldOn(db, portfolioId, schemeId, dividendTransactionDate)
                    // Example: 500.0 paid on 1000 units gives 0.5. A zero amount or zero units
                    // gives 0.
                    val dividendRatio = if (trAmount != 0.0 && unitsHeld != 0.0) trAmount / unitsHeld else 0.0

                    // Rounded half-up to 4 decimals and stored as text.
                    val ratioStr = dividendRatio.roundHalfUp(4).toString()

                    TransactionDao.updateDividendPerUnit(db, trId, ratioStr)
                }
            }
        }

        /**
         * Recalculates net gain and its ratio for every redemption in [poId]/[scId].
         */
        fun recalcAllRedemptions(db: SQLiteDatabase, poId: Long, scId: Long) {
            // Every redemption of the portfolio and scheme, whatever its date, oldest first. Each
            // gain reads only its own matches, so the order only fixes the sequence of writes.
            db.rawQuery2(
                "SELECT tr_id FROM transactions " +
                        "WHERE tr_po_id = $poId AND tr_sc_id = $scId " +
                        "AND   tr_type = ${TransactionType.Redemption.code} " +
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
