/*
 * Creates the performance_data table and writes one row into it per call. Each row holds a scheme
 * id, then a trailing-returns block with its own base date and six horizons, then a rolling
 * three-year statistics block with a second base date. The table has no primary key or unique
 * constraint, so repeated inserts for one scheme id add rows rather than replace earlier ones.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import app.format.insert

object PerformanceTable {
    private const val TABLE = "performance_data"

    fun createTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE (
                pd_sc_id INTEGER,
                pd_trailing_base_date TEXT,
                pd_trailing_1y REAL,
                pd_trailing_2y REAL,
                pd_trailing_3y REAL,
                pd_trailing_5y REAL,
                pd_trailing_7y REAL,
                pd_trailing_10y REAL,
                pd_rolling_base_date TEXT,
                pd_rolling_3y_mean REAL,
                pd_rolling_3y_sd REAL,
                pd_rolling_3y_min REAL,
                pd_rolling_3y_max REAL,
                pd_rolling_3y_median REAL
            )
            """.trimIndent(),
        )
    }

    /**
     * Each argument maps to the column of the same name. A null Double is put as null, so that
     * figure is stored as SQL NULL rather than as zero.
     */
    fun insert(
        db: SQLiteDatabase,
        schemeId: Long,
        trailingBaseDate: String,
        trailing1y: Double?,
        trailing2y: Double?,
        trailing3y: Double?,
        trailing5y: Double?,
        trailing7y: Double?,
        trailing10y: Double?,
        rollingBaseDate: String,
        rolling3yMean: Double?,
        rolling3ySd: Double?,
        rolling3yMin: Double?,
        rolling3yMax: Double?,
        rolling3yMedian: Double?,
    ) {
        val values = ContentValues().apply {
            put("pd_sc_id", schemeId)
            put("pd_trailing_base_date", trailingBaseDate)
            put("pd_trailing_1y", trailing1y)
            put("pd_trailing_2y", trailing2y)
            put("pd_trailing_3y", trailing3y)
            put("pd_trailing_5y", trailing5y)
            put("pd_trailing_7y", trailing7y)
            put("pd_trailing_10y", trailing10y)
            put("pd_rolling_base_date", rollingBaseDate)
            put("pd_rolling_3y_mean", rolling3yMean)
            put("pd_rolling_3y_sd", rolling3ySd)
            put("pd_rolling_3y_min", rolling3yMin)
            put("pd_rolling_3y_max", rolling3yMax)
            put("pd_rolling_3y_median", rolling3yMedian)
        }
        // Goes through the insert extension from app.format, not the framework's three-argument
        // insert.
        db.insert(TABLE, values)
    }
}
