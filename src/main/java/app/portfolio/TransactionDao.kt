/*
 * Creates and writes the transactions table, which holds dated scheme transactions per policy,
 * with optional links through tr_sip_id and tr_swp_id. Every write that sets units also stores
 * tr_e_nav as amount divided by units, or 0 when units are 0. For dividend reinvestments, both
 * insertTransaction and updateDividendAmounts compute amount and charges from units and nav,
 * adding a small charge for dates after a fixed cutoff, so the two calculations must stay alike.
 * The sipId and swpId updaters read the matching rows first, then rewrite each row's amount and
 * units at its stored nav.
 */
package app.portfolio

import android.database.sqlite.SQLiteDatabase
import app.format.formatIsoDate
import app.format.insert
import app.format.queryDistinct
import app.format.roundHalfUp
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import org.joda.time.LocalDate

object TransactionDao {

    /**
     * Throws if the table exists. tr_dividend_per_unit is TEXT, unlike the numeric columns around
     * it. tr_net_gain and tr_net_gain_ratio are not written by this object.
     */
    fun createTable(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE transactions ( " +
                    "tr_id INTEGER PRIMARY KEY, " +
                    "tr_uuid TEXT, " +
                    "tr_type INTEGER, " +          // TransactionType
                    "tr_date TEXT, " +
                    "tr_sc_id INTEGER, " +
                    "tr_po_id INTEGER, " +
                    "tr_amount REAL, " +
                    "tr_charges REAL, " +
                    "tr_units REAL, " +
                    "tr_nav REAL, " +
                    "tr_e_nav REAL, " +
                    "tr_dividend_per_unit TEXT, " +
                    "tr_net_gain REAL, " +
                    "tr_net_gain_ratio REAL, " +
                    "tr_sip_id INTEGER, " +
                    "tr_swp_id INTEGER, " +
                    "tr_status INTEGER )"
        )
        db.execSQL("CREATE INDEX transactions_tr_type ON transactions (tr_type)")
        db.execSQL("CREATE INDEX transactions_tr_date ON transactions (tr_date)")
        db.execSQL("CREATE INDEX transactions_tr_sc_id ON transactions (tr_sc_id)")
        db.execSQL("CREATE INDEX transactions_tr_po_id ON transactions (tr_po_id)")
        db.execSQL("CREATE INDEX transactions_tr_sip_id ON transactions (tr_sip_id)")
        db.execSQL("CREATE INDEX transactions_tr_swp_id ON transactions (tr_swp_id)")
    }

    /**
     * uuid precedes parameters without defaults, so omitting it requires named arguments. sipId
     * and swpId default to null, which ContentValues stores as SQL NULL.
     */
    fun insertTransaction(
        db: SQLiteDatabase,
        uuid: String = UUID.randomUUID().toString(),
        type: TransactionType,
        date: LocalDate,
        schemeId: Long,
        policyId: Long,
        amount: Double = 0.0,
        charges: Double = 0.0,
        units: Double = 0.0,
        nav: Double = 0.0,
        sipId: Long? = null,
        swpId: Long? = null,
        status: Int = 0
    ): Long {
        var actualAmount = amount
        var actualCharges = charges
        // For DividendReinvestment, the amount and charges passed in are ignored and rebuilt from
        // units and nav. After the cutoff, 100 units at nav 25.5 give a base of 2550.0000 and a
        // charge of 2550 × 0.00005 = 0.1275, rounded half up to 0.13, so amount is 2550.13 and
        // charges 0.13. isAfter is strict, so the cutoff day itself and earlier dates get a zero
        // charge.
        if (type == TransactionType.DividendReinvestment) {
            val baseAmount = (units * nav).roundHalfUp(4)
            val estimatedTax =
                if (date.isAfter(org.joda.time.LocalDate(2020, 6, 30))) {
                    baseAmount.multiply(BigDecimal("0.00005"))
                        .setScale(2, RoundingMode.HALF_UP)
                } else {
                    BigDecimal.ZERO
                }
            actualAmount =
                baseAmount.add(estimatedTax).toDouble()
            actualCharges = estimatedTax.toDouble()
        }

        // Divides the final amount, charge included, by units. Zero units give 0 instead of
        // Infinity or NaN. In the example above, 2550.13 / 100 = 25.5013.
        val eNav = if (units != 0.0) actualAmount / units else 0.0

        val values = android.content.ContentValues()
        values.put("tr_uuid", uuid)
        values.put("tr_type", type.code)
        values.put("tr_date", date.formatIsoDate())
        values.put("tr_sc_id", schemeId)
        values.put("tr_po_id", policyId)
        values.put("tr_amount", actualAmount)
        values.put("tr_charges", actualCharges)
        values.put("tr_units", units)
        values.put("tr_nav", nav)
        values.put("tr_e_nav", eNav)
        values.put("tr_sip_id", sipId)
        values.put("tr_swp_id", swpId)
        values.put("tr_status", status)
        return db.insert("transactions", values)
    }

    /**
     * Unlike updateTransaction, eNav is not derived here, so the value passed is stored even if it
     * differs from amount divided by units.
     */
    fun updateValuation(
        db: SQLiteDatabase,
        id: Long,
        units: Double,
        nav: Double,
        eNav: Double
    ): Int {
        val values = android.content.ContentValues()
        values.put("tr_units", units)
        values.put("tr_nav", nav)
        values.put("tr_e_nav", eNav)
        return db.update(
            "transactions",
            values,
            "tr_id=?",
            arrayOf(id.toString())
        )
    }

    /**
     * Every listed column is overwritten, so an omitted charges, units, nav or status writes 0
     * rather than keeping the stored value. Type, uuid, scheme, policy and the sipId and swpId
     * links stay unchanged. Returns the number of rows matched.
     */
    fun updateTransaction(
        db: SQLiteDatabase,
        id: Long,
        date: LocalDate,
        amount: Double,
        charges: Double = 0.0,
        units: Double = 0.0,
        nav: Double = 0.0,
        status: Int = 0
    ): Int {
        val eNav = if (units != 0.0) amount / units else 0.0
        val values = android.content.ContentValues()
        values.put("tr_date", date.formatIsoDate())
        values.put("tr_amount", amount)
        values.put("tr_charges", charges)
        values.put("tr_units", units)
        values.put("tr_nav", nav)
        values.put("tr_e_nav", eNav)
        values.put("tr_status", status)
        return db.update(
            "transactions",
            values,
            "tr_id=?",
            arrayOf(id.toString())
        )
    }

    /**
     * Stores the string as given, without parsing or checking it.
     */
    fun updateDividendPerUnit(db: SQLiteDatabase, id: Long, dividendPerUnit: String): Int {
        val values = android.content.ContentValues()
        values.put("tr_dividend_per_unit", dividendPerUnit)
        return db.update(
            "transactions",
            values,
            "tr_id=?",
            arrayOf(id.toString())
        )
    }

    /**
     * Repeats insertTransaction's dividend calculation and passes the result to updateTransaction,
     * which derives eNav and resets status to 0. Before the cutoff, 40 units at nav 12.3456 give
     * 493.8240 with a zero charge, so amount is 493.824 and charges 0.0.
     */
    fun updateDividendAmounts(
        db: SQLiteDatabase,
        id: Long,
        date: LocalDate,
        nav: Double,
        units: Double
    ): Int {
        val baseAmount = (units * nav).roundHalfUp(4)
        val tax =
            if (date.isAfter(org.joda.time.LocalDate(2020, 6, 30))) {
                baseAmount.multiply(BigDecimal("0.00005"))
                    .setScale(2, RoundingMode.HALF_UP)
            } else {
                BigDecimal.ZERO
            }
        return updateTransaction(
            db,
            id,
            date,
            amount = baseAmount.add(tax).toDouble(),
            charges = tax.toDouble(),
            units = units,
            nav = nav,
            status = 0
        )
    }

    /**
     * Gives every row linked to sipId the same amount, then recomputes its units from the row's
     * own stored nav and charges. The use block collects all rows into a list and closes the
     * cursor before any update runs. Returns the number of rows whose update matched.
     */
    fun updateSipTransactions(
        db: SQLiteDatabase,
        sipId: Long,
        amount: Double
    ): Int {
        val rows = db.queryDistinct(
            "transactions",
            arrayOf("tr_id", "tr_nav", "tr_charges"),
            "tr_sip_id=?",
            arrayOf(sipId.toString())
        ).use { cursor ->
            val trIdIdx = cursor.getColumnIndexOrThrow("tr_id")
            val navIdx = cursor.getColumnIndexOrThrow("tr_nav")
            val chargesIdx = cursor.getColumnIndexOrThrow("tr_charges")
            val result = mutableListOf<Triple<Long, Double, Double>>()
            while (cursor.moveToNext()) {
                result.add(
                    Triple(
                        cursor.getLong(trIdIdx),
                        cursor.getDouble(navIdx),
                        cursor.getDouble(chargesIdx)
                    )
                )
            }
            result
        }
        var updated = 0
        for ((id, nav, charges) in rows) {
            // Units are (amount − charges) / nav, rounded half up to 3 places, or 0 when nav is 0.
            // For example, 5000 with charges 0.25 at nav 41.2 gives 121.35315, stored as 121.353.
            // eNav is then 5000 / 121.353 ≈ 41.2021, with charges included as in
            // insertTransaction.
            val units = if (nav == 0.0) 0.0 else
                ((amount - charges) / nav).roundHalfUp(3)
                    .toDouble()
            val eNav = if (units != 0.0) amount / units else 0.0
            val values = android.content.ContentValues()
            values.put("tr_amount", amount)
            values.put("tr_units", units)
            values.put("tr_e_nav", eNav)
            val rowsUpdated = db.update(
                "transactions",
                values,
                "tr_id=?",
                arrayOf(id.toString())
            )
            if (rowsUpdated > 0) updated++
        }
        return updated
    }

    /**
     * Runs the same read-then-update loop as updateSipTransactions but selects rows by tr_swp_id.
     * The units and eNav formulas are identical, so the two methods must change together.
     */
    fun updateSwpTransactions(
        db: SQLiteDatabase,
        swpId: Long,
        amount: Double
    ): Int {
        val rows = db.queryDistinct(
            "transactions",
            arrayOf("tr_id", "tr_nav", "tr_charges"),
            "tr_swp_id=?",
            arrayOf(swpId.toString())
        ).use { cursor ->
            val trIdIdx = cursor.getColumnIndexOrThrow("tr_id")
            val navIdx = cursor.getColumnIndexOrThrow("tr_nav")
            val chargesIdx = cursor.getColumnIndexOrThrow("tr_charges")
            val result = mutableListOf<Triple<Long, Double, Double>>()
            while (cursor.moveToNext()) {
                result.add(
                    Triple(
                        cursor.getLong(trIdIdx),
                        cursor.getDouble(navIdx),
                        cursor.getDouble(chargesIdx)
                    )
                )
            }
            result
        }

        var updated = 0
        for ((id, nav, charges) in rows) {
            val units = if (nav == 0.0) 0.0 else
                ((amount - charges) / nav).roundHalfUp(3)
                    .toDouble()
            val eNav = if (units != 0.0) amount / units else 0.0
            val values = android.content.ContentValues()
            values.put("tr_amount", amount)
            values.put("tr_units", units)
            values.put("tr_e_nav", eNav)
            val rowsUpdated = db.update(
                "transactions",
                values,
                "tr_id=?",
                arrayOf(id.toString())
            )
            if (rowsUpdated > 0) updated++
        }
        return updated
    }

    /**
     * Moves every row of oldSchemeId to newSchemeId and returns the count. Rows already under
     * newSchemeId are not touched.
     */
    fun reassignScheme(db: SQLiteDatabase, oldSchemeId: Long, newSchemeId: Long): Int {
        val values = android.content.ContentValues()
        values.put("tr_sc_id", newSchemeId)
        return db.update(
            "transactions",
            values,
            "tr_sc_id=?",
            arrayOf(oldSchemeId.toString())
        )
    }

    /**
     * tr_type stores these codes, and DividendReinvestment is the only type insertTransaction
     * treats specially. fromCode throws IllegalArgumentException on an unknown code.
     */
    enum class TransactionType(val code: Int) {
        Investment(0),
        Redemption(1),
        DividendReinvestment(2),
        DividendPayout(3);

        companion object {
            fun fromCode(code: Int): TransactionType = entries.firstOrNull { it.code == code }
                ?: throw IllegalArgumentException("Unexpected value $code")
        }
    }
}
