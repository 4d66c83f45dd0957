package app.portfolio

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import org.joda.time.LocalDate
import app.format.getDate
import app.format.getInt
import app.format.getLong
import app.format.getString2
import app.format.queryDistinct
import app.format.rawQuery2

/**
 * Edits and deletes for SIP and SWP plans and their transactions. Each write runs in one database
 * transaction and then recalculates redemptions and dividend ratios for the affected portfolio and
 * scheme. The store is refreshed and a change dispatched only after a commit.
 */
class MutualFunds(private val dbHelper: PortfolioDatabase) {

    private fun updateSipInstallments(database: SQLiteDatabase, sipId: Long, installments: Int): Boolean {
        // The subquery counts the transactions already generated for this plan. The count is read
        // before anything changes, and every trim or extend below is sized against it.
        database.rawQuery2(
            "SELECT si_id, si_po_id, si_sc_id, si_start_date, si_installments, si_frequency, si_custom_frequency, si_amount, "
                + "(SELECT COUNT(*) FROM transactions WHERE tr_sip_id = si_id) AS si_v_transactions_generated FROM sips WHERE si_id = $sipId"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                // No plan with this id exists.
                return false
            }
            val portfolioId = cursor.getLong("si_po_id")
            val schemeId = cursor.getLong("si_sc_id")
            val startDate = cursor.getDate("si_start_date")
            val currentInstallments = cursor.getInt("si_installments")
            val frequency = cursor.getString2("si_frequency")
            val customFrequency = cursor.getString2("si_custom_frequency")
            val amount = cursor.getLong("si_amount").toDouble()
            val transactionsGenerated = cursor.getInt("si_v_transactions_generated")
            // The count is unchanged, so nothing is written and no change is dispatched.
            if (currentInstallments == installments) {
                return true
            }
            database.beginTransaction()
            var success = true
            try {
                // If the plan row is not updated, the rest is skipped and the transaction rolls
                // back.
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
                // Redemptions are recalculated from the plan's start date, which is on or before
                // every transaction the plan generated.
                if (success) {
                    success = recalcRedemptionsFrom(database, portfolioId, schemeId, startDate)
                }
                if (success) {
                    updateDividendRatios(database, portfolioId, schemeId)
                    recalcAllRedemptions(database, portfolioId, schemeId)
                }
                if (!success) {
                    // Returning before setTransactionSuccessful makes endTransaction roll back
                    // every write above, including the plan row update.
                    return false
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
            // This runs only after a commit; every failure path has already returned false.
            dbHelper.store.refresh()
            dbHelper.dispatchChange(force = true)
            return true
        }
    }

    private fun updateSipSchedule(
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
            val oldFrequency = cursor.getString2("si_frequency")
            val oldCustom = cursor.getString2("si_custom_frequency")
            val oldAmount = cursor.getLong("si_amount")
            val transactionsGenerated = cursor.getInt("si_v_transactions_generated")
            // Nothing differs from the stored plan, so there is nothing to write.
            if (oldStart.isEqual(newStart) && oldFrequency == newFrequency && oldCustom == newCustom && oldInstallments == newInstallments && oldAmount == newAmount) {
                return true
            }
            database.beginTransaction()
            try {
                // Same schedule: update the plan in place; otherwise the plan is recreated.
                if (oldStart.isEqual(newStart) && oldFrequency == newFrequency && oldCustom == newCustom) {
                    val amountDouble = newAmount.toDouble()
                    var success = SipDao.updateSip(database, sipId, newStart, amountDouble, newInstallments, newFrequency, newCustom) > 0
                    if (success && oldAmount != newAmount) {
                        // Every generated transaction must take the new amount. A row count that
                        // differs from the count read earlier fails the edit and rolls it back.
                        val updated = TransactionDao.updateSipTransactions(database, sipId, amountDouble)
                        if (updated != transactionsGenerated) {
                            success = false
                        }
                    }
                    if (success && oldInstallments != newInstallments) {
                        // Same count rules as in updateSipInstallments. A count of 0 is handled
                        // apart from a nonzero one.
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
                    updateDividendRatios(database, portfolioId, schemeId)
                    recalcAllRedemptions(database, portfolioId, schemeId)
                    database.setTransactionSuccessful()
                }
            } finally {
                database.endTransaction()
            }
            dbHelper.store.refresh()
            dbHelper.dispatchChange(force = true)
            return true
        }
    }

    /**
     * Mirrors updateSipInstallments for withdrawal plans, using the swps table and sw_ columns.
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
            val frequency = cursor.getString2("sw_frequency")
            val customFrequency = cursor.getString2("sw_custom_frequency")
            val amount = cursor.getLong("sw_amount").toDouble()
            val transactionsGenerated = cursor.getInt("sw_v_transactions_generated")
            // The count is unchanged, so nothing is written and no change is dispatched.
            if (currentInstallments == installments) {
                return true
            }
            database.beginTransaction()
            var success = true
            try {
                // If the plan row is not updated, the rest is skipped and the transaction rolls
                // back.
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
            dbHelper.store.refresh()
            dbHelper.dispatchChange(force = true)
            return true
        }
    }

    private fun updateSwpSchedule(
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
            val oldFrequency = cursor.getString2("sw_frequency")
            val oldCustom = cursor.getString2("sw_custom_frequency")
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
                    // Here the transactions are repriced before the plan row is written. The Long
                    // amount is passed as is, while updateSwap takes a Double.
                    if (oldAmount != newAmount) {
                        // Every generated transaction must take the new amount, or the edit fails
                        // and rolls back.
                        success = TransactionDao.updateSwpTransactions(database, swpId, newAmount) == transactionsGenerated
                    }
                    val amountDouble = newAmount.toDouble()
                    // If the plan row is not updated, the else branch returns false and everything
                    // rolls back.
                    if (success && SwapDao.updateSwap(database, swpId, newStart, amountDouble, newInstallments, newFrequency, newCustom) > 0) {
                        if (oldInstallments != newInstallments) {
                            // Same count rules as in updateSwpInstallments. A count of 0 is
                            // handled apart from a nonzero one.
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
            dbHelper.store.refresh()
            dbHelper.dispatchChange(force = true)
            return true
        }
    }

    /**
     * This method opens no transaction of its own.
     */
    private fun deleteAllForScheme(database: SQLiteDatabase, portfolioId: Long, schemeId: Long) {
        database.delete("sips", "si_po_id=? AND si_sc_id=?", arrayOf(portfolioId.toString(), schemeId.toString()))
        database.delete("swps", "sw_po_id=? AND sw_sc_id=?", arrayOf(portfolioId.toString(), schemeId.toString()))
        // The links in sale_per_purchase are found through the transaction ids. They must be
        // removed before the transactions themselves, or the ids can no longer be read. Only links
        // keyed by sp_pu_id are removed here.
        database.queryDistinct("transactions", arrayOf("tr_id"), "tr_po_id=? AND tr_sc_id=?", arrayOf(portfolioId.toString(), schemeId.toString())).use { cursor ->
            while (cursor.moveToNext()) {
                val purchaseId = cursor.getLong(0)
                database.delete("sale_per_purchase", "sp_pu_id=?", arrayOf(purchaseId.toString()))
            }
        }
        database.delete("transactions", "tr_po_id=? AND tr_sc_id=?", arrayOf(portfolioId.toString(), schemeId.toString()))
        database.delete("irr", "ir_po_id=? AND ir_sc_id=?", arrayOf(portfolioId.toString(), schemeId.toString()))
    }

    /**
     * Redemptions are recalculated in full, but not from a date. deleteTransactionByDate also
     * recalculates from the transaction's date.
     */
    private fun deleteTransaction(database: SQLiteDatabase, transactionId: Long): Boolean {
        database.queryDistinct("transactions", arrayOf("tr_sc_id", "tr_po_id"), "tr_id=?", arrayOf(transactionId.toString())).use { cursor ->
            if (!cursor.moveToFirst()) {
                // No transaction with this id exists.
                return false
            }
            val schemeId = cursor.getLong(0)
            val portfolioId = cursor.getLong(1)
            var ok = false
            database.beginTransaction()
            try {
                // Deleting no row counts as failure, so nothing is committed or dispatched.
                ok = database.delete("transactions", "tr_id=?", arrayOf(transactionId.toString())) != 0
                if (ok) {
                    updateDividendRatios(database, portfolioId, schemeId)
                    recalcAllRedemptions(database, portfolioId, schemeId)
                    database.setTransactionSuccessful()
                }
            } finally {
                database.endTransaction()
            }
            // Listeners are notified only when the delete was committed.
            if (ok) {
                dbHelper.store.refresh()
                dbHelper.dispatchChange(force = true)
            }
            return ok
        }
    }

    private fun findSchemeId(database: SQLiteDatabase, schemeCode: String): Long {
        // sqlEscapeString wraps the code in quotes and doubles any quote inside it, so the code is
        // matched as a literal.
        val schemeCodeQuoted = DatabaseUtils.sqlEscapeString(schemeCode)
        database.rawQuery2("SELECT sc_id FROM schemes WHERE sc_code = $schemeCodeQuoted").use { cursor ->
            return if (cursor.moveToFirst()) cursor.getLong(0) else -1L
        }
    }

    private fun deleteTransactionByDate(database: SQLiteDatabase, transactionId: Long): Boolean {
        // The date is read before the delete, because the row is gone afterwards. Redemptions are
        // recalculated from that date.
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
                if (ok && recalcRedemptionsFrom(database, portfolioId, schemeId, transactionDate)) {
                    updateDividendRatios(database, portfolioId, schemeId)
                    recalcAllRedemptions(database, portfolioId, schemeId)
                    database.setTransactionSuccessful()
                } else {
                    // A failed recalculation also rolls back the delete, and false is returned.
                    ok = false
                }
            } finally {
                database.endTransaction()
            }
            if (ok) {
                dbHelper.store.refresh()
                dbHelper.dispatchChange(force = true)
            }
            return ok
        }
    }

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
            // isNull is checked first because getLong cannot tell a null column from 0.
            val sipIdIsNull = cursor.isNull(0)
            val sipId = cursor.getLong(0)
            val schemeId = cursor.getLong(1)
            val portfolioId = cursor.getLong(2)
            val date = cursor.getDate(3)
            // A transaction with no plan is deleted on its own, and redemptions are recalculated
            // from its date.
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
                    dbHelper.store.refresh()
                    dbHelper.dispatchChange(force = true)
                }
                return ok
            }
            // A transaction generated by a plan is not deleted alone. The whole plan is deleted
            // through deleteSip.
            return deleteSip(database, sipId)
        }
    }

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
                        // The sale must also have at least one link in sale_per_purchase keyed by
                        // sp_sa_id. If none is deleted, the whole delete rolls back and false is
                        // returned.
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
                    dbHelper.store.refresh()
                    dbHelper.dispatchChange(force = true)
                }
                return ok
            }
            // A transaction generated by a plan is not deleted alone. The whole plan is deleted
            // through deleteSwp.
            return deleteSwp(database, swpId)
        }
    }

}
