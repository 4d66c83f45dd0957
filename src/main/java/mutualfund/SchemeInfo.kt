package mutualfund

import android.content.Context
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Metadata about a mutual fund scheme.
 *
 * Plan variants are linked via [regularPlanId] / [directPlanId]; ids default to -1.
 */
data class SchemeInfo(
    val id: Long = -1L,
    val code: String = "",
    val name: String = "",
    val baseName: String = "",
    val type: String = "",
    val category: String = "",
    val subCategory: String = "",
    val plan: String = "",
    val option: String = "",
    /** ID of the matching regular-plan row, or -1 by default. */
    val regularPlanId: Long = -1L,
    /** ID of the matching direct-plan row, or -1 by default. */
    val directPlanId: Long = -1L
) {
    companion object {
        /**
         * Fetches scheme metadata for [id] plus the IDs of the matching
         * regular / direct plan variants. Returns an empty [SchemeInfo]
         * when the query yields no row.
         */
        suspend fun load(context: Context, id: Long): SchemeInfo {
            // The query runs on the IO dispatcher, so callers on the main thread do not block on
            // the database.
            return withContext(Dispatchers.IO) {
                val db = context.getDatabase()
                // Columns are read by position 0..10, so the query's select order must match this
                // mapping. `use` closes the cursor even if a read throws.
                db.mutualFunds.querySchemeDetails(id).use { cursor ->
                    if (cursor.moveToFirst()) {
                        SchemeInfo(
                            id = cursor.getLong(0),
                            code = cursor.getString(1),
                            name = cursor.getString(2),
                            baseName = cursor.getString(3),
                            type = cursor.getString(4),
                            category = cursor.getString(5),
                            subCategory = cursor.getString(6),
                            plan = cursor.getString(7),
                            option = cursor.getString(8),
                            regularPlanId = cursor.getLong(9),
                            directPlanId = cursor.getLong(10)
                        )
                    } else {
                        // With no row, every field keeps its default: ids are -1 and strings are
                        // empty. Callers can test `id == -1` to detect a missing scheme.
                        SchemeInfo()
                    }
                }
            }
        }
    }
}
