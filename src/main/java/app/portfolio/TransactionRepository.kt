/*
 * Reads and writes the sovereign gold bond transactions of each portfolio in PortfolioDatabase.
 * Every change goes through write, which runs its block in one database transaction on
 * PortfolioDatabase.scope and commits only when the block returns true; only after a commit does
 * it recompute portfolio IRRs and notify observers. Each block ends with recalculateGains. That
 * call clears the bond's sale-to-purchase matching, matches each sale again through matchSale
 * (writing its net gain and XIRR), then rebuilds the interest rows through creditInterest. Most
 * read queries build on the lots subquery, which gives each purchase's unsold units and their
 * cost.
 */
package app.portfolio

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.format.formatIsoDate
import app.format.formatIsoDateTime
import app.format.getDate
import app.format.getDateTime
import app.format.parseLocalDateStrict
import app.format.roundHalfUp
import app.format.today
import app.license.Xirr
import app.portfolio.SgbTransactionDao.SgbTransactionType
import app.stocks2.StocksLatestPrices
import java.math.BigDecimal
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.LocalDate

/**
 * Sovereign gold bonds held in the portfolios: purchases and sales, the matching of every sale to
 * the oldest purchases first (sale_per_purchase_in_sgb, whole units), net gain on sales, the
 * interest the bonds pay, cash flows, summaries, symbols and prices.
 */
class TransactionRepository(internal val dbHelper: PortfolioDatabase) {

    /**
     * Carries one row between the form and the database; id -1 marks a record not yet saved. The
     * sale records that recalculateGains builds fill charges and price with 0.0, because matchSale
     * reads only id, units, date and amount.
     */
    data class TransactionRecord(
        val id: Long,
        val sgbId: Long,
        val portfolioId: Long,
        val type: SgbTransactionType,
        val date: LocalDate,
        val amount: Double,
        val charges: Double,
        val units: Int,
        val price: Double,
    )

    /** A bond as the transaction form offers it: subscription opens on startDate, it matures on endDate. */
    data class SgbInfo(val id: Long, val name: String, val startDate: LocalDate, val endDate: LocalDate, val price: Double)

    /**
     * A getter, so each use reads dbHelper.database afresh rather than keeping a reference.
     */
    private val db get() = dbHelper.database

    /**
     * Every argument is passed to SQLite as its toString, so ids and ISO date strings bind as
     * text. Numbered placeholders such as ?1 and ?2 let one argument appear several times in the
     * SQL.
     */
    private fun query(sql: String, vararg args: Any): Cursor =
        db.rawQuery(sql, args.map { it.toString() }.toTypedArray())

    /** Runs block in one database transaction; on success the IRRs are recomputed and observers told. */
    private suspend fun write(block: () -> Boolean): Boolean = withContext(PortfolioDatabase.scope.coroutineContext) {
        // The local copy makes begin, success and end act on one and the same database object.
        val db = db
        db.beginTransaction()
        val success = try {
            // When the block returns false, the transaction is never marked successful, so
            // endTransaction rolls back every write in it. An example is a sale that the purchases
            // before it cannot cover.
            block().also { if (it) db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
        // These run after endTransaction, so they see committed data, and they never run after a
        // rollback.
        if (success) {
            dbHelper.portfolios.updateIrr()
            dbHelper.dispatchChange(notifyBackup = true)
        }
        success
    }

    /** The bonds whose name holds the text, for the form's suggestions; each row's _id is the bond's id. */
    fun searchSgbs(filter: String): Cursor =
        query("SELECT sgb_id AS _id, sgb_name FROM sgb WHERE sgb_name LIKE ? ESCAPE '!' ORDER BY sgb_issue_date DESC",
            "%" + filter.replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%")

    /** One bond's name, symbol, issue date and tenure. */
    fun getSgb(id: Long): Cursor =
        query("SELECT sgb_name, sgb_symbol, sgb_issue_date, sgb_tenure FROM sgb WHERE sgb_id = ?", id)

    suspend fun getTransaction(id: Long): TransactionRecord = withContext(PortfolioDatabase.scope.coroutineContext) {
        SgbTransactionQuery(id, this@TransactionRepository)()
    }

    /**
     * Runs on the database scope's context; throws when the id has no row.
     */
    suspend fun getSgbInfo(id: Long): SgbInfo = withContext(PortfolioDatabase.scope.coroutineContext) {
        query("SELECT sgb_name, sgb_subscription_start_date, sgb_issue_date, sgb_tenure, sgb_issue_price_offline FROM sgb WHERE sgb_id = ?", id).use {
            if (!it.moveToFirst()) error("No SGB found with requested ID.")
            // endDate is the issue date plus the tenure in whole years; a tenure of 8 gives the
            // issue date 8 years on.
            SgbInfo(id, it.getString(0), it.getDate(1), it.getDate(2).plusYears(it.getInt(3)), it.getDouble(4))
        }
    }

    suspend fun getLatestSgbId(): Long = withContext(PortfolioDatabase.scope.coroutineContext) {
        // Newest issue first, and the higher id wins between bonds issued on the same day; -1 when
        // the table is empty.
        query("SELECT sgb_id FROM sgb ORDER BY sgb_issue_date DESC, sgb_id DESC LIMIT 1").use {
            if (it.moveToFirst()) it.getLong(0) else -1L
        }
    }

    /** Inserts the record when its id is -1, else updates that row (its type stays). */
    suspend fun saveTransaction(t: TransactionRecord): Result {
        val saved = write {
            // An insert result of -1 counts as failure. The update path leaves the row's type,
            // bond and portfolio as stored.
            val written = if (t.id == -1L) {
                SgbTransactionDao.insertSgbTransaction(db, type = t.type, date = t.date, schemeId = t.sgbId,
                    policyId = t.portfolioId, amount = t.amount, charges = t.charges, units = t.units, price = t.price) != -1L
            } else {
                SgbTransactionDao.updateSgbTransaction(db, t.id, t.date, t.amount, t.charges, t.units, t.price)
            }
            // && skips recalculation after a failed write, and a false from either step rolls back
            // the whole save.
            written && recalculateGains(db, t.portfolioId, t.sgbId)
        }
        return if (saved) Result.success() else Result.failure()
    }

    suspend fun deleteTransaction(transactionId: Long): Boolean = withContext(PortfolioDatabase.scope.coroutineContext) {
        // The row's portfolio and bond are read before deleting, because recalculateGains needs
        // them and the row is gone afterwards. An unknown id returns false without writing
        // anything.
        val ids = query("SELECT tgb_po_id, tgb_sgb_id FROM transactions_in_sgb WHERE tgb_id = ?", transactionId).use {
            if (it.moveToFirst()) it.getLong(0) to it.getLong(1) else null
        } ?: return@withContext false
        write {
            // Removes the matching rows where this transaction is the sale. Rows naming it as a
            // purchase go when recalculateGains drops all matching of the bond's sales. If the
            // remaining sales can no longer be covered, recalculateGains returns false and the
            // delete is rolled back.
            db.delete("sale_per_purchase_in_sgb", "spb_sa_id=?", arrayOf(transactionId.toString()))
            // Exactly one row must go; recalculation runs only then.
            db.delete("transactions_in_sgb", "tgb_id=?", arrayOf(transactionId.toString())) == 1 &&
                    recalculateGains(db, ids.first, ids.second)
        }
    }

    /** Copies the purchases and sales of the bond; the target's interest and matching are rebuilt. */
    suspend fun copyTransactions(sgbId: Long, fromPortfolioId: Long, toPortfolioId: Long) =
        transfer(sgbId, fromPortfolioId, toPortfolioId, false)

    /**
     * Copies like copyTransactions, then removes the bond's rows from the source portfolio in the
     * same transaction.
     */
    suspend fun moveTransactions(sgbId: Long, fromPortfolioId: Long, toPortfolioId: Long) =
        transfer(sgbId, fromPortfolioId, toPortfolioId, true)

    /**
     * The block always returns true, so it commits unless an exception is thrown; no rows remain
     * for this bond to recalculate.
     */
    suspend fun deleteTransactions(sgbId: Long, portfolioId: Long) = write { deleteAll(portfolioId, sgbId); true }

    private suspend fun transfer(sgbId: Long, fromPortfolioId: Long, toPortfolioId: Long, move: Boolean) = write {
        // Interest rows are not copied, because recalculateGains rebuilds them for the target from
        // the units it holds. Rows the target already has for this bond stay and are matched
        // together with the copies.
        query("SELECT tgb_type, tgb_date, tgb_amount, tgb_charges, tgb_units, tgb_price FROM transactions_in_sgb " +
                "WHERE tgb_po_id = ? AND tgb_sgb_id = ? AND tgb_type <> ${SgbTransactionType.Interest.code}", fromPortfolioId, sgbId).use {
            while (it.moveToNext()) {
                SgbTransactionDao.insertSgbTransaction(db, type = SgbTransactionType.fromCode(it.getInt(0)), date = it.getDate(1),
                    schemeId = sgbId, policyId = toPortfolioId, amount = it.getDouble(2), charges = it.getDouble(3),
                    units = it.getInt(4), price = it.getDouble(5))
            }
        }
        // Runs after the copy loop, since the loop reads the source rows.
        if (move) deleteAll(fromPortfolioId, sgbId)
        // The block's result is the target's recalculation: false rolls back the copied rows and,
        // for a move, the deletion too.
        recalculateGains(db, toPortfolioId, sgbId)
    }

    /**
     * Order matters: the matching rows are found through a subquery over the transactions, so they
     * must go before the transactions. The bond's IRR row for the portfolio goes as well.
     */
    private fun deleteAll(portfolioId: Long, sgbId: Long) {
        val args = arrayOf(portfolioId.toString(), sgbId.toString())
        db.delete("sale_per_purchase_in_sgb", "spb_sa_id IN (SELECT tgb_id FROM transactions_in_sgb WHERE tgb_po_id = ? AND tgb_sgb_id = ?)", args)
        db.delete("transactions_in_sgb", "tgb_po_id = ? AND tgb_sgb_id = ?", args)
        db.delete("irr_in_sgb", "ir_sgb_po_id = ? AND ir_sgb_sgb_id = ?", args)
    }

    /** Rebuilds matching, gains and interest of every bond in every portfolio (interest runs up to today). */
    fun refreshCache() {
        // One transaction covers every portfolio and bond pair, so the many deletes and inserts
        // commit together. Unlike write, nothing here recomputes IRRs or notifies observers.
        db.beginTransaction()
        try {
            query("SELECT DISTINCT tgb_po_id, tgb_sgb_id FROM transactions_in_sgb").use {
                while (it.moveToNext()) recalculateGains(db, it.getLong(0), it.getLong(1))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Purchases are negative, sales and interest positive; units still held are valued at sgb_price
     * on sgb_price_date. Null when units are held but the bond has no price.
     */
    fun sgbCashFlows(portfolioId: Long, sgbId: Long): List<Pair<LocalDate, Double>>? {
        // Rows dated after today are left out. With 10 units bought for 50000 and interest of 625
        // paid, the flows are -50000, +625 and 10 × sgb_price on sgb_price_date.
        val cashFlows = ArrayList<Pair<LocalDate, Double>>()
        var units = 0
        query("SELECT tgb_date, tgb_amount, tgb_units, tgb_type FROM transactions_in_sgb " +
                "WHERE tgb_po_id = ? AND tgb_sgb_id = ? AND tgb_date <= ? ORDER BY tgb_date", portfolioId, sgbId, today().formatIsoDate()).use {
            while (it.moveToNext()) {
                when (SgbTransactionType.fromCode(it.getInt(3))) {
                    SgbTransactionType.Purchase -> { units += it.getInt(2); cashFlows.add(it.getDate(0) to -it.getDouble(1)) }
                    SgbTransactionType.Sale -> { units -= it.getInt(2); cashFlows.add(it.getDate(0) to it.getDouble(1)) }
                    SgbTransactionType.Interest -> cashFlows.add(it.getDate(0) to it.getDouble(1))
                }
            }
        }
        // With no units left, no closing value is added; with units held and no price,
        // closingValue is null and so is the whole result.
        return if (units == 0) cashFlows else closingValue(sgbId, units)?.let { cashFlows + it }
    }

    /** The cost of the units still held, on their purchase dates, and their value on sgb_price_date. */
    fun sgbVirtualCashFlows(portfolioId: Long, sgbId: Long): List<Pair<LocalDate, Double>>? {
        val cashFlows = ArrayList<Pair<LocalDate, Double>>()
        var units = 0
        // The three arguments fill ?1, ?2 and ?3 of the lots filter; lots dated after today are
        // left out.
        query("SELECT tgb_date, vir_units, vir_cost FROM (${lots("tgb_po_id = ?1 AND tgb_sgb_id = ?2 AND tgb_date <= ?3")}) ORDER BY tgb_date, tgb_id",
            portfolioId, sgbId, today().formatIsoDate()).use {
            while (it.moveToNext()) {
                units += it.getInt(1)
                // A lot that is fully sold has vir_cost 0 (effective price × 0), so it adds no
                // flow. A lot of 10 units with 4 sold adds -(tgb_e_price × 6).
                if (it.getDouble(2) != 0.0) cashFlows.add(it.getDate(0) to -it.getDouble(2))
            }
        }
        // An empty list is returned as it is, which sgbHoldingXirr turns into null.
        return if (cashFlows.isEmpty() || units == 0) cashFlows else closingValue(sgbId, units)?.let { cashFlows + it }
    }

    private fun closingValue(sgbId: Long, units: Int): Pair<LocalDate, Double>? =
        query("SELECT sgb_price_date, sgb_price FROM sgb WHERE sgb_id = ? AND sgb_price_date IS NOT NULL AND sgb_price IS NOT NULL", sgbId).use {
            // The final flow is dated on the price date, not today. A bond whose update time could
            // not be parsed has a NULL price date and so yields null here.
            if (it.moveToFirst()) it.getDate(0) to units * it.getDouble(1) else null
        }

    /** XIRR of the units sold: each matched lot's cost on its purchase date, its share of the sale on the sale date. */
    fun sgbRealizedXirr(portfolioId: Long, sgbId: Long): Double? =
        query("SELECT p.tgb_date, p.tgb_e_price * spb_units, s.tgb_date, s.tgb_e_price * spb_units " +
                "FROM transactions_in_sgb p, transactions_in_sgb s, sale_per_purchase_in_sgb " +
                "WHERE p.tgb_id = spb_pu_id AND s.tgb_id = spb_sa_id AND p.tgb_po_id = ?1 AND p.tgb_sgb_id = ?2", portfolioId, sgbId).use {
            val flows = ArrayList<Pair<LocalDate, Double>>()
            // Each matched lot gives two flows. 5 units bought at an effective price of 5000 and
            // sold at 6000 give -25000 on the purchase date and +30000 on the sale date.
            while (it.moveToNext()) {
                flows.add(it.getDate(0) to -it.getDouble(1))
                flows.add(it.getDate(2) to it.getDouble(3))
            }
            // Null when nothing has been sold.
            if (flows.isEmpty()) null else Xirr.xirrWithDates(flows)
        }

    /** XIRR of the units still held, valued at the latest price. */
    fun sgbHoldingXirr(portfolioId: Long, sgbId: Long): Double? =
        sgbVirtualCashFlows(portfolioId, sgbId)?.takeIf { it.isNotEmpty() }?.let { Xirr.xirrWithDates(it, true) }

    /** One row per purchase: units not yet sold (vir_units) and their cost (vir_cost). */
    private fun lots(where: String) =
        "SELECT tgb_id, tgb_date, tgb_sgb_id, tgb_units - IFNULL(SUM(spb_units), 0) AS vir_units, " +
                "CASE WHEN SUM(spb_units) IS NULL THEN tgb_amount ELSE tgb_e_price * (tgb_units - SUM(spb_units)) END AS vir_cost " +
                "FROM transactions_in_sgb LEFT JOIN sale_per_purchase_in_sgb ON tgb_id = spb_pu_id " +
                "WHERE tgb_type = ${SgbTransactionType.Purchase.code} AND $where GROUP BY tgb_id"

    /**
     * Returns a parenthesised scalar subquery. The where text is pasted in unchanged, so its ?1
     * and ?2 bind to the outer query's arguments. SUM over no rows is NULL in SQL.
     */
    private fun sum(type: SgbTransactionType, where: String) =
        "(SELECT SUM(tgb_amount) FROM transactions_in_sgb WHERE tgb_type = ${type.code} AND $where)"

    /**
     * The lots subquery supplies vir_units and vir_cost per purchase, and the join to sgb adds the
     * prices. tgb_v_net_gain is the latest value of the units held less their cost. A bond without
     * sgb_price gives NULL terms, which SUM skips.
     */
    private fun summary(where: String, columns: String, vararg args: Long): Cursor = query(
        "SELECT $columns, ${sum(SgbTransactionType.Purchase, where)} AS tgb_amount, " +
                "${sum(SgbTransactionType.Sale, where)} AS tgb_v_units_sold_value, ${sum(SgbTransactionType.Interest, where)} AS tgb_v_interest, " +
                "SUM(vir_units) AS tgb_v_units_in_hand, SUM(vir_cost) AS tgb_v_units_in_hand_cost, " +
                "SUM(vir_units * sgb_price) AS tgb_v_latest_value, SUM(vir_units * sgb_price_prev) AS tgb_v_prev_value, " +
                "SUM(vir_units * sgb_price - vir_cost) AS tgb_v_net_gain FROM (${lots(where)}) JOIN sgb ON sgb_id = tgb_sgb_id",
        *args.toTypedArray())

    /** All bonds of the portfolio together, one row. */
    fun sgbSummary(portfolioId: Long): Cursor =
        summary("tgb_po_id = ?1", "(SELECT po_irr_sgb_h FROM portfolios WHERE po_id = ?1) AS po_irr_sgb_h", portfolioId)

    /** One bond of the portfolio, one row. */
    fun getSummary(portfolioId: Long, sgbId: Long): Cursor = summary("tgb_po_id = ?1 AND tgb_sgb_id = ?2",
        "${irr("ir_sgb_irr_o", "?2")}, ${irr("ir_sgb_irr_h", "?2")}, sgb_price, sgb_price_prev", portfolioId, sgbId)

    /**
     * sgbId is either a placeholder such as ?2 or the column sgb_id, which ties the subquery to
     * each row of sgbRows.
     */
    private fun irr(column: String, sgbId: String) =
        "(SELECT $column FROM irr_in_sgb WHERE ir_sgb_po_id = ?1 AND ir_sgb_sgb_id = $sgbId) AS $column"

    /** One row per bond of the portfolio; held bonds first, by issue date when grouped by year. */
    fun sgbRows(portfolioId: Long, groupMode: Int, sortMode: Int, ascending: Boolean): Cursor {
        // The term tgb_sgb_id = sgb_id ties each sum subquery to the bond of the outer row, giving
        // per-bond totals.
        val where = "tgb_po_id = ?1 AND tgb_sgb_id = sgb_id"
        // Sort modes: 1 cost of units held, 2 holding IRR, 3 change since the previous price, 4
        // current value. Each of them sorts descending, and any other mode orders by group and
        // name only.
        val order = when (sortMode) {
            1 -> ", tgb_v_units_in_hand_cost DESC"
            2 -> ", ir_sgb_irr_h DESC"
            3 -> ", (sgb_price - sgb_price_prev) / sgb_price_prev DESC"
            4 -> ", tgb_v_units_in_hand * sgb_price DESC"
            else -> ""
        }
        // The test "cost < 1" is 0 for bonds still held and 1 for the rest, so held bonds sort
        // first. GROUP BY folds each bond's lots into one row. A bond without a purchase in the
        // portfolio has no lots and does not appear.
        return query("SELECT sgb_id, sgb_name, sgb_issue_date, sgb_price_update_time, sgb_price, sgb_price_prev, " +
                "SUM(vir_units) AS tgb_v_units_in_hand, SUM(vir_cost) AS tgb_v_units_in_hand_cost, " +
                "${sum(SgbTransactionType.Purchase, where)} AS tgb_amount, ${sum(SgbTransactionType.Sale, where)} AS tgb_v_units_sold_value, " +
                "${sum(SgbTransactionType.Interest, where)} AS tgb_v_interest, ${irr("ir_sgb_irr_h", "sgb_id")}, ${irr("ir_sgb_irr_o", "sgb_id")} " +
                "FROM (${lots("tgb_po_id = ?1")}) JOIN sgb ON sgb_id = tgb_sgb_id GROUP BY sgb_id " +
                "ORDER BY tgb_v_units_in_hand_cost < 1" + (if (groupMode == 1) ", sgb_issue_date" else "") + order +
                ", sgb_name COLLATE NOCASE", portfolioId)
    }

    /** Units sold, their purchase cost, their sale value and the realised IRR, by position. */
    fun getRedeemed(portfolioId: Long, sgbId: Long): Cursor =
        query("SELECT SUM(spb_units), SUM(p.tgb_e_price * spb_units), SUM(s.tgb_e_price * spb_units), " +
                "(SELECT ir_sgb_irr_r FROM irr_in_sgb WHERE ir_sgb_po_id = ?1 AND ir_sgb_sgb_id = ?2) " +
                "FROM transactions_in_sgb p, transactions_in_sgb s, sale_per_purchase_in_sgb " +
                "WHERE p.tgb_id = spb_pu_id AND s.tgb_id = spb_sa_id AND p.tgb_po_id = ?1 AND p.tgb_sgb_id = ?2", portfolioId, sgbId)

    /** Interest paid out on the bond so far. */
    fun getInterest(portfolioId: Long, sgbId: Long): BigDecimal =
        query("SELECT IFNULL(${sum(SgbTransactionType.Interest, "tgb_po_id = ?1 AND tgb_sgb_id = ?2")}, 0)", portfolioId, sgbId).use {
            // The total is rounded with roundHalfUp to 4 places; IFNULL makes it 0 when no
            // interest has been paid.
            it.moveToFirst(); it.getDouble(0).roundHalfUp(4)
        }

    /** Interest earned on the units held since the last payout, not yet paid. */
    fun getAccrued(portfolioId: Long, sgbId: Long): BigDecimal {
        // No bond row, or no issue date, means no accrual.
        val bond = Bond.read(db, sgbId) ?: return BigDecimal.ZERO
        val today = today()
        // Counting starts from the last payout up to today, or from the issue date before the
        // first payout.
        val from = bond.payoutDates(today).lastOrNull() ?: bond.issueDate
        // Counting stops at maturity and never goes below zero days.
        val days = Days.daysBetween(from, minOf(today, bond.maturity)).days.coerceAtLeast(0)
        // 10 units at a price of 5000 and a rate of 2.5 for 73 days: 10 × 5000 × 2.5 / 100 × 73 /
        // 365 = 250.
        return (unitsHeld(db, portfolioId, sgbId, today) * bond.price * bond.rate / 100 * days / 365).roundHalfUp(4)
    }

    fun getPortfolioIrr(portfolioId: Long): Double =
        query("SELECT po_irr_sgb_h FROM portfolios WHERE po_id = ?", portfolioId).use {
            // NaN, not null, stands for no portfolio row or no stored IRR.
            if (it.moveToFirst() && !it.isNull(0)) it.getDouble(0) else Double.NaN
        }

    /**
     * Sums the amounts of the interest rows of each bond dated from from to to, both days
     * included.
     */
    fun interestReceivedRows(portfolioId: Long, from: LocalDate, to: LocalDate): Cursor =
        periodRows("tgb_amount", SgbTransactionType.Interest, portfolioId, from, to)

    /**
     * Sums the tgb_net_gain that matchSale wrote on each sale in the period.
     */
    fun netGainRows(portfolioId: Long, from: LocalDate, to: LocalDate): Cursor =
        periodRows("tgb_net_gain", SgbTransactionType.Sale, portfolioId, from, to)

    private fun periodRows(column: String, type: SgbTransactionType, portfolioId: Long, from: LocalDate, to: LocalDate) =
        query("SELECT sgb_id, sgb_name, sgb_symbol, SUM($column) AS $column FROM transactions_in_sgb JOIN sgb ON sgb_id = tgb_sgb_id " +
                "WHERE tgb_po_id = ? AND tgb_type = ${type.code} AND tgb_date BETWEEN ? AND ? GROUP BY sgb_id ORDER BY sgb_name",
            portfolioId, from.formatIsoDate(), to.formatIsoDate())

    fun sgbPriceCursor(sgbId: Long): Cursor =
        query("SELECT sgb_price, sgb_price_date, sgb_price_prev, sgb_price_update_time FROM sgb WHERE sgb_id = ?", sgbId)

    /**
     * tgb_v_units_sold is the matched units of a purchase; it is NULL for sales, interest rows and
     * unsold purchases. Rows dated after today are hidden, and ties on a date order by type.
     */
    fun sgbTransactionCursor(portfolioId: Long, sgbId: Long, isDescending: Boolean): Cursor =
        query("SELECT tgb_id, tgb_type, tgb_date, tgb_amount, tgb_units, tgb_price, tgb_e_price, tgb_net_gain, tgb_net_gain_ratio, " +
                "(SELECT SUM(spb_units) FROM sale_per_purchase_in_sgb WHERE spb_pu_id = tgb_id) AS tgb_v_units_sold " +
                "FROM transactions_in_sgb WHERE tgb_po_id = ? AND tgb_sgb_id = ? AND tgb_date <= ? " +
                "ORDER BY tgb_date" + (if (isDescending) " DESC" else " ASC") + ", tgb_type", portfolioId, sgbId, today().formatIsoDate())

    fun getSgbSymbol(id: Long): String? =
        query("SELECT sgb_symbol FROM sgb WHERE sgb_id = ?", id).use { if (it.moveToFirst()) it.getString(0) else null }

    fun getSgbUpdateTime(symbol: String): DateTime? =
        query("SELECT sgb_price_update_time FROM sgb WHERE sgb_symbol = ?", symbol).use { if (it.moveToFirst()) it.getDateTime(0) else null }

    fun countSgbs(): Long = query("SELECT COUNT(*) FROM sgb").use { if (it.moveToFirst()) it.getLong(0) else 0L }

    fun countSgbsWithTransactions(): Long =
        query("SELECT COUNT(DISTINCT tgb_sgb_id) FROM transactions_in_sgb").use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /** Symbols of the bonds that have transactions. */
    fun getAllSymbols(): List<String> =
        query("SELECT DISTINCT sgb_symbol FROM sgb JOIN transactions_in_sgb ON tgb_sgb_id = sgb_id WHERE sgb_symbol IS NOT NULL").use {
            // DISTINCT keeps a symbol once however many transactions the bond has.
            val symbols = ArrayList<String>()
            while (it.moveToNext()) symbols.add(it.getString(0))
            symbols
        }

    /** Stores the NSE quote of the result; returns the rows updated. */
    fun updateSgbPrice(result: StocksLatestPrices.Result): Int {
        // Without an NSE quote nothing is written and 0 is returned.
        val nse = result.nse ?: return 0
        val time = nse.parseUpdateTime()
        val values = ContentValues().apply {
            put("sgb_price", nse.lastPrice)
            put("sgb_price_prev", nse.close)
            // An unparsable update time stores NULL dates, which closingValue then treats as no
            // price.
            put("sgb_price_date", time?.toLocalDate()?.formatIsoDate())
            put("sgb_price_update_time", time?.formatIsoDateTime())
        }
        // Every bond with this symbol gets the quote.
        return db.update("sgb", values, "sgb_symbol=?", arrayOf(result.symbol))
    }

    /** Master data of a bond that its interest rests on; price is the issue (nominal) price. */
    private class Bond(val issueDate: LocalDate, val maturity: LocalDate, val price: Int, val rate: Double, val period: Int) {
        /** Interest payout dates after issue, up to maturity and to date. */
        fun payoutDates(date: LocalDate): List<LocalDate> =
            if (period <= 0) emptyList()
            else generateSequence(issueDate.plusMonths(period)) { it.plusMonths(period) }
                .takeWhile { !it.isAfter(date) && !it.isAfter(maturity) }.toList()

        /**
         * With a period of 6, payouts fall every six months from issue; a period of 0 or less
         * gives none.
         */
        companion object {
            fun read(db: SQLiteDatabase, sgbId: Long): Bond? = db.rawQuery(
                "SELECT sgb_issue_date, sgb_tenure, sgb_issue_price_offline, sgb_interest_rate, sgb_interest_payout_period FROM sgb WHERE sgb_id = ?",
                arrayOf(sgbId.toString())).use {
                // Null when the bond is unknown or has no issue date. Maturity is the issue date
                // plus the tenure in years, and the issue price is read as a whole number.
                if (!it.moveToFirst() || it.isNull(0)) null
                else Bond(it.getDate(0), it.getDate(0).plusYears(it.getInt(1)), it.getInt(2), it.getDouble(3), it.getInt(4))
            }
        }
    }

    companion object {
        /**
         * Purchases add units and sales subtract them, counting rows on the date itself; interest
         * rows count 0.
         */
        private fun unitsHeld(db: SQLiteDatabase, portfolioId: Long, sgbId: Long, date: LocalDate): Int =
            db.rawQuery("SELECT IFNULL(SUM(CASE tgb_type WHEN ${SgbTransactionType.Purchase.code} THEN tgb_units " +
                    "WHEN ${SgbTransactionType.Sale.code} THEN -tgb_units ELSE 0 END), 0) FROM transactions_in_sgb " +
                    "WHERE tgb_po_id = ? AND tgb_sgb_id = ? AND tgb_date <= ?",
                arrayOf(portfolioId.toString(), sgbId.toString(), date.formatIsoDate())).use { it.moveToFirst(); it.getInt(0) }

        /**
         * Rebuilds, for one bond in one portfolio, the matching of every sale to purchases (oldest
         * first, sales in date order), each sale's net gain and XIRR, and the interest rows paid up
         * to today. Writes without a transaction of its own: callers open one and roll back when
         * it returns false (a sale that the purchases before it cannot cover).
         */
        fun recalculateGains(db: SQLiteDatabase, portfolioId: Long, sgbId: Long): Boolean {
            val args = arrayOf(portfolioId.toString(), sgbId.toString())
            // All matching of the bond's sales in the portfolio is cleared first, because
            // matchSale works out what is still free from the matching rows. Leftover rows from an
            // edited or deleted transaction would shrink the lots.
            db.delete("sale_per_purchase_in_sgb", "spb_sa_id IN (SELECT tgb_id FROM transactions_in_sgb WHERE tgb_po_id = ? AND tgb_sgb_id = ?)", args)
            // Sales are read into a list before any matching is written. Ordering by date and then
            // id fixes which of two same-day sales takes the older units.
            val sales = db.rawQuery("SELECT tgb_id, tgb_units, tgb_date, tgb_amount FROM transactions_in_sgb " +
                    "WHERE tgb_type = ${SgbTransactionType.Sale.code} AND tgb_po_id = ? AND tgb_sgb_id = ? ORDER BY tgb_date, tgb_id", args).use {
                val list = ArrayList<TransactionRecord>()
                while (it.moveToNext()) list.add(TransactionRecord(it.getLong(0), sgbId, portfolioId, SgbTransactionType.Sale,
                    it.getDate(2), it.getDouble(3), 0.0, it.getInt(1), 0.0))
                list
            }
            // Each sale sees only what earlier sales left, since their inserted matching rows
            // count against the lots. The first sale that cannot be covered stops the rebuild, and
            // interest is not rebuilt then.
            for (sale in sales) if (!matchSale(db, sale)) return false
            // Interest depends only on units held on each payout date, not on the matching, so it
            // runs last.
            creditInterest(db, portfolioId, sgbId)
            return true
        }

        /**
         * Purchases A (10 units at effective price 5000, day 0) and B (5 at 5200, day 30) and a
         * sale of 12 units on day 100 for 72000 take 10 from A and 2 from B. The cost is 60400 and
         * the net gain 11600. The flows are (0, -50000), (30, -10400) and (100, 72000).
         */
        private fun matchSale(db: SQLiteDatabase, sale: TransactionRecord): Boolean {
            var remaining = sale.units
            var cost = 0.0
            var firstDate: LocalDate? = null
            val flows = ArrayList<Pair<Int, Double>>()
            val lots = ArrayList<Pair<Long, Int>>()
            // Only purchases dated on or before the sale count. The last column is units less
            // those already matched, and IFNULL gives full units to purchases with no matches.
            db.rawQuery("SELECT tgb_id, tgb_date, tgb_e_price, tgb_units - IFNULL(SUM(spb_units), 0) " +
                    "FROM transactions_in_sgb LEFT JOIN sale_per_purchase_in_sgb ON tgb_id = spb_pu_id " +
                    "WHERE tgb_type = ${SgbTransactionType.Purchase.code} AND tgb_po_id = ? AND tgb_sgb_id = ? AND tgb_date <= ? " +
                    "GROUP BY tgb_id ORDER BY tgb_date, tgb_id",
                arrayOf(sale.portfolioId.toString(), sale.sgbId.toString(), sale.date.formatIsoDate())).use {
                // Reading stops once the sale is covered, so later lots stay untouched.
                while (remaining > 0 && it.moveToNext()) {
                    val available = it.getInt(3)
                    // Lots used up by earlier sales are skipped.
                    if (available <= 0) continue
                    val date = it.getDate(1)
                    // The first lot used sets day 0; Xirr.xirr takes its flows as day counts from
                    // that date.
                    val first = firstDate ?: date.also { d -> firstDate = d }
                    val units = minOf(available, remaining)
                    lots.add(it.getLong(0) to units)
                    cost += it.getDouble(2) * units
                    flows.add(Days.daysBetween(first, date).days to -it.getDouble(2) * units)
                    remaining -= units
                }
            }
            // An uncovered sale fails before any matching row for it is written.
            if (remaining > 0) return false
            // Matching rows are written only after the cursor closes; an insert result of -1
            // counts as failure.
            for ((purchaseId, units) in lots) {
                if (SalePerPurchaseInSgbTable.insert(db, sale.id, purchaseId, units) == -1L) return false
            }
            // A sale of 0 units matches no lot, and its single flow then sits at day 0.
            flows.add(Days.daysBetween(firstDate ?: sale.date, sale.date).days to sale.amount)
            val values = ContentValues().apply {
                put("tgb_net_gain", sale.amount - cost)
                // The ratio column holds this sale's XIRR, not gain divided by cost.
                put("tgb_net_gain_ratio", Xirr.xirr(flows))
            }
            // Exactly one sale row must be updated for success.
            return db.update("transactions_in_sgb", values, "tgb_id=?", arrayOf(sale.id.toString())) == 1
        }

        /** Interest rows: on each payout date, units held times the issue price times rate for the period. */
        private fun creditInterest(db: SQLiteDatabase, portfolioId: Long, sgbId: Long) {
            // Old interest rows go first so that the rebuild never doubles them; an unknown bond
            // keeps none.
            db.delete("transactions_in_sgb", "tgb_type = ${SgbTransactionType.Interest.code} AND tgb_po_id = ? AND tgb_sgb_id = ?",
                arrayOf(portfolioId.toString(), sgbId.toString()))
            val bond = Bond.read(db, sgbId) ?: return
            // A price of 5000, a rate of 2.5 and a period of 6 give 5000 × 2.5 / 100 × 6 / 12 =
            // 62.50 per unit.
            val perUnit = (bond.price * bond.rate / 100 * bond.period / 12).roundHalfUp(2).toDouble()
            // Only payouts up to today are written, so later ones appear when a recalculation runs
            // after their date.
            for (date in bond.payoutDates(today())) {
                // Units held at the close of the payout date, that day's purchases and sales
                // included.
                val units = unitsHeld(db, portfolioId, sgbId, date)
                if (units > 0) {
                    // Units and per-unit amount are kept on the row, so that amount equals price ×
                    // units.
                    SgbTransactionDao.insertSgbTransaction(db, type = SgbTransactionType.Interest, date = date, schemeId = sgbId,
                        policyId = portfolioId, amount = perUnit * units, charges = 0.0, units = units, price = perUnit)
                }
            }
        }
    }
}
