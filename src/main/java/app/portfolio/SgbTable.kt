/*
 * Keeps the sgb table, keyed by sgb_code, which is unique regardless of letter case. insert and
 * upsert both seed the price columns from the offline issue price, dated at the issue date, so a
 * new row has a price before any other price is written. upsert also stores the ISIN, writes NULL
 * for a missing redemption price and clears sgb_price_update_time. Its isFirst flag decides
 * whether an update by code is tried before the insert.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import app.format.insertNoConflict

object SgbTable {
    private const val TABLE = "sgb"

    fun createTables(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE (
                sgb_id INTEGER PRIMARY KEY,
                sgb_code TEXT NOT NULL UNIQUE COLLATE NOCASE,
                sgb_isin TEXT,
                sgb_symbol TEXT,
                sgb_name TEXT,
                sgb_subscription_start_date TEXT,
                sgb_subscription_end_date TEXT,
                sgb_issue_date TEXT,
                sgb_tenure INTEGER,
                sgb_issue_price_offline INTEGER,
                sgb_issue_price_online INTEGER,
                sgb_interest_rate REAL,
                sgb_interest_payout_period INTEGER,
                sgb_redemption_price INTEGER,
                sgb_price REAL,
                sgb_price_date TEXT,
                sgb_price_prev REAL,
                sgb_price_update_time TEXT
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX ${TABLE}_sgb_name ON $TABLE (sgb_name) ")
        db.execSQL("CREATE INDEX ${TABLE}_sgb_issue_date ON $TABLE (sgb_issue_date) ")
    }

    fun insert(
        db: SQLiteDatabase,
        code: String,
        symbol: String,
        name: String,
        subscriptionStartDate: String,
        subscriptionEndDate: String,
        issueDate: String,
        tenure: Int,
        offline: Int,
        online: Int,
        interestRate: Double,
        payoutPeriod: Int,
        redemptionPrice: Double?,
    ): Long {
        // insert sets no ISIN, and when redemptionPrice is null it skips that column, so both stay
        // NULL on a new row.
        val values = ContentValues().apply {
            put("sgb_code", code)
            put("sgb_symbol", symbol)
            put("sgb_name", name)
            put("sgb_subscription_start_date", subscriptionStartDate)
            put("sgb_subscription_end_date", subscriptionEndDate)
            put("sgb_issue_date", issueDate)
            put("sgb_tenure", tenure)
            put("sgb_issue_price_offline", offline)
            put("sgb_issue_price_online", online)
            put("sgb_interest_rate", interestRate)
            put("sgb_interest_payout_period", payoutPeriod)
            if (redemptionPrice != null) {
                put("sgb_redemption_price", redemptionPrice)
            }
            // Example: an offline issue price of 4500 gives sgb_price and sgb_price_prev both
            // 4500, dated issueDate, so the change from previous to current starts at zero.
            put("sgb_price", offline)
            put("sgb_price_date", issueDate)
            put("sgb_price_prev", offline)
        }
        return db.insertNoConflict(TABLE, values)
    }

    fun upsert(
        db: SQLiteDatabase,
        code: String,
        isin: String,
        symbol: String,
        name: String,
        subscriptionStartDate: String,
        subscriptionEndDate: String,
        issueDate: String,
        tenure: Int,
        issuePriceOffline: Int,
        issuePriceOnline: Int,
        interestRate: Double,
        interestPayoutPeriod: Int,
        redemptionPrice: Double?,
        isFirst: Boolean,
    ) {
        val values = ContentValues().apply {
            put("sgb_code", code)
            put("sgb_isin", isin)
            put("sgb_symbol", symbol)
            put("sgb_name", name)
            put("sgb_subscription_start_date", subscriptionStartDate)
            put("sgb_subscription_end_date", subscriptionEndDate)
            put("sgb_issue_date", issueDate)
            put("sgb_tenure", tenure)
            put("sgb_issue_price_offline", issuePriceOffline)
            put("sgb_issue_price_online", issuePriceOnline)
            put("sgb_interest_rate", interestRate)
            put("sgb_interest_payout_period", interestPayoutPeriod)
            if (redemptionPrice != null) {
                put("sgb_redemption_price", redemptionPrice)
            } else {
                putNull("sgb_redemption_price")
            }
            put("sgb_price", issuePriceOffline)
            put("sgb_price_date", issueDate)
            put("sgb_price_prev", issuePriceOffline)
            // On the update path, this also overwrites any stored price and previous price with
            // the issue price and resets sgb_price_update_time to NULL.
            putNull("sgb_price_update_time")
        }

        // With isFirst set, an existing row with the same code is updated instead of inserting
        if (!isFirst || db.update(TABLE, values, "sgb_code=?", arrayOf(code)) == 0) {
            // Without isFirst no update is tried, and the values go straight to insertNoConflict.
            db.insertNoConflict(TABLE, values)
        }
    }
}
