/*
 * Keeps the schemes table, where the unique sc_code identifies a scheme. insert creates a bare row
 * with empty classification fields and the category Unclassified. upsert writes the full
 * classification, first updating the row with the same code and inserting only when no row
 * matched. Both insert through insertNoConflict, and neither sets the NAV columns, so those start
 * NULL and the two update-version columns start at their default of 0.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import app.format.insertNoConflict

object SchemesTable {
    private const val TABLE = "schemes"

    fun createTables(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE (
                sc_id INTEGER PRIMARY KEY,
                sc_fu_id INTEGER,
                sc_name TEXT,
                sc_base_name TEXT,
                sc_code TEXT NOT NULL UNIQUE,
                sc_isin_div_payout TEXT,
                sc_isin_div_reinvestment TEXT,
                sc_type TEXT,
                sc_category TEXT,
                sc_category_s TEXT,
                sc_subcategory TEXT,
                sc_subcategory_s TEXT,
                sc_plan TEXT,
                sc_option TEXT,
                sc_active INTEGER,
                sc_nav REAL,
                sc_nav_date TEXT,
                sc_nav_prev REAL,
                sc_nav_prev_date TEXT,
                sc_nav_update_version INTEGER DEFAULT 0,
                sc_nav_cache_update_version INTEGER DEFAULT 0
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX ${TABLE}_sc_category ON $TABLE (sc_category) ")
        db.execSQL("CREATE INDEX ${TABLE}_sc_subcategory ON $TABLE (sc_subcategory)")
        db.execSQL("CREATE INDEX ${TABLE}_sc_plan ON $TABLE (sc_plan)")
        db.execSQL("CREATE INDEX ${TABLE}_sc_option  ON $TABLE (sc_option)")
    }

    fun deleteById(db: SQLiteDatabase, id: Long): Int {
        // Returns the number of rows removed, which is 0 when the id is unknown.
        return db.delete(TABLE, "sc_id=?", arrayOf(id.toString()))
    }

    fun insert(db: SQLiteDatabase, fuId: Long, name: String, code: String): Long {
        val values = ContentValues().apply {
            put("sc_fu_id", fuId)
            put("sc_name", name)
            put("sc_base_name", "")
            put("sc_code", code)
            put("sc_isin_div_payout", "")
            put("sc_isin_div_reinvestment", "")
            put("sc_type", "")
            put("sc_category", "Unclassified")
            put("sc_category_s", "Unclassified")
            put("sc_subcategory", "")
            put("sc_subcategory_s", "")
            put("sc_plan", "")
            put("sc_option", "")
            // The Boolean lands in the INTEGER column as 1.
            put("sc_active", true)
        }
        return db.insertNoConflict(TABLE, values)
    }

    fun upsert(
        db: SQLiteDatabase,
        fuId: Long,
        name: String,
        baseName: String,
        code: String,
        isinDivPayout: String,
        isinDivReinvestment: String,
        type: String,
        category: String,
        categoryS: String,
        subcategory: String,
        subcategoryS: String,
        plan: String,
        option: String,
        active: Boolean,
    ) {
        val values = ContentValues().apply {
            put("sc_fu_id", fuId)
            put("sc_name", name)
            put("sc_base_name", baseName)
            put("sc_code", code)
            put("sc_isin_div_payout", isinDivPayout)
            put("sc_isin_div_reinvestment", isinDivReinvestment)
            put("sc_type", type)
            // An empty category falls back to Unclassified, so this path never stores an empty
            // sc_category.
            put("sc_category", category.ifEmpty { "Unclassified" })
            // Example: an empty categoryS with category Equity gives Equity, and when both are
            // empty the result is Unclassified.
            put("sc_category_s", categoryS.ifEmpty { category }.ifEmpty { "Unclassified" })
            put("sc_subcategory", subcategory)
            // sc_subcategory_s falls back to subcategory but, unlike the category columns, may
            // stay empty.
            put("sc_subcategory_s", subcategoryS.ifEmpty { subcategory })
            put("sc_plan", plan)
            put("sc_option", option)
            put("sc_active", active)
        }

        // The update rewrites sc_code with the same value it matched on, and sc_id is not in the
        // values, so an existing row keeps its id.
        if (db.update(TABLE, values, "sc_code=?", arrayOf(code)) == 0) {
            db.insertNoConflict(TABLE, values)
        }
    }
}
