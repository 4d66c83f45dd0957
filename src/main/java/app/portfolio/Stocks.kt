/*
 * Reads and writes stock transactions, lot matching, holdings summaries and market prices in the
 * portfolio's SQLite database through dba.database. Writers that add, change or remove a single
 * purchase, bonus or sale, or that copy a holding or apply a split, make their change inside a
 * database transaction and then call recalculateGains. recalculateGains deletes the
 * sale_per_purchase_in_stocks rows of the affected sales, re-matches each sale to the earliest
 * open purchase and bonus lots, and stores the sale's net gain and XIRR on the sale row. After the
 * transaction ends, these writers refresh portfolio IRR through dba.portfolios.updateIrr and
 * notify listeners through dba.dispatchChange. Readers take a lot's remaining units as ts_units
 * minus its matched ss_units and turn holdings into dated cash-flow lists for Xirr, while the
 * quote, index and historical price methods fill the stocks and stock_indices columns and the
 * stock_price_cache table that the valuation queries read back.
 */
package app.portfolio

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.format.formatIsoDateTime
import app.format.formatIsoDate
import app.format.getBigDecimal
import app.format.getDate
import app.format.getDateTime
import app.format.getNullableBigDecimal
import app.format.getNullableDate
import app.format.istZone
import app.format.getLastWorkingDay
import app.format.now
import app.format.parseLocalDateStrict
import app.format.queryDistinct
import app.format.rawQuery2
import app.format.today
import app.license.CrashLogger
import app.license.Xirr
import app.portfolio.StockTransactionDao.TransactionType
import app.stocks2.StockHistoricalData
import app.stocks2.StocksLatestPrices
import `in`.synoren.myportfolio.client.stocks.StockIndexLatestValues
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.LocalTime

/** Stock holdings and market data within a portfolio. */
class Stocks(private val dba: PortfolioDatabase) {

    /**
     * Lists symbols of stocks whose net unit count is nonzero and whose price is due for a
     * refresh. The outer query sums purchases and bonuses per stock, and the correlated subquery
     * sums sales; neither is limited to a portfolio, so units are netted across all portfolios. A
     * stock passes when updateThreshold is null, when its update time is null, or when that time
     * is not after the threshold. With a threshold of 10:00, an update at 09:30 or at exactly
     * 10:00 qualifies, and one at 10:30 does not.
     */
    fun getStocksToUpdate(updateThreshold: DateTime? = null): List<String> {
        // For a stock with no sales this subquery yields NULL, which the loop below reads as zero.
        val avp = "(SELECT SUM(t2.ts_units) FROM transactions_in_stocks t2 WHERE t1.ts_st_id = t2.ts_st_id AND t2.ts_type = ${TransactionType.Sale.code})"
        val sql = "SELECT st_symbol, SUM(ts_units), $avp, st_price_update_time " +
                "FROM transactions_in_stocks t1, stocks " +
                "WHERE st_id = ts_st_id AND ts_type IN (${TransactionType.Purchase.code},${TransactionType.Bonus.code}) " +
                "GROUP BY ts_st_id"
        val symbols = HashSet<String>()
        dba.database.rawQuery2(sql).use { cursor ->
            while (cursor.moveToNext()) {
                val unitsPurchased = cursor.getBigDecimal(1, 4)
                val unitsSold = cursor.getNullableBigDecimal(2, 4) ?: BigDecimal.ZERO
                // compareTo is used rather than equals, so 0 and 0.0000 both count as zero
                // whatever their BigDecimal scale.
                val unitsInHand = unitsPurchased.subtract(unitsSold)
                val lastUpdate = cursor.getDateTime(3)
                if (unitsInHand.compareTo(BigDecimal.ZERO) != 0 && (updateThreshold == null || lastUpdate == null || !lastUpdate.isAfter(updateThreshold))) {
                    symbols.add(cursor.getString(0))
                }
            }
        }
        return symbols.toList()
    }

    /**
     * Uses the same netting as getStocksToUpdate, again across all portfolios, but with no time
     * filter. It returns st_isin rather than st_symbol for every stock whose summed purchases and
     * bonuses differ from its summed sales.
     */
    fun getHeldStockSymbols(): List<String> {
        val avp = "(SELECT SUM(t2.ts_units) FROM transactions_in_stocks t2 WHERE t1.ts_st_id = t2.ts_st_id AND t2.ts_type = ${TransactionType.Sale.code})"
        val sql = "SELECT st_isin, SUM(ts_units), $avp " +
                "FROM transactions_in_stocks t1, stocks " +
                "WHERE st_id = ts_st_id AND ts_type IN (${TransactionType.Purchase.code},${TransactionType.Bonus.code}) " +
                "GROUP BY ts_st_id"
        val symbols = HashSet<String>()
        dba.database.rawQuery2(sql).use { cursor ->
            while (cursor.moveToNext()) {
                val unitsPurchased = cursor.getBigDecimal(1, 4)
                val unitsSold = cursor.getNullableBigDecimal(2, 4) ?: BigDecimal.ZERO
                if (unitsPurchased.subtract(unitsSold).compareTo(BigDecimal.ZERO) != 0) {
                    symbols.add(cursor.getString(0))
                }
            }
        }
        return symbols.toList()
    }

    /**
     * Leaves the source rows in place, so afterwards the holding exists in both portfolios.
     */
    suspend fun copyTransactions(fromPortfolioId: Long, stockId: Long, toPortfolioId: Long): Boolean {
        return copyTransactionsInternal(fromPortfolioId, stockId, toPortfolioId, deleteSource = false)
    }

    /**
     * Passes deleteSource = true. After the copy, the source portfolio loses every transaction,
     * lot mapping and IRR row for the stock, which makes this a move.
     */
    suspend fun copyAllTransactions(fromPortfolioId: Long, stockId: Long, toPortfolioId: Long): Boolean {
        return copyTransactionsInternal(fromPortfolioId, stockId, toPortfolioId, deleteSource = true)
    }

    /**
     * Runs on the database scope's coroutine context. Each source row of the stock is re-inserted
     * under toPortfolioId with its type, date, amounts, units and prices, but lot mappings are not
     * copied. Instead they are rebuilt by recalculateGains in the target. Deleting the source
     * happens in the same transaction, so an exception anywhere rolls back both the copy and the
     * delete, and the method throws instead of returning. IRR refresh and change notification run
     * only after the transaction has ended.
     */
    private suspend fun copyTransactionsInternal(fromPortfolioId: Long, stockId: Long, toPortfolioId: Long, deleteSource: Boolean): Boolean = withContext(PortfolioDatabase.scope.coroutineContext) {
        val database = dba.database
        database.beginTransaction()
        try {
            database.queryDistinct(
                "transactions_in_stocks", null,
                "ts_po_id = ? AND ts_st_id = ?",
                arrayOf(fromPortfolioId.toString(), stockId.toString())
            ).use { cursor ->
                val colType = cursor.getColumnIndexOrThrow("ts_type")
                // Column indices are resolved once before the loop. getColumnIndexOrThrow fails
                // inside the try, so a missing column ends the transaction unmarked and nothing is
                // written.
                val colDate = cursor.getColumnIndexOrThrow("ts_date")
                val colAmount = cursor.getColumnIndexOrThrow("ts_amount")
                val colCharges = cursor.getColumnIndexOrThrow("ts_charges")
                val colUnits = cursor.getColumnIndexOrThrow("ts_units")
                val colPrice = cursor.getColumnIndexOrThrow("ts_price")
                val colEffective = cursor.getColumnIndexOrThrow("ts_e_price")
                while (cursor.moveToNext()) {
                    // The date is passed on as the stored string with no parsing, so copied rows
                    // keep the source's text form and its sort order.
                    StockTransactionDao.insertTransaction(
                        database, type = cursor.getInt(colType), date = cursor.getString(colDate), stockId = stockId,
                        portfolioId = toPortfolioId, amount = cursor.getDouble(colAmount), charges = cursor.getDouble(colCharges),
                        units = cursor.getDouble(colUnits), price = cursor.getDouble(colPrice), ePrice = cursor.getDouble(colEffective)
                    )
                }
            }

            // With no anchor date, every sale of the stock in the target portfolio is re-matched.
            // Copied sales therefore draw, in date order, on copied purchases and on any lots the
            // target already held.
            recalculateGains(database, toPortfolioId, stockId)
            if (deleteSource) {
                // Deleting inside the same transaction means a failed copy never leaves the
                // holding missing from both portfolios.
                deleteStockTransactions(database, fromPortfolioId, stockId)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // updateIrr runs after endTransaction, so it reads the committed rows.
        dba.portfolios.updateIrr()
        dba.dispatchChange(notifyBackup = true)
        true
    }

    /**
     * Runs inside the caller's transaction. Mappings are cleared by purchase id: each transaction
     * id of the stock in this portfolio is tried as ss_pu_id, which matches nothing for sale or
     * dividend rows. calculateNetGainForSale matches sales only to lots of the same portfolio and
     * stock, so this removes every mapping that refers to these lots.
     */
    private fun deleteStockTransactions(database: SQLiteDatabase, portfolioId: Long, stockId: Long) {
        database.queryDistinct(
            "transactions_in_stocks", arrayOf("ts_id"),
            "ts_po_id=? AND ts_st_id=?",
            arrayOf(portfolioId.toString(), stockId.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Mappings go first because their ids come from the rows that the next delete
                // removes.
                database.delete("sale_per_purchase_in_stocks", "ss_pu_id=?", arrayOf(cursor.getLong(0).toString()))
            }
        }
        database.delete(
            "transactions_in_stocks",
            "ts_po_id=? AND ts_st_id=?",
            arrayOf(portfolioId.toString(), stockId.toString())
        )
        // The stock's IRR row for this portfolio is dropped too, since no transactions are left to
        // compute it from.
        database.delete(
            "irr_in_stocks",
            "ir_st_po_id=? AND ir_st_st_id=?",
            arrayOf(portfolioId.toString(), stockId.toString())
        )
    }

    /**
     * Reads the row's type and dispatches on it. Purchases and bonuses are deleted and sales
     * re-matched from that lot's date; sales also lose their lot mappings; dividends are only
     * deleted. Returns false when no row has that id. A null ts_type keeps the Purchase default.
     */
    suspend fun deleteTransaction(transactionId: Long): Boolean = withContext(PortfolioDatabase.scope.coroutineContext) {
        val database = dba.database
        var txType: TransactionType = TransactionType.Purchase
        var hasType = false
        database.queryDistinct(
            "transactions_in_stocks", arrayOf("ts_type"),
            "ts_id=?", arrayOf(transactionId.toString()), null, null, null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(0)) txType = TransactionType.fromCode(cursor.getInt(0))
                hasType = true
            }
        }
        if (!hasType) return@withContext false

        when (txType) {
            TransactionType.Purchase -> deleteTransactionAndRevert(database, transactionId)
            TransactionType.Sale -> deleteSaleRecordAndRevert(database, transactionId)
            TransactionType.Bonus -> deleteTransactionRecord(database, transactionId)
            TransactionType.Dividend -> deleteSaleRecord(database, transactionId)
        }
    }

    /**
     * Handles bonus rows. Stock, portfolio and date are read before the delete because
     * recalculateGains needs them and they are gone afterwards. Anchoring at the bonus date
     * re-matches only sales on or after it. Earlier sales cannot hold this lot, since a lot is
     * matched only to sales dated on or after it. Any early return inside the try skips
     * setTransactionSuccessful, so the delete is rolled back.
     */
    private fun deleteTransactionRecord(database: SQLiteDatabase, transactionId: Long): Boolean {
        var stockId = 0L; var portfolioId = 0L; var txDate: String? = null
        database.queryDistinct(
            "transactions_in_stocks",
            arrayOf("ts_st_id", "ts_po_id", "ts_date"),
            "ts_id=?", arrayOf(transactionId.toString()), null, null, null
        ).use { cursor ->
            if (!cursor.moveToFirst()) return false
            stockId = cursor.getLong(0); portfolioId = cursor.getLong(1); txDate = cursor.getString(2)
        }

        database.beginTransaction()
        try {
            if (database.delete("transactions_in_stocks", "ts_id=?", arrayOf(transactionId.toString())) == 0) return false
            if (!recalculateGains(database, portfolioId, stockId, txDate)) return false
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }

        dba.portfolios.updateIrr(); dba.dispatchChange(notifyBackup = true)
        return true
    }

    /** Deletes a dividend transaction. */
    private fun deleteSaleRecord(database: SQLiteDatabase, transactionId: Long): Boolean {
        // Dividends never enter lot matching, because recalculateGains matches only Sale rows
        // against Purchase and Bonus lots. A single delete with no transaction or recalculation is
        // therefore enough, and IRR and listeners are refreshed only when a row was removed.
        return if (database.delete("transactions_in_stocks", "ts_id=?", arrayOf(transactionId.toString())) != 0) {
            dba.portfolios.updateIrr(); dba.dispatchChange(notifyBackup = true); true
        } else false
    }

    /**
     * Handles purchases with the same steps as deleteTransactionRecord. Mappings that later sales
     * held on the deleted lot are cleared by recalculateGains, which deletes the allocations of
     * every sale it redoes. Those sales are all dated on or after the purchase, so they fall
     * inside the anchor.
     */
    private fun deleteTransactionAndRevert(database: SQLiteDatabase, transactionId: Long): Boolean {
        var stockId = 0L; var portfolioId = 0L; var txDate: String? = null
        database.queryDistinct(
            "transactions_in_stocks",
            arrayOf("ts_st_id", "ts_po_id", "ts_date"),
            "ts_id=?", arrayOf(transactionId.toString()), null, null, null
        ).use { cursor ->
            if (!cursor.moveToFirst()) return false
            stockId = cursor.getLong(0); portfolioId = cursor.getLong(1); txDate = cursor.getString(2)
        }

        database.beginTransaction()
        try {
            if (database.delete("transactions_in_stocks", "ts_id=?", arrayOf(transactionId.toString())) == 0) return false
            if (!recalculateGains(database, portfolioId, stockId, txDate)) return false
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }

        dba.portfolios.updateIrr(); dba.dispatchChange(notifyBackup = true)
        return true
    }

    private fun deleteSaleRecordAndRevert(database: SQLiteDatabase, transactionId: Long): Boolean {
        var stockId = 0L; var portfolioId = 0L; var txDate: String? = null
        // The anchor comes from the purchase lots this sale was matched to, earliest first. It is
        // therefore the date of the oldest such lot, not the sale's own date. A sale with no
        // mapping rows finds no row here, so the method returns false and deletes nothing.
        val sql = "SELECT ts_st_id, ts_po_id, ts_date " +
                "FROM transactions_in_stocks, sale_per_purchase_in_stocks " +
                "WHERE ts_id = ss_pu_id AND ss_sa_id = $transactionId ORDER BY ts_date"
        database.rawQuery2(sql).use { cursor ->
            if (!cursor.moveToFirst()) return false
            stockId = cursor.getLong(0); portfolioId = cursor.getLong(1); txDate = cursor.getString(2)
        }

        database.beginTransaction()
        try {
            if (database.delete("transactions_in_stocks", "ts_id=?", arrayOf(transactionId.toString())) == 0) return false
            // Both the sale row and its mapping rows must delete something; zero on either returns
            // early and rolls back both deletes.
            if (database.delete("sale_per_purchase_in_stocks", "ss_sa_id=?", arrayOf(transactionId.toString())) == 0) return false
            // Re-matching from the oldest lot the sale used lets later sales take back the units
            // the deleted sale had held.
            if (!recalculateGains(database, portfolioId, stockId, txDate)) return false
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }

        dba.portfolios.updateIrr(); dba.dispatchChange(notifyBackup = true)
        return true
    }

    /**
     * Joins every transaction with its portfolio and stock, ordered by portfolio name ignoring
     * case, then stock name, then date. The caller owns the returned cursor and must close it.
     */
    fun getAllTransactionsReport(): Cursor {
        val sql = "SELECT po_name, st_symbol, st_isin, st_name, ts_type, ts_date, ts_amount, ts_charges, ts_units, ts_price, st_price, st_price_date " +
                "FROM transactions_in_stocks, portfolios, stocks " +
                "WHERE ts_po_id = po_id AND ts_st_id = st_id " +
                "ORDER BY po_name COLLATE NOCASE, st_name, ts_date"
        return dba.database.rawQuery2(sql)
    }

    suspend fun updateBonus(transactionId: Long, date: String, amount: Double): Result = withContext(PortfolioDatabase.scope.coroutineContext) {
        val database = dba.database
        var portfolioId = 0L; var stockId = 0L; var from = date
        database.rawQuery2("SELECT ts_po_id, ts_st_id, ts_date FROM transactions_in_stocks WHERE ts_id = $transactionId").use { cursor ->
            if (!cursor.moveToFirst()) return@withContext Result.failure()
            // minOf compares the two date strings as text. That orders them by date when both use
            // the same zero-padded year-month-day form, so moving a bonus earlier or later
            // re-matches sales from the earlier day.
            portfolioId = cursor.getLong(0); stockId = cursor.getLong(1); from = minOf(cursor.getString(2), date)
        }

        database.beginTransaction()
        try {
            val updated = StockTransactionDao.updateUnits(database, transactionId, date, amount)
            // If no row changed or the recalculation fails, the early return skips
            // setTransactionSuccessful and the finally block rolls back the update. Gains are
            // recalculated from the earlier of the old and new dates.
            if (updated != 0 && recalculateGains(database, portfolioId, stockId, from)) {
                database.setTransactionSuccessful()
            } else return@withContext Result.failure()
        } finally { database.endTransaction() }

        dba.dispatchChange(notifyBackup = true)
        dba.portfolios.updateIrr()
        Result.success()
    }

    /**
     * Dividends take no part in lot matching, so amount and date are updated without a transaction
     * or recalculation. Failure means no row matched the id.
     */
    suspend fun updateDividend(transactionId: Long, date: String, amount: Double): Result = withContext(PortfolioDatabase.scope.coroutineContext) {
        val rowsUpdated = StockTransactionDao.updateAmount(dba.database, transactionId, date, amount)
        if (rowsUpdated != 0) {
            dba.portfolios.updateIrr()
            dba.dispatchChange(notifyBackup = true)
            Result.success()
        } else Result.failure()
    }

    suspend fun updatePurchase(transactionId: Long, date: String, amount: Double, charges: Double, price: Double, units: Double): Result = withContext(PortfolioDatabase.scope.coroutineContext) {
        val database = dba.database
        var portfolioId = 0L; var stockId = 0L; var from = date
        // Sales between the old and the new date are re-matched too.
        database.rawQuery2("SELECT ts_po_id, ts_st_id, ts_date FROM transactions_in_stocks WHERE ts_id = $transactionId").use { cursor ->
            if (!cursor.moveToFirst()) return@withContext Result.failure()
            portfolioId = cursor.getLong(0); stockId = cursor.getLong(1); from = minOf(cursor.getString(2), date)
        }

        database.beginTransaction()
        try {
            // updateTrade receives the new amount, charges, units and price. If a lowered unit
            // count can no longer cover later sales, calculateNetGainForSale reports uncovered
            // units, recalculateGains returns false, and the whole edit rolls back.
            val updated = StockTransactionDao.updateTrade(database, transactionId, date, amount, charges, units, price)
            if (updated != 0 && recalculateGains(database, portfolioId, stockId, from)) {
                database.setTransactionSuccessful()
            } else return@withContext Result.failure()
        } finally { database.endTransaction() }

        dba.dispatchChange(notifyBackup = true)
        dba.portfolios.updateIrr()
        Result.success()
    }

    suspend fun updateSale(transactionId: Long, date: String, amount: Double, charges: Double, price: Double, units: Double): Result = withContext(PortfolioDatabase.scope.coroutineContext) {
        val database = dba.database
        var portfolioId = 0L; var stockId = 0L; var from = date
        // Sales between the old and the new date are re-matched too.
        database.rawQuery2("SELECT ts_po_id, ts_st_id, ts_date FROM transactions_in_stocks WHERE ts_id = $transactionId").use { cursor ->
            if (!cursor.moveToFirst()) return@withContext Result.failure()
            portfolioId = cursor.getLong(0); stockId = cursor.getLong(1); from = minOf(cursor.getString(2), date)
        }

        database.beginTransaction()
        try {
            // The sale is re-matched from the earlier of its old and new dates. Raising its units
            // above what open lots dated on or before it hold makes recalculateGains fail, which
            // rolls back the edit.
            val updated = StockTransactionDao.replaceTrade(database, transactionId, date, amount, charges, units, price)
            if (updated != 0 && recalculateGains(database, portfolioId, stockId, from)) {
                database.setTransactionSuccessful()
            } else return@withContext Result.failure()
        } finally { database.endTransaction() }

        dba.dispatchChange(notifyBackup = true)
        dba.portfolios.updateIrr()
        Result.success()
    }

    /**
     * A portfolioId of -1 applies the split to every portfolio and stops at the first one that
     * fails. Each matchSalesFifo call opens a nested transaction inside this one. In
     * SQLiteDatabase, a nested transaction that ends without being marked successful makes the
     * outer one roll back, so one failing portfolio undoes the whole split. Only transactions
     * dated before anchorDate are rescaled.
     */
    suspend fun adjustForStockSplit(portfolioId: Long, stockId: Long, anchorDate: LocalDate, splitFrom: Int, splitTo: Int): Result = withContext(PortfolioDatabase.scope.coroutineContext) {
        val database = dba.database
        database.beginTransaction()
        val result = if (portfolioId != -1L) {
            matchSalesFifo(dba.database, portfolioId, stockId, anchorDate, splitFrom, splitTo)
        } else {
            // All portfolios
            var result = Result.success()
            database.rawQuery2("SELECT po_id FROM portfolios").use { cursor ->
                while (cursor.moveToNext()) {
                    val pid = cursor.getLong(0)
                    result = matchSalesFifo(dba.database, pid, stockId, anchorDate, splitFrom, splitTo)
                    if (!result.isSuccess) break
                }
            }
            result
        }

        // The outer transaction is marked successful only when the single portfolio, or every
        // portfolio, succeeded. IRR refresh and notification follow the commit.
        if (result.isSuccess) {
            database.setTransactionSuccessful()
            database.endTransaction()
            dba.portfolios.updateIrr()
            dba.dispatchChange(notifyBackup = true)
        } else {
            database.endTransaction()
        }
        result
    }

    /**
     * Rescales every transaction of the stock in one portfolio dated before anchorDate, whatever
     * its type, by splitFrom / splitTo. It then re-matches all sales with recalculateGains and no
     * anchor. Any exception is logged and turned into failure, and the finally ends the nested
     * transaction either way.
     */
    private fun matchSalesFifo(database: SQLiteDatabase, portfolioId: Long, stockId: Long, anchorDate: LocalDate, splitFrom: Int, splitTo: Int): Result {
        val sql = "SELECT ts_id, ts_units, ts_price, ts_amount FROM transactions_in_stocks WHERE ts_po_id = $portfolioId AND ts_st_id = $stockId AND   ts_date < '${anchorDate.formatIsoDate()}' ORDER BY ts_date ASC"
        database.beginTransaction()
        return try {
            database.rawQuery2(sql).use { cursor ->
                while (cursor.moveToNext()) {
                    val transactionId = cursor.getLong(0)
                    val remainingUnits = cursor.getBigDecimal(1, 4)
                    // Rows with zero units are left as they are, which also keeps the divisions
                    // below from running on a zero unit count.
                    if (remainingUnits.compareTo(BigDecimal.ZERO) != 0) {
                        val price = cursor.getBigDecimal(2, 4)
                        val amount = cursor.getDouble(3)
                        // newUnits = units × splitFrom / splitTo, rounded to four decimals
                        // after dividing. Example: with splitFrom 10 and splitTo 1, 5
                        // units become 50.0000. A price of 1000 then becomes 1000 × (5 / 50) =
                        // 100.00.
                        val newUnits = remainingUnits.multiply(BigDecimal.valueOf(splitFrom.toLong())).divide(BigDecimal.valueOf(splitTo.toLong()), 4, RoundingMode.HALF_UP)
                        // If newUnits rounds to zero, this division throws
                        // ArithmeticException, which the catch below turns into a failure.
                        val newPrice = price.multiply(remainingUnits.divide(newUnits, 4, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP).toDouble()
                        // The effective price is recomputed from the unchanged amount. For
                        // example, 5000 spread over 50.0000 new units gives 100.0 per unit.
                        val newEffective = amount / newUnits.toDouble()
                        val rowCount = StockTransactionDao.updatePrices(database, transactionId, newUnits.toDouble(), newPrice, newEffective)
                        // Anything other than exactly one updated row returns failure. The finally
                        // then ends this nested transaction unmarked, which also fails the
                        // caller's transaction.
                        if (rowCount != 1) return Result.failure()
                    }
                }
                // Sales dated before anchorDate also carry scaled units now, so matching restarts
                // from the first sale and lots and sales are compared in the same units.
                if (!recalculateGains(database, portfolioId, stockId)) return Result.failure()
                database.setTransactionSuccessful()
                Result.success()
            }
        } catch (e: Exception) {
            CrashLogger.logError("Stock", e)
            Result.failure()
        } finally { database.endTransaction() }
    }

    /**
     * Inserts the bonus under a fresh random UUID and re-matches sales dated on or after it, both
     * in one transaction. If the insert returns -1 or the recalculation fails, the transaction
     * ends unmarked and rolls back, and no notification is sent.
     */
    suspend fun addBonus(portfolioId: Long, stockId: Long, date: String, amount: Double): Result = withContext(PortfolioDatabase.scope.coroutineContext) {
        val database = dba.database
        database.beginTransaction()
        val result: Result
        try {
            val uuid = UUID.randomUUID().toString()
            result = if (StockTransactionDao.insertBonus(database, uuid, date, stockId, portfolioId, amount) != -1L && recalculateGains(database, portfolioId, stockId, date)) {
                database.setTransactionSuccessful()
                Result.success()
            } else Result.failure()
        } finally { database.endTransaction() }

        if (result.isSuccess) { dba.dispatchChange(notifyBackup = true); dba.portfolios.updateIrr() }
        result
    }

    /**
     * Dividends are a single insert with no lot matching, so no transaction is opened; -1 from the
     * insert is treated as failure.
     */
    suspend fun addDividend(portfolioId: Long, stockId: Long, date: String, amount: Double): Result = withContext(PortfolioDatabase.scope.coroutineContext) {
        val database = dba.database
        val uuid = UUID.randomUUID().toString()
        val rowId = StockTransactionDao.insertDividend(database, uuid, date, stockId, portfolioId, amount)
        if (rowId != -1L) {
            dba.dispatchChange(notifyBackup = true)
            dba.portfolios.updateIrr()
            Result.success()
        } else Result.failure()
    }

    /**
     * Same shape as addBonus. A new lot dated D can change which lots sales on or after D receive,
     * because matching takes lots oldest first, so those sales are re-matched. Earlier lots are
     * still used first, and the new lot supplies units only once they run short.
     */
    suspend fun addPurchase(portfolioId: Long, stockId: Long, date: String, amount: Double, charges: Double, price: Double, units: Double): Result = withContext(PortfolioDatabase.scope.coroutineContext) {
        val database = dba.database
        database.beginTransaction()
        val result: Result
        try {
            val uuid = UUID.randomUUID().toString()
            result = if (StockTransactionDao.insertPurchase(database, uuid, date, stockId, portfolioId, amount, charges, units, price) != -1L && recalculateGains(database, portfolioId, stockId, date)) {
                database.setTransactionSuccessful()
                Result.success()
            } else Result.failure()
        } finally { database.endTransaction() }

        if (result.isSuccess) { dba.dispatchChange(notifyBackup = true); dba.portfolios.updateIrr() }
        result
    }

    /**
     * Parameters arrive as units, price, charges, amount, and insertSale takes amount, charges,
     * units, price; the call reorders them. If open lots dated on or before the sale cannot cover
     * its units, recalculateGains fails, the insert is rolled back and failure is returned.
     */
    suspend fun addSale(portfolioId: Long, stockId: Long, date: String, units: Double, price: Double, charges: Double, amount: Double): Result = withContext(PortfolioDatabase.scope.coroutineContext) {
        val database = dba.database
        database.beginTransaction()
        val result: Result
        try {
            val uuid = UUID.randomUUID().toString()
            result = if (StockTransactionDao.insertSale(database, uuid, date, stockId, portfolioId, amount, charges, units, price) != -1L && recalculateGains(database, portfolioId, stockId, date)) {
                database.setTransactionSuccessful()
                Result.success()
            } else Result.failure()
        } finally { database.endTransaction() }

        if (result.isSuccess) { dba.dispatchChange(notifyBackup = true); dba.portfolios.updateIrr() }
        result
    }

    /**
     * Runs on Dispatchers.IO rather than the database scope. A change is dispatched only when
     * setPinned reports exactly one updated row.
     */
    suspend fun setIndexPinned(id: Long, pinned: Boolean): Boolean = withContext(Dispatchers.IO) {
        val updated = StockIndexDao.setPinned(dba.database, id, pinned) == 1
        if (updated) {
            dba.dispatchChange(DbChange(5), true)
        }
        updated
    }

    /**
     * Removes every transaction, lot mapping and IRR row of one stock in one portfolio. No
     * re-matching is needed, since no sale of the stock is left there. Returns true unless an
     * exception escapes.
     */
    suspend fun deleteAllTransactions(pid: Long, sid: Long): Boolean = withContext(PortfolioDatabase.scope.coroutineContext) {
        val database = dba.database
        database.beginTransaction()
        try {
            deleteStockTransactions(database, pid, sid)
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }
        dba.portfolios.updateIrr()
        dba.dispatchChange(notifyBackup = true)
        true
    }

    /**
     * Builds XIRR inputs for a whole holding. Purchases are outflows at their dates, sales and
     * dividends are inflows, and bonuses change only the unit count; future-dated rows are
     * excluded. If units remain, a final inflow values them at st_price on st_price_date: 8 units
     * at 150 add 1200. The list comes back without that flow when nothing is held.
     */
    fun getCashFlows(portfolioId: Long, stockId: Long): List<Pair<LocalDate, Double>>? {
        val database = dba.database
        val today = today().formatIsoDate()
        val sql = "SELECT ts_date, ts_amount, ts_units, ts_type FROM transactions_in_stocks " +
                "WHERE ts_po_id = $portfolioId AND ts_st_id = $stockId AND ts_date <= '$today' " +
                "ORDER BY ts_date"
        val cashFlows = ArrayList<Pair<LocalDate, Double>>()
        var unitsHeld = BigDecimal.ZERO
        database.rawQuery2(sql).use { cursor ->
            while (cursor.moveToNext()) {
                val date = cursor.getDate(0)
                val amount = cursor.getDouble(1)
                val units = cursor.getBigDecimal(2, 4)
                val txType = TransactionType.fromCode(cursor.getInt(3))
                when (txType) {
                    // 0 - amount turns the purchase cost into a negative flow.
                    TransactionType.Purchase -> { unitsHeld = unitsHeld.add(units); cashFlows.add(date to 0 - amount) }
                    TransactionType.Sale, TransactionType.Dividend -> { unitsHeld = unitsHeld.subtract(units); cashFlows.add(date to amount) }
                    TransactionType.Bonus -> unitsHeld = unitsHeld.add(units)
                }
            }
        }

        if (unitsHeld.compareTo(BigDecimal.ZERO) == 0) return cashFlows

        val stockPriceSql = "SELECT st_price, st_price_date FROM stocks WHERE st_id = $stockId"
        return database.rawQuery2(stockPriceSql).use { cursor ->
            cursor.moveToFirst()
            val price = if (cursor.isNull(0)) null else cursor.getDouble(0)
            val priceDate = cursor.getNullableDate(1)
            // null means units remain but the stock has no price or price date to value them with.
            if (price == null || priceDate == null) null
            else { cashFlows.add(priceDate to price * unitsHeld.toDouble()); cashFlows }
        }
    }

    /**
     * Like getCashFlows, but both dates are inclusive bounds and no closing valuation is added.
     * Bonuses produce no flow because no cash moved.
     */
    fun getCashFlowsBetween(portfolioId: Long, stockId: Long, fromDate: String, toDate: String): List<Pair<LocalDate, Double>> {
        val sql = "SELECT ts_date, ts_amount, ts_type FROM transactions_in_stocks " +
                "WHERE ts_po_id = $portfolioId AND ts_st_id = $stockId AND ts_date BETWEEN '$fromDate' AND '$toDate' " +
                "ORDER BY ts_date"
        val cashFlows = ArrayList<Pair<LocalDate, Double>>()
        dba.database.rawQuery2(sql).use { cursor ->
            while (cursor.moveToNext()) {
                val date = cursor.getDate(0)
                val amount = cursor.getDouble(1)
                when (TransactionType.fromCode(cursor.getInt(2))) {
                    TransactionType.Purchase -> cashFlows.add(date to 0 - amount)
                    TransactionType.Sale, TransactionType.Dividend -> cashFlows.add(date to amount)
                    TransactionType.Bonus -> {}
                }
            }
        }
        return cashFlows
    }

    /** Cash flows of the units still held at [toDate]; lots bought before [fromDate] are valued at the price of the day before [fromDate]. */
    fun getPeriodCashFlows(portfolioId: Long, stockId: Long, fromDate: LocalDate, toDate: LocalDate): List<Pair<LocalDate, Double>> {
        // A lot's remaining units are its ts_units minus every ss_units matched to it, whatever
        // the sale date. Rows whose ts_price is 0 are left out of the query.
        val sql = "SELECT ts_date, ts_e_price, ts_units, CASE WHEN SUM(ss_units) IS NULL THEN 0 ELSE SUM(ss_units) END, ts_type " +
                "FROM transactions_in_stocks LEFT JOIN sale_per_purchase_in_stocks ON ts_id = ss_pu_id " +
                "WHERE ts_type IN(${TransactionType.Purchase.code}, ${TransactionType.Bonus.code}) AND ts_po_id = $portfolioId AND ts_st_id = $stockId " +
                "AND ts_date <= '${toDate.formatIsoDate()}' AND ts_price != 0 GROUP BY ts_id ORDER BY ts_date,ts_id"
        return dba.database.rawQuery2(sql).use { cursor ->
            val startPrice = getPriceCacheNear(stockId, fromDate.minusDays(1), true, true)?.second ?: 0.0
            val endPrice = getPriceCacheNear(stockId, toDate, true, true)?.second ?: 0.0
            val cashFlows = ArrayList<Pair<LocalDate, Double>>()
            var unitsHeld = BigDecimal.ZERO
            while (cursor.moveToNext()) {
                val date = cursor.getDate(0)
                val effectivePrice = cursor.getDouble(1)
                val units = cursor.getBigDecimal(2, 4).subtract(cursor.getBigDecimal(3, 4))
                val txType = TransactionType.fromCode(cursor.getInt(4))
                // Fully sold lots add nothing. A lot bought before fromDate is treated as bought
                // on fromDate at startPrice, so 6 remaining units at 200 give an outflow of 1200
                // dated fromDate. A bonus dated inside the period adds units but no outflow.
                if (units.compareTo(BigDecimal.ZERO) > 0) {
                    unitsHeld = unitsHeld.add(units)
                    if (date.isBefore(fromDate)) {
                        cashFlows.add(fromDate to 0 - units.toDouble() * startPrice)
                    } else if (txType != TransactionType.Bonus) {
                        cashFlows.add(date to 0 - effectivePrice * units.toDouble())
                    }
                }
            }
            // The closing flow values all remaining units at endPrice, dated toDate.
            if (unitsHeld.compareTo(BigDecimal.ZERO) > 0) {
                cashFlows.add(toDate to unitsHeld.toDouble() * endPrice)
            }
            cashFlows
        }
    }

    /**
     * toDate defaults to fromDate, so one date sums a single day; BETWEEN includes both ends.
     */
    fun sumPurchases(portfolioId: Long, stockId: Long, fromDate: String, toDate: String = fromDate): Double {
        val sql = "SELECT SUM(ts_amount) FROM transactions_in_stocks " +
                "WHERE ts_st_id = $stockId AND   ts_po_id = $portfolioId AND   ts_type = ${TransactionType.Purchase.code} AND   ts_date BETWEEN '$fromDate' AND '$toDate'"
        dba.database.rawQuery2(sql).use { cursor -> return if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0 }
    }

    /**
     * Same query as sumPurchases, restricted to Sale rows.
     */
    fun sumSales(portfolioId: Long, stockId: Long, fromDate: String, toDate: String = fromDate): Double {
        val sql = "SELECT SUM(ts_amount) FROM transactions_in_stocks " +
                "WHERE ts_st_id = $stockId AND   ts_po_id = $portfolioId AND   ts_type = ${TransactionType.Sale.code} AND   ts_date BETWEEN '$fromDate' AND '$toDate'"
        dba.database.rawQuery2(sql).use { cursor -> return if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0 }
    }

    /**
     * Same query again, restricted to Dividend rows.
     */
    fun sumDividends(portfolioId: Long, stockId: Long, fromDate: String, toDate: String = fromDate): Double {
        val sql = "SELECT SUM(ts_amount) FROM transactions_in_stocks " +
                "WHERE ts_st_id = $stockId AND ts_po_id = $portfolioId AND ts_type = ${TransactionType.Dividend.code} AND ts_date BETWEEN '$fromDate' AND '$toDate'"
        dba.database.rawQuery2(sql).use { cursor -> return if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0 }
    }

    fun sumPurchaseAndSaleValues(portfolioId: Long, stockId: Long, fromDate: String, toDate: String): Pair<Double, Double>? {
        // Pairs each lot mapping with its purchase (t1) and sale (t2). It sums cost and proceeds
        // of the matched units for sales dated in the range, and the purchase date is not
        // filtered. For example, 5 units matched from a lot with effective price 100 to a sale
        // with effective price 130 add 500 and 650.
        val sql = "SELECT SUM(t1.ts_e_price * ss_units), SUM(t2.ts_e_price * ss_units) " +
                "FROM transactions_in_stocks t1,transactions_in_stocks t2,sale_per_purchase_in_stocks " +
                "WHERE t1.ts_id = ss_pu_id AND   t2.ts_id = ss_sa_id AND   t1.ts_st_id = $stockId AND   t1.ts_po_id = $portfolioId AND   t2.ts_date BETWEEN '$fromDate' AND '$toDate'"
        return dba.database.rawQuery2(sql).use { cursor ->
            if (cursor.moveToFirst()) Pair(cursor.getDouble(0), cursor.getDouble(1)) else null
        }
    }

    /**
     * Uses the same mapping join over all sales of the stock. It returns total matched units,
     * their cost and their proceeds, plus the stored ir_st_irr_r for this portfolio and stock as a
     * fourth column.
     */
    fun getSaleIrrInputs(portfolioId: Long, stockId: Long): Cursor {
        val irr = "(SELECT ir_st_irr_r FROM irr_in_stocks WHERE ir_st_po_id = $portfolioId AND ir_st_st_id = $stockId)"
        val sql = "SELECT SUM(ss_units), " +
                "SUM(t1.ts_e_price * ss_units), " +
                "SUM(t2.ts_e_price * ss_units), $irr " +
                "FROM transactions_in_stocks t1,transactions_in_stocks t2,sale_per_purchase_in_stocks " +
                "WHERE t1.ts_id = ss_pu_id AND   t2.ts_id = ss_sa_id AND   t1.ts_st_id = $stockId AND   t1.ts_po_id = $portfolioId"
        return dba.database.rawQuery2(sql)
    }

    /**
     * Each mapping yields an outflow at the purchase date and an inflow at the sale date, both
     * valued at effective price times matched units. Only the sold part of the holding therefore
     * enters the rate. With no mappings, the empty list goes straight to Xirr.xirrWithDates.
     */
    fun getRealizedXirr(portfolioId: Long, stockId: Long): Double {
        val sql = "SELECT t1.ts_date, t1.ts_e_price * ss_units, t2.ts_date, t2.ts_e_price * ss_units " +
                "FROM transactions_in_stocks t1,transactions_in_stocks t2,sale_per_purchase_in_stocks " +
                "WHERE t1.ts_id = ss_pu_id AND   t2.ts_id = ss_sa_id AND   t1.ts_st_id = $stockId AND   t1.ts_po_id = $portfolioId"
        return dba.database.rawQuery2(sql).use { cursor ->
            val cashFlows = ArrayList<Pair<LocalDate, Double>>()
            while (cursor.moveToNext()) {
                cashFlows.add(cursor.getDate(0) to 0 - cursor.getDouble(1))
                cashFlows.add(cursor.getDate(2) to cursor.getDouble(3))
            }
            Xirr.xirrWithDates(cashFlows)
        }
    }

    /**
     * Values only the unsold part of each lot dated up to today. Each lot's remaining cost is
     * ts_amount when nothing was matched, else effective price times remaining units, and it
     * becomes an outflow at the lot date. The remaining units, valued at st_price, become an
     * inflow at st_price_date. Returns the list with no closing flow when it is empty or no units
     * remain, and null when units remain but the price or its date is missing.
     */
    fun getOpenPositionCashFlows(portfolioId: Long, stockId: Long): List<Pair<LocalDate, Double>>? {
        val database = dba.database
        var price: Double? = null; var priceDate: LocalDate? = null
        database.rawQuery2("SELECT st_price, st_price_date FROM stocks WHERE st_id = $stockId").use { cursor ->
            cursor.moveToFirst()
            price = if (cursor.isNull(0)) null else cursor.getDouble(0)
            priceDate = cursor.getNullableDate(1)
        }

        val sql = "SELECT ts_date, (ts_units - CASE WHEN SUM(ss_units) IS NULL THEN 0 ELSE sum(ss_units) END), " +
                "CASE WHEN SUM(ss_units) IS NULL THEN ts_amount ELSE (ts_e_price * (ts_units - sum(ss_units))) END " +
                "FROM transactions_in_stocks " +
                "LEFT JOIN sale_per_purchase_in_stocks ON ts_id = ss_pu_id " +
                "WHERE (ts_type = '${TransactionType.Purchase.code}' OR ts_type = '${TransactionType.Bonus.code}') AND ts_po_id = $portfolioId AND ts_st_id = $stockId AND ts_date <= '${today().formatIsoDate()}' GROUP BY ts_id ORDER BY ts_date,ts_id"
        return database.rawQuery2(sql).use { cursor ->
            val cashFlows = ArrayList<Pair<LocalDate, Double>>()
            var unitsHeld = BigDecimal.ZERO
            while (cursor.moveToNext()) {
                val date = cursor.getDate(0)
                val units = cursor.getDouble(1)
                val investment = cursor.getDouble(2)
                // Each lot's units are rounded HALF_UP to four places before summing, so a fully
                // sold lot whose double subtraction leaves a tiny residue adds zero.
                unitsHeld = unitsHeld.add(BigDecimal(units).setScale(4, RoundingMode.HALF_UP))
                // Lots with zero remaining cost add no outflow but still add their units.
                if (investment != 0.0) cashFlows.add(date to 0 - investment)
            }
            if (cashFlows.isEmpty() || unitsHeld.compareTo(BigDecimal.ZERO) == 0) cashFlows
            else if (price != null && priceDate != null) {
                cashFlows.add(priceDate!! to unitsHeld.toDouble() * price!!)
                cashFlows
            } else null
        }
    }

    /**
     * Takes the same lots as getOpenPositionCashFlows, but the closing inflow uses st_price_prev,
     * still dated st_price_date. Unlike that method, it returns null rather than the list when
     * there are no flows or no units remain.
     */
    fun getOpenPositionPrevCashFlows(portfolioId: Long, stockId: Long): List<Pair<LocalDate, Double>>? {
        val database = dba.database
        var priceStPrev: Double? = null; var priceDate: LocalDate? = null
        database.rawQuery2("SELECT st_price_prev, st_price_date FROM stocks WHERE st_id = $stockId").use { cursor ->
            cursor.moveToFirst()
            priceStPrev = if (cursor.isNull(0)) null else cursor.getDouble(0)
            priceDate = cursor.getNullableDate(1)
        }

        val sql = "SELECT ts_date, (ts_units - CASE WHEN SUM(ss_units) IS NULL THEN 0 ELSE sum(ss_units) END), " +
                "CASE WHEN SUM(ss_units) IS NULL THEN ts_amount ELSE (ts_e_price * (ts_units - sum(ss_units))) END " +
                "FROM transactions_in_stocks " +
                "LEFT JOIN sale_per_purchase_in_stocks ON ts_id = ss_pu_id " +
                "WHERE (ts_type = '${TransactionType.Purchase.code}' OR ts_type = '${TransactionType.Bonus.code}') AND ts_po_id = $portfolioId AND ts_st_id = $stockId AND ts_date <= '${today().formatIsoDate()}' GROUP BY ts_id ORDER BY ts_date,ts_id"
        return database.rawQuery2(sql).use { cursor ->
            val cashFlows = ArrayList<Pair<LocalDate, Double>>()
            var unitsHeld = BigDecimal.ZERO
            while (cursor.moveToNext()) {
                val date = cursor.getDate(0)
                val units = cursor.getDouble(1)
                val investment = cursor.getDouble(2)
                unitsHeld = unitsHeld.add(BigDecimal(units).setScale(4, RoundingMode.HALF_UP))
                if (investment != 0.0) cashFlows.add(date to 0 - investment)
            }
            if (cashFlows.isEmpty() || unitsHeld.compareTo(BigDecimal.ZERO) == 0) null
            else {
                if (priceStPrev == null || priceDate == null) null
                else { cashFlows.add(priceDate!! to unitsHeld.toDouble() * priceStPrev!!); cashFlows }
            }
        }
    }

    /**
     * Returns null without a current price and price date. Offsets are days from the first open
     * lot's date, so a lot 30 days later sits at 30. The closing value, remaining units times
     * st_price, sits at the number of days from that first lot to st_price_date. Xirr.xirr
     * receives these integer offsets.
     */
    fun getStockXirr(portfolioId: Long, stockId: Long): Double? {
        val database = dba.database
        var currentPrice: Double? = null; var priceDate: LocalDate? = null
        database.rawQuery2("SELECT st_price, st_price_date FROM stocks WHERE st_id = $stockId").use { cursor ->
            cursor.moveToFirst()
            currentPrice = if (cursor.isNull(0)) null else cursor.getDouble(0)
            priceDate = cursor.getNullableDate(1)
        }
        if (currentPrice == null || priceDate == null) return null

        val sql = "SELECT ts_date, (ts_units - CASE WHEN SUM(ss_units) IS NULL THEN 0 ELSE sum(ss_units) END), " +
                "CASE WHEN SUM(ss_units) IS NULL THEN ts_amount ELSE (ts_e_price * (ts_units - sum(ss_units))) END " +
                "FROM transactions_in_stocks " +
                "LEFT JOIN sale_per_purchase_in_stocks ON ts_id = ss_pu_id " +
                "WHERE (ts_type = '${TransactionType.Purchase.code}' OR ts_type = '${TransactionType.Bonus.code}') AND ts_po_id = $portfolioId AND ts_st_id = $stockId AND ts_date <= '${today().formatIsoDate()}' GROUP BY ts_id ORDER BY ts_date,ts_id"
        return database.rawQuery2(sql).use { cursor ->
            val cashFlows = ArrayList<Pair<Int, Double>>()
            var unitsHeld = 0.0
            var startDate: LocalDate? = null
            while (cursor.moveToNext()) {
                val date = cursor.getDate(0)
                val units = cursor.getDouble(1)
                val investment = cursor.getDouble(2)
                // startDate is taken from the first row even when its investment is zero, so all
                // offsets share one origin.
                if (cursor.isFirst) startDate = date
                unitsHeld += units
                if (investment != 0.0) cashFlows.add(Days.daysBetween(startDate, date).days to 0 - investment)
            }
            if (cashFlows.isNotEmpty()) {
                cashFlows.add(Days.daysBetween(startDate, priceDate).days to unitsHeld * currentPrice!!)
            }
            Xirr.xirr(cashFlows)
        }
    }

    /**
     * Returns one row joining the transaction with its stock's id and name, or an empty cursor
     * when the id does not exist.
     */
    fun getTransactionDetails(transId: Long): Cursor {
        val sql = "SELECT st_id, st_name, ts_id, ts_type, ts_date, ts_po_id, ts_amount, ts_charges, ts_units, ts_price, ts_e_price " +
                "FROM stocks, transactions_in_stocks " +
                "WHERE st_id = ts_st_id AND ts_id = $transId"
        return dba.database.rawQuery2(sql)
    }

    /**
     * Lists the purchase lots a sale drew on, with each lot's date and price and the units taken
     * from it.
     */
    fun getSaleLots(transId: Long): Cursor {
        val sql = "SELECT ts_id, ts_date, ts_price, ss_units " +
                "FROM transactions_in_stocks, sale_per_purchase_in_stocks " +
                "WHERE ts_id = ss_pu_id AND ss_sa_id = $transId "
        return dba.database.rawQuery2(sql)
    }

    /**
     * Reads cached prices for the stock between the two dates through StockPriceCacheDao, passing
     * isDescending on unchanged.
     */
    fun getTransactionsInRange(stockId: Long, fromDate: LocalDate, toDate: LocalDate, isDescending: Boolean = true): Cursor {
        return StockPriceCacheDao.queryPrices(dba.database, stockId, fromDate, toDate, isDescending)
    }

    /**
     * Lists non-future transactions with the units sold out of each row, which is NULL for rows
     * without mappings. Same-day rows are always ordered by ts_type ascending, so only the date
     * order flips.
     */
    fun getTransactionsSorted(portfolioId: Long, stockId: Long, isDescending: Boolean): Cursor {
        val today = today().formatIsoDate()
        val sql = "SELECT ts_id, ts_type, ts_date, ts_amount, ts_units, ts_price, ts_e_price, ts_net_gain, ts_net_gain_ratio, " +
                "(SELECT SUM(ss_units) FROM sale_per_purchase_in_stocks WHERE ss_pu_id=ts_id) AS ts_v_units_sold " +
                "FROM transactions_in_stocks " +
                "WHERE ts_po_id = '$portfolioId' AND ts_st_id = '$stockId' AND ts_date <= '$today' " +
                "ORDER BY ts_date" + (if (isDescending) " DESC" else " ASC") + ",ts_type"
        return dba.database.rawQuery2(sql)
    }

    /**
     * Returns the distinct transaction dates from startDate through today, oldest first.
     */
    fun getTransactionDates(portfolioId: Long, stockId: Long, startDate: String): Cursor {
        val sql = "SELECT DISTINCT ts_date FROM transactions_in_stocks " +
                "WHERE ts_po_id = '$portfolioId' AND ts_st_id = '$stockId' AND ts_date BETWEEN '$startDate' AND '${today().formatIsoDate()}' " +
                "ORDER BY ts_date ASC"
        return dba.database.rawQuery2(sql)
    }

    /**
     * Returns false for an unknown symbol and when the stock has no price date. Otherwise the
     * cache counts as stale in three cases: it has no non-interpolated close; the last working day
     * is after its newest real close; or the stock's price date is newer than that close and the
     * current time is past 19:00 in istZone on the price date. && binds tighter than ||, so the
     * 19:00 test applies only to the third case.
     */
    fun isPriceStale(symbol: String): Boolean {
        val stockId = StockDao.getIdBySymbol(dba.database, symbol)
        if (stockId == -1L) return false

        val latestCacheDate = "SELECT MAX(spc_date) FROM stock_price_cache WHERE spc_st_id = $stockId AND spc_interpolated = 0"
        val latestPriceDate = "SELECT st_price_date FROM stocks WHERE st_id = $stockId"
        dba.database.rawQuery2("SELECT ($latestCacheDate), ($latestPriceDate) ").use { cursor ->
            cursor.moveToFirst()
            val dbLatestDate = cursor.getNullableDate(0)
            val stocksLatestDate = cursor.getNullableDate(1)
            return stocksLatestDate != null && (dbLatestDate == null || getLastWorkingDay().isAfter(dbLatestDate) ||
                    stocksLatestDate.isAfter(dbLatestDate) && now().isAfter(stocksLatestDate.toDateTime(LocalTime(19, 0, 0), istZone)))
        }
    }

    /**
     * Skips any result that lacks a date, close or previous close, and updates rows by sti_symbol,
     * so an unknown index changes nothing. All updates share one transaction, and the notification
     * is sent and true returned even when no row changed.
     */
    fun updateIndexValues(results: List<StockIndexLatestValues.Result>): Boolean {
        val database = dba.database
        database.beginTransaction()
        try {
            for (result in results) {
                if (result.valueDate != null && result.valueClose != null && result.valuePrevClose != null) {
                    val values = ContentValues()
                    values.put("sti_value", result.valueClose)
                    values.put("sti_value_date", result.valueDate)
                    values.put("sti_value_prev", result.valuePrevClose)
                    // A null updateDateTime writes NULL to the update-time column while the values
                    // still change.
                    values.put("sti_value_update_time", result.updateDateTime?.formatIsoDateTime())
                    database.update("stock_indices", values, "sti_symbol=?", arrayOf(result.index))
                }
            }
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }
        dba.dispatchChange(DbChange(5), false)
        return true
    }

    /**
     * Replaces the whole price cache of a stock. It returns early when there are no candles or the
     * symbol is unknown. It then stamps the update time, deletes old rows and inserts each candle,
     * all in one transaction, so the cache is never left half filled. Gap filling acts only when a
     * candle is more than a day after the previous one, so it relies on ascending candle order.
     */
    fun saveHistoricalPrices(symbol: String, ohlcHistorical: StockHistoricalData.OhlcHistorical, suppressNotification: Boolean = false) {
        if (ohlcHistorical.candles.isEmpty()) return
        val database = dba.database
        val stockId = StockDao.getIdBySymbol(database, symbol)
        if (stockId == -1L) return
        database.beginTransaction()
        try {
            StockDao.updatePriceCacheUpdateTime(database, stockId, now().formatIsoDateTime())
            StockPriceCacheDao.deletePricesForStock(database, stockId)
            var previous: List<String>? = null
            for (row in ohlcHistorical.candles) {
                if (previous != null) {
                    // Fill missing days with the previous row's prices, marked as interpolated
                    val date = row[0].parseLocalDateStrict()
                    var gapDate = previous[0].parseLocalDateStrict()
                    // For example, a Friday candle followed by a Monday candle inserts Saturday
                    // and Sunday with Friday's values and the interpolated flag set; consecutive
                    // days insert nothing.
                    while (Days.daysBetween(gapDate, date).days > 1) {
                        gapDate = gapDate.plusDays(1)
                        StockPriceCacheDao.insertPrice(database, stockId, gapDate.formatIsoDate(), previous[1], previous[4], true)
                    }
                }
                StockPriceCacheDao.insertPrice(database, stockId, row[0], row[1], row[4], false)
                previous = row
            }
            database.setTransactionSuccessful()
        } finally { database.endTransaction() }
        // With suppressNotification true the cache is written without dispatching a change.
        if (!suppressNotification) {
            dba.dispatchChange(DbChange(4, stockId), false)
        }
    }

    /**
     * Writes the latest quote fields for one symbol and returns the number of rows updated. BSE
     * values are put first and NSE values after them under the same st_price, st_price_date,
     * st_price_prev and st_price_update_time keys. ContentValues keeps the last put, so when both
     * exchanges are present the NSE quote wins. A missing exchange has its own columns nulled, and
     * the shared columns are nulled only when both are missing.
     */
    fun updateLatestPrices(result: StocksLatestPrices.Result): Int {
        val database = dba.database
        val values = ContentValues()
        if (result.bse != null) {
            values.put("st_price", result.bse.lastPrice)
            // parseUpdateTime is called separately for each field, and a null result leaves that
            // column NULL.
            values.put("st_price_date", result.bse.parseUpdateTime()?.toLocalDate()?.formatIsoDate())
            values.put("st_price_prev", result.bse.close)
            values.put("st_price_update_time", result.bse.parseUpdateTime()?.formatIsoDateTime())
            values.put("st_bse_open_price", result.bse.open)
            values.put("st_bse_high_price", result.bse.high)
            values.put("st_bse_low_price", result.bse.low)
            values.put("st_bse_close_price", result.bse.close)
            values.put("st_bse_last_price", result.bse.lastPrice)
            values.put("st_bse_update_time", result.bse.parseUpdateTime()?.formatIsoDateTime())
        } else {
            values.putNull("st_bse_open_price")
            values.putNull("st_bse_high_price")
            values.putNull("st_bse_low_price")
            values.putNull("st_bse_close_price")
            values.putNull("st_bse_last_price")
            values.putNull("st_bse_update_time")
        }
        if (result.nse != null) {
            values.put("st_price", result.nse.lastPrice)
            values.put("st_price_date", result.nse.parseUpdateTime()?.toLocalDate()?.formatIsoDate())
            values.put("st_price_prev", result.nse.close)
            values.put("st_price_update_time", result.nse.parseUpdateTime()?.formatIsoDateTime())
            values.put("st_nse_open_price", result.nse.open)
            values.put("st_nse_high_price", result.nse.high)
            values.put("st_nse_low_price", result.nse.low)
            values.put("st_nse_close_price", result.nse.close)
            values.put("st_nse_last_price", result.nse.lastPrice)
            values.put("st_nse_update_time", result.nse.parseUpdateTime()?.formatIsoDateTime())
        } else {
            values.putNull("st_nse_open_price")
            values.putNull("st_nse_high_price")
            values.putNull("st_nse_low_price")
            values.putNull("st_nse_close_price")
            values.putNull("st_nse_last_price")
            values.putNull("st_nse_update_time")
        }
        if (result.bse == null && result.nse == null) {
            values.putNull("st_price")
            values.putNull("st_price_date")
            values.putNull("st_price_prev")
            values.putNull("st_price_update_time")
        }
        return database.update("stocks", values, "st_symbol=?", arrayOf(result.symbol))
    }

    /**
     * Returns per-stock dividend totals for the portfolio within the inclusive date range, aliased
     * ts_amount and sorted by stock name.
     */
    fun getDividendsByStock(pid: Long, fromDate: LocalDate, toDate: LocalDate): Cursor {
        val sql = "SELECT SUM(ts_amount) AS ts_amount, st_id, st_name, st_symbol FROM stocks, transactions_in_stocks " +
                "WHERE st_id = ts_st_id AND ts_po_id = $pid AND ts_type = ${TransactionType.Dividend.code} " +
                "AND ts_date BETWEEN '${fromDate.formatIsoDate()}' AND '${toDate.formatIsoDate()}' GROUP BY ts_st_id ORDER BY st_name"
        return dba.database.rawQuery2(sql)
    }

    /**
     * Sums, per stock, the ts_net_gain that calculateNetGainForSale stored on each sale dated in
     * the range.
     */
    fun getSaleGains(pid: Long, fromDate: LocalDate, toDate: LocalDate): Cursor {
        val sql = "SELECT SUM(ts_net_gain) AS ts_net_gain, st_id, st_name, st_symbol FROM stocks, transactions_in_stocks " +
                "WHERE st_id = ts_st_id AND ts_po_id = $pid AND ts_type = ${TransactionType.Sale.code} " +
                "AND ts_date BETWEEN '${fromDate.formatIsoDate()}' AND '${toDate.formatIsoDate()}' GROUP BY ts_st_id ORDER BY st_name"
        return dba.database.rawQuery2(sql)
    }

    /**
     * Returns the earliest transaction of any type in the portfolio; future-dated rows count too.
     */
    fun getEarliestTransactionDate(pid: Long): LocalDate? {
        dba.database.rawQuery2("SELECT MIN(ts_date) FROM transactions_in_stocks WHERE ts_po_id = $pid").use { cursor ->
            cursor.moveToFirst()
            return cursor.getNullableDate(0)
        }
    }

    fun getIndexNativeSymbol(stockIndex: String): String? {
        dba.database.queryDistinct("stock_indices", arrayOf("sti_symbol_native"), "sti_symbol=?", arrayOf(stockIndex)).use { cursor ->
            cursor.moveToFirst()
            return cursor.getString(0)
        }
    }

    fun getIndexSymbols(): List<String> {
        return dba.database.queryDistinct("stock_indices", arrayOf("sti_symbol")).use { cursor ->
            val symbols = ArrayList<String>()
            while (cursor.moveToNext()) {
                symbols.add(cursor.getString(0))
            }
            symbols
        }
    }

    /**
     * Returns all indices ordered by sti_priority, pinned or not, with their pin flag.
     */
    fun getIndices(): Cursor {
        return dba.database.rawQuery2("SELECT sti_id, sti_name, sti_is_pinned FROM stock_indices ORDER BY sti_priority")
    }

    /**
     * Builds one row per stock with any purchase or bonus dated up to today in the portfolio,
     * including fully sold stocks. The inner query gives each lot its remaining units and their
     * cost. The outer query sums these per stock and attaches overall and holding IRR, dividends,
     * sale proceeds and the day's price-change ratio. type 1 or 2 adds industry sub-group or
     * sector as a sort key, and subType picks the final key.
     */
    fun getHoldingsSummary(pid: Long, type: Int, subType: Int, asc: Boolean): Cursor {
        val holdings = "SELECT ts_st_id, ts_amount, CASE WHEN SUM(ss_units) IS NULL THEN ts_units ELSE (ts_units - SUM(ss_units)) END AS vir_units_in_hand, " +
                "CASE WHEN SUM(ss_units) IS NULL THEN ts_amount ELSE (ts_e_price * (ts_units - SUM(ss_units))) END AS vir_units_in_hand_cost " +
                "FROM transactions_in_stocks LEFT JOIN sale_per_purchase_in_stocks ON ts_id = ss_pu_id " +
                "WHERE (ts_type = ${TransactionType.Purchase.code} OR ts_type = ${TransactionType.Bonus.code}) AND ts_po_id = $pid " +
                "AND ts_date <= '${today().formatIsoDate()}' GROUP BY ts_id"
        // These IRR subqueries are correlated on st_id of the outer row.
        val irrOverall = "SELECT ir_st_irr_o FROM irr_in_stocks WHERE ir_st_po_id = $pid AND ir_st_st_id = st_id "
        val irrHolding = "SELECT ir_st_irr_h FROM irr_in_stocks WHERE ir_st_po_id = $pid AND ir_st_st_id = st_id "
        val dividends = "SELECT SUM(ts_amount) FROM transactions_in_stocks WHERE ts_po_id = $pid AND ts_st_id = st_id AND ts_type = ${TransactionType.Dividend.code}"
        val sales = "SELECT SUM(ts_amount) FROM transactions_in_stocks WHERE ts_po_id = $pid AND ts_st_id = st_id AND ts_type = ${TransactionType.Sale.code}"
        val grouping = when (type) {
            1 -> ", st_industry_sub_group"
            2 -> ", st_sector"
            else -> ""
        }
        // ORDER BY ts_v_units_in_hand <= 0.0 sorts the boolean 0 before 1 in default ascending
        // order. Stocks still held therefore come before fully sold ones whatever asc is.
        var sql = "SELECT st_id, st_symbol, st_name, st_sector, st_industry_sub_group, st_price_update_time, st_price, st_price_prev, " +
                "(st_price - st_price_prev) / st_price_prev AS st_v_price_change_percent, " +
                "($irrOverall) AS ir_st_irr_o, ($irrHolding) AS ir_st_irr_h, " +
                "SUM(vir_units_in_hand) AS ts_v_units_in_hand, SUM(vir_units_in_hand_cost) AS ts_v_units_in_hand_cost, " +
                "($dividends) AS ts_v_dividend, ($sales) AS ts_v_units_sold_value, SUM(ts_amount) AS ts_amount " +
                "FROM ($holdings), stocks WHERE ts_st_id = st_id GROUP BY st_id ORDER BY ts_v_units_in_hand <= 0.0 " + grouping
        val order = if (asc) "ASC " else "DESC "
        when (subType) {
            0 -> sql += ", st_name COLLATE NOCASE $order"
            // A stock whose remaining cost is under 1 is treated as sold and sorts by its total
            // amount invested. Held stocks sort by remaining cost, then by market value.
            1 -> sql += ", CASE WHEN ts_v_units_in_hand_cost < 1 THEN SUM(ts_amount) ELSE ts_v_units_in_hand_cost END $order" +
                    ", CASE WHEN ts_v_units_in_hand_cost < 1 THEN 1 ELSE ts_v_units_in_hand * st_price END $order"
            // Sold stocks sort by overall IRR and held ones by holding IRR.
            2 -> sql += ", CASE WHEN ts_v_units_in_hand_cost < 1 THEN ir_st_irr_o ELSE ir_st_irr_h END" + (if (asc) " ASC " else " DESC ")
            // Held stocks sort by the day's price change, and sold ones by overall IRR.
            3 -> sql += ", CASE WHEN ts_v_units_in_hand_cost < 1 THEN ir_st_irr_o ELSE st_v_price_change_percent END $order"
            // Held stocks sort by market value, units times st_price, and sold ones by total
            // amount invested.
            4 -> sql += ", CASE WHEN ts_v_units_in_hand_cost < 1 THEN SUM(ts_amount) ELSE ts_v_units_in_hand * st_price END $order"
        }
        return dba.database.rawQuery2(sql)
    }

    /**
     * Returns one row for the portfolio: purchases up to today, all sales and dividends, and the
     * stored holding IRR. It also sums over remaining lots their cost, their value at st_price,
     * their value at st_price_prev, and vir_net_gain, which here is remaining units times
     * st_price_prev minus their cost. For example, 10 remaining units costing 1000 with
     * st_price_prev 120 give 200.
     */
    fun getPortfolioSummary(pid: Long): Cursor {
        val purchases = "SELECT SUM(ts_amount) FROM transactions_in_stocks WHERE ts_po_id = $pid AND ts_type = ${TransactionType.Purchase.code} " +
                "AND ts_date <= '${today().formatIsoDate()}' "
        val dividends = "SELECT SUM(ts_amount) FROM transactions_in_stocks WHERE ts_po_id = $pid AND ts_type = ${TransactionType.Dividend.code}"
        val sales = "SELECT SUM(ts_amount) FROM transactions_in_stocks WHERE ts_po_id = $pid AND ts_type = ${TransactionType.Sale.code}"
        val name = "SELECT po_name FROM portfolios WHERE po_id = $pid"
        val irr = "SELECT po_irr_st_h FROM portfolios WHERE po_id = $pid"
        val lots = "SELECT CASE WHEN SUM(ss_units) IS NULL THEN ts_amount ELSE (ts_e_price * (ts_units - SUM(ss_units))) END AS vir_amount_invested, " +
                "(st_price * CASE WHEN SUM(ss_units) IS NULL THEN ts_units ELSE (ts_units - SUM(ss_units)) END) AS vir_latest_value, " +
                "(st_price_prev * CASE WHEN SUM(ss_units) IS NULL THEN ts_units ELSE (ts_units - SUM(ss_units)) END) AS vir_prev_value, " +
                "(CASE WHEN SUM(ss_units) IS NULL THEN ts_units ELSE (ts_units - SUM(ss_units)) END * st_price_prev) - " +
                "CASE WHEN SUM(ss_units) IS NULL THEN ts_amount ELSE (ts_e_price * (ts_units - SUM(ss_units))) END AS vir_net_gain " +
                "FROM transactions_in_stocks LEFT JOIN sale_per_purchase_in_stocks ON ts_id = ss_pu_id, stocks " +
                "WHERE st_id = ts_st_id AND (ts_type = ${TransactionType.Purchase.code} OR ts_type = ${TransactionType.Bonus.code}) AND ts_po_id = $pid " +
                "AND ts_date <= '${today().formatIsoDate()}' GROUP BY ts_id"
        val sql = "SELECT ($pid) AS po_id, ($name) AS po_name, ($irr) AS po_irr_st_h, ($purchases) AS ts_amount, " +
                "($sales) AS ts_v_units_sold_value, ($dividends) AS ts_v_dividend, " +
                "SUM(vir_amount_invested) AS ts_v_units_in_hand_cost, SUM(vir_latest_value) AS ts_v_latest_value, " +
                "SUM(vir_prev_value) AS ts_v_prev_value, SUM(vir_net_gain) AS ts_v_net_gain FROM ($lots)"
        return dba.database.rawQuery2(sql)
    }

    fun getPortfolioSummaryByUuid(portfolioUuid: String): Cursor {
        // An unknown UUID becomes -1, which is then passed on to getPortfolioSummary.
        val portfolioId = dba.database.queryDistinct("portfolios", arrayOf("po_id"), "po_uuid = ?", arrayOf(portfolioUuid)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else -1L
        }
        return getPortfolioSummary(portfolioId)
    }

    /**
     * For each purchase dated up to date, subtracts from its amount the cost of units that sales
     * dated up to date took from it. For example, an amount of 1000 with effective price 100 and 4
     * units sold by then leaves 600. With no such sales the correlated SUM is NULL, and the full
     * amount counts.
     */
    fun sumPurchaseCostRemaining(pid: Long, sid: Long, date: LocalDate): Double {
        val dateStr = date.formatIsoDate()
        val remaining = "SELECT CASE WHEN SUM(ss_units) IS NULL THEN t1.ts_amount ELSE t1.ts_amount - SUM(ss_units) * t1.ts_e_price END " +
                "FROM sale_per_purchase_in_stocks, transactions_in_stocks t2 " +
                "WHERE ss_pu_id = t1.ts_id AND ss_sa_id = t2.ts_id AND t2.ts_date <= '$dateStr'"
        val sql = "SELECT SUM(($remaining)) FROM transactions_in_stocks t1 " +
                "WHERE t1.ts_po_id = $pid AND t1.ts_st_id = $sid AND t1.ts_type = ${TransactionType.Purchase.code} AND t1.ts_date <= '$dateStr'"
        dba.database.rawQuery2(sql).use { cursor -> return if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0 }
    }

    /**
     * A null portfolioId drops the filter and returns every stock with any transaction. DISTINCT
     * keeps one id per stock, ordered by name.
     */
    fun getStockIds(portfolioId: Long?): List<Long> {
        val portfolioFilter = "AND ts_po_id = $portfolioId"
        val sql = "SELECT DISTINCT st_id FROM stocks, transactions_in_stocks WHERE st_id = ts_st_id " +
                (if (portfolioId == null) "" else portfolioFilter) + " ORDER BY st_name"
        return dba.database.rawQuery2(sql).use { cursor ->
            val ids = ArrayList<Long>()
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0))
            }
            ids
        }
    }

    /** Symbols held at [endDate] or traded between [startDate] and [endDate]. */
    fun getSymbolsForPeriod(portfolioId: Long, startDate: LocalDate, endDate: LocalDate): List<String> {
        val start = startDate.formatIsoDate()
        val end = endDate.formatIsoDate()
        // Unlike in getStocksToUpdate, both sums here are limited to this portfolio and to rows
        // dated on or before endDate.
        val avp = "(SELECT SUM(t2.ts_units) FROM transactions_in_stocks t2 WHERE t1.ts_st_id = t2.ts_st_id AND t2.ts_po_id = $portfolioId " +
                "AND t2.ts_type = ${TransactionType.Sale.code} AND t2.ts_date <= '$end')"
        val heldSql = "SELECT st_symbol, SUM(ts_units), $avp FROM transactions_in_stocks t1, stocks " +
                "WHERE st_id = ts_st_id AND ts_po_id = $portfolioId AND ts_type IN (${TransactionType.Purchase.code},${TransactionType.Bonus.code}) " +
                "AND ts_date <= '$end' GROUP BY ts_st_id"
        val symbols = HashSet<String>()
        dba.database.rawQuery2(heldSql).use { cursor ->
            while (cursor.moveToNext()) {
                val unitsPurchased = cursor.getBigDecimal(1, 4)
                val unitsSold = cursor.getNullableBigDecimal(2, 4) ?: BigDecimal.ZERO
                if (unitsPurchased.subtract(unitsSold).compareTo(BigDecimal.ZERO) != 0) {
                    symbols.add(cursor.getString(0))
                }
            }
        }
        // Stocks with any transaction in the range are added even if fully sold, and the set
        // removes duplicates with the held list.
        val tradedSql = "SELECT st_symbol FROM transactions_in_stocks, stocks WHERE ts_st_id = st_id AND ts_po_id = $portfolioId " +
                "AND ts_date BETWEEN '$start' AND '$end' GROUP BY st_id"
        dba.database.rawQuery2(tradedSql).use { cursor ->
            while (cursor.moveToNext()) {
                symbols.add(cursor.getString(0))
            }
        }
        return symbols.toList()
    }

    /**
     * Returns NaN when the portfolio is missing or its stored holding IRR is NULL.
     */
    fun getHoldingsIrr(portfolioId: Long): Double {
        val irr = dba.database.rawQuery2("SELECT po_irr_st_h FROM portfolios WHERE po_id = $portfolioId").use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getDouble(0) else null
        }
        return irr ?: Double.NaN
    }

    fun getStockPriceRow(id: Long): Cursor {
        return dba.database.queryDistinct(
            "stocks", arrayOf("st_price", "st_price_date", "st_price_prev", "st_price_update_time"),
            "st_id=?", arrayOf(id.toString()), null, null, null, null
        )
    }

    /**
     * Returns the first row of the DAO's latest-price query as a date and price, or null when the
     * stock has no cached rows.
     */
    fun getLatestPriceEntry(id: Long): Pair<LocalDate, Double>? {
        return StockPriceCacheDao.queryLatestPrice(dba.database, id).use { cursor ->
            if (cursor.moveToFirst()) cursor.getDate(0) to cursor.getDouble(1) else null
        }
    }

    /**
     * Any exception while reading the row yields null.
     */
    fun getStockUpdateTime(symbol: String): DateTime? {
        return try {
            dba.database.queryDistinct("stocks", arrayOf("st_price_update_time"), "st_symbol=?", arrayOf(symbol)).use { cursor ->
                cursor.moveToFirst()
                cursor.getDateTime(0)
            }
        } catch (e: Exception) {
            null
        }
    }

    fun getBseNseLatestPrices(id: Long): Cursor {
        return dba.database.queryDistinct(
            "stocks",
            arrayOf("st_bse_last_price", "st_bse_close_price", "st_bse_update_time", "st_nse_last_price", "st_nse_close_price", "st_nse_update_time"),
            "st_id=?", arrayOf(id.toString())
        )
    }

    /**
     * Unlike getIndices, returns only pinned indices, with their latest value, date, previous
     * value and update time.
     */
    fun getPinnedIndices(): Cursor {
        return dba.database.rawQuery2("SELECT sti_id, sti_symbol, sti_name, sti_value, sti_value_date, sti_value_prev, sti_value_update_time FROM stock_indices WHERE sti_is_pinned = 1 ORDER BY sti_priority")
    }

    fun getPinnedIndexSymbols(): List<String> {
        return dba.database.rawQuery2("SELECT sti_symbol FROM stock_indices WHERE sti_is_pinned = 1").use { cursor ->
            val symbols = ArrayList<String>()
            while (cursor.moveToNext()) {
                symbols.add(cursor.getString(0))
            }
            symbols
        }
    }

    /** Closest cached close within a week before ([backward]) or after [date]. */
    fun getPriceCacheNear(stockId: Long, date: LocalDate, backward: Boolean, includeInterpolated: Boolean = false): Pair<LocalDate, Double>? {
        // The window spans eight calendar days, both ends included. Backward from a Wednesday, it
        // searches the previous Wednesday through that Wednesday and takes the latest row;
        // forward, it searches that Wednesday through the next one and takes the earliest.
        // Interpolated rows are skipped unless includeInterpolated is true.
        val fromDate: String
        val toDate: String
        if (backward) {
            fromDate = date.minusDays(7).formatIsoDate()
            toDate = date.formatIsoDate()
        } else {
            fromDate = date.formatIsoDate()
            toDate = date.plusDays(7).formatIsoDate()
        }
        val cursor = dba.database.queryDistinct(
            "stock_price_cache", arrayOf("spc_date", "spc_close"),
            "spc_st_id=? AND " + (if (includeInterpolated) "" else "spc_interpolated=0 AND ") + "spc_date BETWEEN ? AND ?",
            arrayOf(stockId.toString(), fromDate, toDate), null, null, "spc_date" + (if (backward) " DESC" else " ASC"), "1"
        )
        return cursor.use {
            if (it.moveToFirst()) Pair(it.getDate(0), it.getDouble(1)) else null
        }
    }

    /**
     * Lists sales of one stock in the inclusive date range, oldest first.
     */
    fun getSaleTransactions(portfolioId: Long, stockId: Long, from: LocalDate, to: LocalDate): Cursor {
        val sql = "SELECT ts_id, ts_date, ts_amount, ts_units, ts_price FROM transactions_in_stocks " +
                "WHERE ts_po_id = $portfolioId AND ts_type = ${TransactionType.Sale.code} AND ts_st_id = $stockId " +
                "AND ts_date BETWEEN '${from.formatIsoDate()}' AND '${to.formatIsoDate()}' ORDER BY ts_date"
        return dba.database.rawQuery2(sql)
    }

    /**
     * Lists stocks with at least one sale in the range, once each, sorted by name.
     */
    fun getSoldStocks(pid: Long, from: LocalDate, to: LocalDate): Cursor {
        val sql = "SELECT DISTINCT st_id, st_name, st_symbol FROM stocks, transactions_in_stocks " +
                "WHERE st_id = ts_st_id AND ts_po_id = $pid AND ts_type = ${TransactionType.Sale.code} " +
                "AND ts_date BETWEEN '${from.formatIsoDate()}' AND '${to.formatIsoDate()}' ORDER BY st_name"
        return dba.database.rawQuery2(sql)
    }

    fun getStockById(id: Long): Cursor {
        return dba.database.queryDistinct(
            "stocks", arrayOf("st_id", "st_symbol", "st_isin", "st_name", "st_price_update_time"),
            "st_id=?", arrayOf(id.toString())
        )
    }

    fun getStockCount(): Long {
        dba.database.rawQuery2("SELECT COUNT(*) FROM stocks").use { cursor ->
            return if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }
    }

    fun countStocksWithTransactions(): Long {
        dba.database.rawQuery2("SELECT COUNT ( DISTINCT st_id) FROM stocks, transactions_in_stocks WHERE st_id = ts_st_id").use { cursor ->
            return if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }
    }

    /**
     * Every space-separated word must appear in the name or the symbol: AND joins the words, OR
     * joins name and symbol within a word. Case handling follows SQLite's LIKE. For example, "tata
     * steel" becomes two clauses, so a stock containing both words in any order matches. A double
     * space yields an empty word whose %% pattern matches every row.
     */
    fun searchStocks(filter: String): Cursor {
        // Escape LIKE wildcards with '!' and quotes for the SQL literal
        val escaped = filter.replace("!", "!!").replace("%", "!%").replace("_", "!_").replace("'", "''")
        val words = Regex(" ").split(escaped, 0).toTypedArray()
        val builder = StringBuilder("SELECT st_id AS _id, st_name, st_symbol FROM stocks WHERE 1 ")
        for (word in words) {
            builder.append("AND (")
            builder.append("st_name")
            builder.append(" LIKE '%")
            builder.append(word)
            builder.append("%' ESCAPE '!' ")
            builder.append(" OR ")
            builder.append("st_symbol")
            builder.append(" LIKE '%")
            builder.append(word)
            builder.append("%' ESCAPE '!' ")
            builder.append(")")
        }
        val sql = builder.append(" ORDER BY st_name, st_symbol").toString()
        return dba.database.rawQuery2(sql)
    }

    /**
     * Sums ts_amount and ts_units over dividend and bonus rows together, returning one row.
     */
    fun getDividendAndBonusTotals(pid: Long, sid: Long): Cursor {
        val sql = "SELECT SUM(ts_amount), SUM(ts_units) FROM transactions_in_stocks WHERE ts_st_id = $sid AND ts_po_id = $pid " +
                "AND (ts_type = ${TransactionType.Dividend.code} OR ts_type = ${TransactionType.Bonus.code})"
        return dba.database.rawQuery2(sql)
    }

    /**
     * Per-stock form of getPortfolioSummary that also returns remaining units. Here vir_net_gain
     * values remaining units at st_price rather than st_price_prev.
     */
    fun getStockSummary(pid: Long, sid: Long): Cursor {
        val purchases = "SELECT SUM(ts_amount) FROM transactions_in_stocks WHERE ts_po_id = $pid AND ts_st_id = $sid " +
                "AND ts_type = ${TransactionType.Purchase.code} AND ts_date <= '${today().formatIsoDate()}' "
        val dividends = "SELECT SUM(ts_amount) FROM transactions_in_stocks WHERE ts_po_id = $pid AND ts_st_id = $sid AND ts_type = ${TransactionType.Dividend.code}"
        val sales = "SELECT SUM(ts_amount) FROM transactions_in_stocks WHERE ts_po_id = $pid AND ts_st_id = $sid AND ts_type = ${TransactionType.Sale.code}"
        val irr = "SELECT ir_st_irr_o FROM irr_in_stocks WHERE ir_st_po_id = $pid AND ir_st_st_id = $sid"
        val lots = "SELECT CASE WHEN SUM(ss_units) IS NULL THEN ts_amount ELSE (ts_e_price * (ts_units - SUM(ss_units))) END AS vir_amount_invested, " +
                "(CASE WHEN SUM(ss_units) IS NULL THEN ts_units ELSE (ts_units - SUM(ss_units)) END) AS vir_units_in_hand, " +
                "(st_price * CASE WHEN SUM(ss_units) IS NULL THEN ts_units ELSE (ts_units - SUM(ss_units)) END) AS vir_latest_value, " +
                "(st_price_prev * CASE WHEN SUM(ss_units) IS NULL THEN ts_units ELSE (ts_units - SUM(ss_units)) END) AS vir_prev_value, " +
                "(CASE WHEN SUM(ss_units) IS NULL THEN ts_units ELSE (ts_units - SUM(ss_units)) END * st_price) - " +
                "CASE WHEN SUM(ss_units) IS NULL THEN ts_amount ELSE (ts_e_price * (ts_units - SUM(ss_units))) END AS vir_net_gain " +
                "FROM transactions_in_stocks LEFT JOIN sale_per_purchase_in_stocks ON ts_id = ss_pu_id, stocks " +
                "WHERE st_id = ts_st_id AND (ts_type = ${TransactionType.Purchase.code} OR ts_type = ${TransactionType.Bonus.code}) AND ts_po_id = $pid AND ts_st_id = $sid " +
                "AND ts_date <= '${today().formatIsoDate()}' GROUP BY ts_id"
        val sql = "SELECT ($irr) AS ir_st_irr_o, ($purchases) AS ts_amount, ($sales) AS ts_v_units_sold_value, ($dividends) AS ts_v_dividend, " +
                "SUM(vir_units_in_hand) AS ts_v_units_in_hand, SUM(vir_amount_invested) AS ts_v_units_in_hand_cost, " +
                "SUM(vir_latest_value) AS ts_v_latest_value, SUM(vir_prev_value) AS ts_v_prev_value, SUM(vir_net_gain) AS ts_v_net_gain FROM ($lots)"
        return dba.database.rawQuery2(sql)
    }

    /**
     * vir_units_in_hand_ot1y counts remaining units only for lots dated on or before one year ago,
     * and newer lots add 0.0. For example, a 10-unit lot bought 400 days ago with 3 units sold
     * adds 7, while one bought 100 days ago adds nothing.
     */
    fun getStockHoldings1y(pid: Long, sid: Long): Cursor {
        val oneYearAgo = today().minusYears(1).formatIsoDate()
        val lots = "SELECT ts_st_id, CASE WHEN SUM(ss_units) IS NULL THEN ts_units ELSE (ts_units - sum(ss_units)) END AS vir_units_in_hand, " +
                "CASE WHEN SUM(ss_units) IS NULL AND ts_date <= '$oneYearAgo' THEN ts_units WHEN ts_date <= '$oneYearAgo' THEN (ts_units - SUM(ss_units)) ELSE 0.0 END AS vir_units_in_hand_ot1y, " +
                "CASE WHEN SUM(ss_units) IS NULL THEN ts_amount ELSE (ts_e_price * (ts_units- sum(ss_units))) END AS vir_amount_invested " +
                "FROM transactions_in_stocks LEFT JOIN sale_per_purchase_in_stocks ON ts_id = ss_pu_id " +
                "WHERE (ts_type = '${TransactionType.Purchase.code}' OR ts_type = '${TransactionType.Bonus.code}') AND ts_po_id = $pid AND ts_st_id = $sid " +
                "AND ts_date <= '${today().formatIsoDate()}' GROUP BY ts_id"
        val sql = "SELECT st_id, st_price_update_time, st_price, st_price_date, st_price_prev, " +
                "(SELECT ir_st_irr_h FROM irr_in_stocks WHERE ir_st_po_id = $pid AND ir_st_st_id = st_id) AS ir_st_irr_h, " +
                "SUM(vir_units_in_hand) AS st_v_units_in_hand, SUM(vir_units_in_hand_ot1y) AS st_v_units_in_hand_ot1y, " +
                "SUM(vir_amount_invested) AS st_v_amount_invested FROM ($lots), stocks WHERE ts_st_id = st_id"
        return dba.database.rawQuery2(sql)
    }

    fun getStockSymbol(id: Long): String? {
        dba.database.rawQuery2("SELECT st_symbol FROM stocks WHERE st_id=$id").use { cursor ->
            return if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    /**
     * Subtracts sold units from purchased and bonus units, all dated on or before date, for one
     * portfolio and stock. For example, 100 purchased, 10 bonus and 30 sold give 80. A NULL sum
     * reads as 0.0.
     */
    fun getUnitsHeld(pid: Long, sid: Long, date: LocalDate): Double {
        val dateStr = date.formatIsoDate()
        val purchasedSql = "SELECT SUM(ts_units) FROM transactions_in_stocks WHERE (ts_type = ${TransactionType.Purchase.code} " +
                "OR     ts_type = ${TransactionType.Bonus.code}) AND    ts_date <= '$date' AND    ts_st_id = $sid " +
                "AND    ts_po_id = $pid AND    ts_date <= '$dateStr' "
        val purchased = dba.database.rawQuery2(purchasedSql).use { cursor ->
            if (cursor.moveToFirst()) {
                (if (cursor.isNull(0)) null else cursor.getDouble(0)) ?: 0.0
            } else 0.0
        }
        val soldSql = "SELECT SUM(ts_units) FROM transactions_in_stocks WHERE ts_type = ${TransactionType.Sale.code} " +
                "AND   ts_date <= '$date' AND   ts_st_id = $sid AND   ts_po_id = $pid AND   ts_date <= '$dateStr' "
        val sold = dba.database.rawQuery2(soldSql).use { cursor ->
            if (cursor.moveToFirst()) {
                (if (cursor.isNull(0)) null else cursor.getDouble(0)) ?: 0.0
            } else 0.0
        }
        return purchased - sold
    }

    companion object {
        /**
         * Re-matches sales of one stock in one portfolio to purchase and bonus lots, oldest sale
         * first by date then id, so each sale takes lots after earlier sales have taken theirs. A
         * null anchorDate redoes every sale. Otherwise only sales on or after it are redone, and
         * earlier sales keep their mappings, which count as sold units. Callers run it inside
         * their transaction so that a false result rolls back.
         */
        fun recalculateGains(db: SQLiteDatabase, portfolioId: Long, stockId: Long, anchorDate: String? = null): Boolean {
            val sql = "SELECT ts_id, ts_units, ts_date " +
                    "FROM transactions_in_stocks " +
                    "WHERE ts_type = ${TransactionType.Sale.code} AND ts_po_id = $portfolioId AND ts_st_id = $stockId " +
                    "${if (anchorDate == null) { "" } else { "AND ts_date >= '$anchorDate' " }}" +
                    "ORDER BY ts_date,ts_id"
            var success = true
            // Every sale redone here gives up its lots first, so a later sale's old allocation
            // can't hold lots that an earlier sale now takes.
            db.delete("sale_per_purchase_in_stocks", "ss_sa_id IN (SELECT ts_id FROM transactions_in_stocks " +
                    "WHERE ts_type = ? AND ts_po_id = ? AND ts_st_id = ? AND ts_date >= ?)",
                arrayOf(TransactionType.Sale.code.toString(), portfolioId.toString(), stockId.toString(), anchorDate ?: ""))
            db.rawQuery2(sql).use { cursor ->
                while (cursor.moveToNext()) {
                    val saleId = cursor.getLong(0)
                    val unitsSold = cursor.getDouble(1)
                    val saleDate = cursor.getString(2)
                    db.delete("sale_per_purchase_in_stocks", "ss_sa_id=?", arrayOf(saleId.toString()))
                    try {
                        // A sale that open lots cannot cover stops the loop. An
                        // IllegalArgumentException is logged and marks failure but lets the
                        // remaining sales still be matched.
                        if (!calculateNetGainForSale(db, portfolioId, stockId, saleId, unitsSold, saleDate!!)) {
                            success = false
                            break
                        }
                    } catch (e: IllegalArgumentException) {
                        CrashLogger.logTrace("Stock", e)
                        success = false
                    }
                }
            }
            return success
        }

        /** Allocates the sold units to the earliest open purchase lots and stores the sale's gain and its XIRR. */
        private fun calculateNetGainForSale(database: SQLiteDatabase, portfolioId: Long, stockId: Long, saleId: Long, unitsSold: Double, saleDate: String): Boolean {
            // unitsRemaining counts down to zero, and totalPurchaseValue collects lot costs as
            // negatives. xirrFlows holds day offsets from the first open lot. lotMappings holds
            // (purchase id, units) pairs, which are written only once the whole sale is covered.
            var unitsRemaining = unitsSold
            var totalPurchaseValue = 0.0
            val xirrFlows = ArrayList<Pair<Int, Double>>()
            val lotMappings = ArrayList<Pair<Long, Double>>()

            // SUM(ss_units) counts units already taken from each lot by sales that are not being
            // redone or were redone earlier in this pass. Lots dated after the sale are excluded,
            // and ties on date fall back to ts_id.
            val sql = "SELECT ts_id, ts_date, ts_e_price, ts_units, SUM (ss_units) " +
                    "FROM transactions_in_stocks " +
                    "LEFT JOIN sale_per_purchase_in_stocks ON ts_id = ss_pu_id " +
                    "WHERE (ts_type = ${TransactionType.Purchase.code} OR ts_type = ${TransactionType.Bonus.code}) AND ts_po_id = $portfolioId AND ts_st_id = $stockId AND ts_date <= '$saleDate' GROUP BY ts_id ORDER BY ts_date,ts_id "
            var firstPurchaseDate: LocalDate? = null
            database.rawQuery2(sql).use { cursor ->
                while (cursor.moveToNext()) {
                    val purchaseId = cursor.getLong(0)
                    val purchaseDate = cursor.getDate(1)
                    val purchasePrice = cursor.getDouble(2)
                    val currentUnits = cursor.getDouble(3)
                    val alreadySold = if (cursor.isNull(4)) null else cursor.getDouble(4)
                    val availableUnits = currentUnits - (alreadySold ?: 0.0)
                    // Fully used lots are skipped, and the first lot with units left sets the
                    // day-zero origin.
                    if (availableUnits <= 0) continue
                    if (firstPurchaseDate == null) firstPurchaseDate = purchaseDate

                    // Example: selling 15 units against lot A (10 at effective price 100) and lot
                    // B (10 at 120) takes all of A for 1000 and 5 of B for 600, so
                    // totalPurchaseValue is -1600. A sale amount of 1800 then gives a net gain of
                    // 200, with XIRR flows of -1000 at day 0, -600 at B's offset and 1800 at the
                    // sale's offset.
                    if (availableUnits >= unitsRemaining) {
                        lotMappings.add(purchaseId to unitsRemaining)
                        val cost = purchasePrice * unitsRemaining
                        xirrFlows.add(Days.daysBetween(firstPurchaseDate, purchaseDate).days to (0 - cost))
                        totalPurchaseValue -= cost
                        unitsRemaining = 0.0
                        break
                    } else {
                        unitsRemaining -= availableUnits
                        lotMappings.add(purchaseId to availableUnits)
                        val cost = purchasePrice * availableUnits
                        xirrFlows.add(Days.daysBetween(firstPurchaseDate, purchaseDate).days to (0 - cost))
                        totalPurchaseValue -= cost
                    }
                }
            }

            // Nothing has been written yet, so returning false for uncovered units leaves no
            // partial mappings behind.
            if (unitsRemaining > 0) return false

            val saleSql = "SELECT ts_date, ts_amount FROM transactions_in_stocks WHERE ts_id=$saleId"
            val saleAmount = database.rawQuery2(saleSql).use { cursor ->
                if (!cursor.moveToFirst()) return false
                // The sale's own date and amount form the closing inflow, offset from
                // firstPurchaseDate.
                xirrFlows.add(Days.daysBetween(firstPurchaseDate, cursor.getDate(0)).days to cursor.getDouble(1))
                cursor.getDouble(1)
            }
            val netGain = totalPurchaseValue + saleAmount

            // Mappings are inserted only after coverage is confirmed. A failed insert returns
            // false, and the caller's rollback discards any mappings already inserted.
            for (pair in lotMappings) {
                if (SalePerPurchaseInStocksTable.insert(database, saleId, pair.first, pair.second) == -1L) return false
            }

            val updateCv = ContentValues()
            updateCv.put("ts_net_gain", netGain)
            // ts_net_gain_ratio holds the XIRR of this sale's flows rather than a plain gain over
            // cost.
            updateCv.put("ts_net_gain_ratio", Xirr.xirr(xirrFlows))
            return database.update("transactions_in_stocks", updateCv, "ts_id=?", arrayOf(saleId.toString())) != -1
        }
    }
}
