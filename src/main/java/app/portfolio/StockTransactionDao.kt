/*
 * Owns writes to the transactions_in_stocks table: it creates the schema, inserts purchases,
 * sales, bonuses and dividends, and edits existing rows by ts_id. Every typed insert funnels into
 * insertTransaction, which stores TransactionType.code in ts_type. Most full-row edits funnel into
 * updateRow. Each method uses the SQLiteDatabase its caller passes in and opens no transaction of
 * its own. Updates return the number of rows changed, which is 0 when no row has the given id.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.format.insert
import java.util.UUID

/**
 * DAO for the `transactions_in_stocks` table.
 *
 * Column semantics:
 * - `ts_date`      — date of the transaction
 * - `ts_amount`    — transaction amount
 * - `ts_charges`   — charges
 * - `ts_units`     — number of units transacted
 * - `ts_price`     — price per unit
 * - `ts_e_price`   — effective price per unit (amount / units for purchases and sales)
 */
object StockTransactionDao {
    /**
     * These codes are what ts_type stores, and fromCode maps them back, so a code must not change
     * once rows exist.
     */
    enum class TransactionType(val code: Int) {
        Purchase(0),
        Sale(1),
        Bonus(2),
        Dividend(3),
        ;

        companion object {
            /**
             * Scans the four entries; any other code, such as 4, throws IllegalArgumentException
             * instead of returning null.
             */
            fun fromCode(code: Int): TransactionType {
                for (type in entries) {
                    if (type.code == code) return type
                }
                throw IllegalArgumentException("Unexpected value $code")
            }
        }
    }

    /** Creates the `transactions_in_stocks` table and its indexes. */
    fun createSchema(db: SQLiteDatabase) {
        // ts_date is TEXT, so ordering and range filters on its index follow string comparison of
        // the stored dates.
        db.execSQL(
            "CREATE TABLE transactions_in_stocks " +
                "( ts_id INTEGER PRIMARY KEY, " +
                "ts_uuid TEXT, " +
                "ts_type INTEGER, " +
                "ts_date TEXT, " +
                "ts_st_id INTEGER, " +
                "ts_po_id INTEGER, " +
                "ts_amount REAL, " +
                "ts_charges REAL, " +
                "ts_units REAL, " +
                "ts_price REAL, " +
                "ts_e_price REAL, " +
                "ts_net_gain REAL, " +
                "ts_net_gain_ratio REAL )",
        )
        db.execSQL("CREATE INDEX transactions_in_stocks_ts_type ON transactions_in_stocks (ts_type)")
        db.execSQL("CREATE INDEX transactions_in_stocks_ts_date ON transactions_in_stocks (ts_date)")
        db.execSQL("CREATE INDEX transactions_in_stocks_ts_st_id ON transactions_in_stocks (ts_st_id)")
        db.execSQL("CREATE INDEX transactions_in_stocks_ts_po_id ON transactions_in_stocks (ts_po_id)")
    }

    /**
     * Overwrites the date and all five value columns of one row, leaving ts_uuid, ts_type,
     * ts_st_id and ts_po_id as they were.
     */
    private fun updateRow(
        database: SQLiteDatabase,
        id: Long,
        date: String,
        amount: Double,
        charges: Double,
        units: Double,
        price: Double,
        ePrice: Double,
    ): Int =
        database.update(
            "transactions_in_stocks",
            ContentValues().apply {
                put("ts_date", date)
                put("ts_amount", amount)
                put("ts_charges", charges)
                put("ts_units", units)
                put("ts_price", price)
                put("ts_e_price", ePrice)
            },
            "ts_id=?",
            arrayOf(id.toString()),
        )

    /** Inserts a transaction row. */
    fun insertTransaction(
        db: SQLiteDatabase,
        uuid: String = UUID.randomUUID().toString(),
        type: Int,
        date: String,
        stockId: Long,
        portfolioId: Long,
        amount: Double,
        charges: Double,
        units: Double,
        price: Double,
        ePrice: Double,
    ): Long =
        db.insert(
            "transactions_in_stocks",
            ContentValues().apply {
                // ePrice is stored as passed; only the typed wrappers below derive it, and the
                // default uuid is a fresh random value on each call.
                put("ts_uuid", uuid)
                put("ts_type", type)
                put("ts_date", date)
                put("ts_st_id", stockId)
                put("ts_po_id", portfolioId)
                put("ts_amount", amount)
                put("ts_charges", charges)
                put("ts_units", units)
                put("ts_price", price)
                put("ts_e_price", ePrice)
            },
        )

    /**
     * Bonus rows carry only units; amount, charges, price and ePrice are stored as 0, and the
     * caller supplies the uuid.
     */
    fun insertBonus(
        db: SQLiteDatabase,
        uuid: String,
        date: String,
        stockId: Long,
        portfolioId: Long,
        units: Double,
    ): Long =
        insertTransaction(
            db = db,
            uuid = uuid,
            type = TransactionType.Bonus.code,
            date = date,
            stockId = stockId,
            portfolioId = portfolioId,
            amount = 0.0,
            charges = 0.0,
            units = units,
            price = 0.0,
            ePrice = 0.0,
        )

    /**
     * Dividend rows carry only the amount; units, charges, price and ePrice are stored as 0.
     */
    fun insertDividend(
        db: SQLiteDatabase,
        uuid: String,
        date: String,
        stockId: Long,
        portfolioId: Long,
        amount: Double,
    ): Long =
        insertTransaction(
            db = db,
            uuid = uuid,
            type = TransactionType.Dividend.code,
            date = date,
            stockId = stockId,
            portfolioId = portfolioId,
            amount = amount,
            charges = 0.0,
            units = 0.0,
            price = 0.0,
            ePrice = 0.0,
        )

    /**
     * Charges are left out of the division: amount 1000 and units 8 store ePrice 125, while units
     * 0 stores 0 rather than Infinity or NaN.
     */
    fun insertPurchase(
        db: SQLiteDatabase,
        uuid: String,
        date: String,
        stockId: Long,
        portfolioId: Long,
        amount: Double,
        charges: Double,
        units: Double,
        price: Double,
    ): Long =
        insertTransaction(
            db = db,
            uuid = uuid,
            type = TransactionType.Purchase.code,
            date = date,
            stockId = stockId,
            portfolioId = portfolioId,
            amount = amount,
            charges = charges,
            units = units,
            price = price,
            ePrice = if (units != 0.0) amount / units else 0.0,
        )

    /**
     * Derives ePrice the same way as a purchase and differs only in ts_type; units are stored
     * exactly as passed, with no sign change.
     */
    fun insertSale(
        db: SQLiteDatabase,
        uuid: String,
        date: String,
        stockId: Long,
        portfolioId: Long,
        amount: Double,
        charges: Double,
        units: Double,
        price: Double,
    ): Long =
        insertTransaction(
            db = db,
            uuid = uuid,
            type = TransactionType.Sale.code,
            date = date,
            stockId = stockId,
            portfolioId = portfolioId,
            amount = amount,
            charges = charges,
            units = units,
            price = price,
            ePrice = if (units != 0.0) amount / units else 0.0,
        )

    /**
     * Updates the units and price columns of a transaction row.
     */
    fun updatePrices(db: SQLiteDatabase, id: Long, units: Double, price: Double, ePrice: Double): Int =
        db.update(
            "transactions_in_stocks",
            ContentValues().apply {
                // Unlike replaceTrade, this takes ePrice from the caller instead of deriving it,
                // and leaves the date, amount and charges unchanged.
                put("ts_units", units)
                put("ts_price", price)
                put("ts_e_price", ePrice)
            },
            "ts_id=?",
            arrayOf(id.toString()),
        )

    /**
     * Sets units and zeroes amount, charges, price and ePrice, matching the layout that
     * insertBonus writes.
     */
    fun updateUnits(db: SQLiteDatabase, id: Long, date: String, units: Double): Int =
        updateRow(db, id, date, 0.0, 0.0, units, 0.0, 0.0)

    /**
     * Sets the amount and zeroes units, charges and prices, matching the layout that
     * insertDividend writes.
     */
    fun updateAmount(db: SQLiteDatabase, id: Long, date: String, amount: Double): Int =
        updateRow(db, id, date, amount, 0.0, 0.0, 0.0, 0.0)

    /**
     * Delegates unchanged to replaceTrade.
     */
    fun updateTrade(
        db: SQLiteDatabase,
        id: Long,
        date: String,
        amount: Double,
        charges: Double,
        units: Double,
        price: Double,
    ): Int =
        replaceTrade(db, id, date, amount, charges, units, price)

    /**
     * Rewrites every value column and derives ePrice as in insertPurchase, so amount 500 and units
     * 4 give 125.
     */
    fun replaceTrade(
        db: SQLiteDatabase,
        id: Long,
        date: String,
        amount: Double,
        charges: Double,
        units: Double,
        price: Double,
    ): Int =
        updateRow(
            database = db,
            id = id,
            date = date,
            amount = amount,
            charges = charges,
            units = units,
            price = price,
            ePrice = if (units != 0.0) amount / units else 0.0,
        )

    /**
     * Reassigns every transaction of fromStockId in a single statement and returns how many rows
     * moved, which is 0 when that stock has none.
     */
    fun updateStockId(db: SQLiteDatabase, fromStockId: Long, toStockId: Long): Int =
        db.update(
            "transactions_in_stocks",
            ContentValues().apply { put("ts_st_id", toStockId) },
            "ts_st_id=?",
            arrayOf(fromStockId.toString()),
        )
}
