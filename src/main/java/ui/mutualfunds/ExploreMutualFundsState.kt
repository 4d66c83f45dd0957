/*
 * Keeps the filter and sort settings for a mutual fund list as Compose state and loads matching
 * rows from the local database into items. loadList picks one of two cursor readers based on
 * order. The rolling reader reads the mean, sd, min and max of rolling returns. The trailing
 * reader reads 1, 3, 5, 7 and 10 year returns, sorted by a column chosen from order. Both run on
 * the IO dispatcher, turn SQL nulls into NaN and produce items tagged with type 1 or 0. listSaver
 * keeps the six settings across recreation but not items, so loadList must run again after a
 * restore.
 */
package ui.mutualfunds

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import app.license.BackgroundTasks
import app.portfolio.getDatabase
import app.ui.common.TypedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExploreMutualFundsState(
    filter: String = "",
    category: String = "Equity",
    subcategory: String = "All",
    plan: String = "Regular",
    order: String = "7 Years (CAGR)",
    limit: Int = 50
) {
    companion object {
        /**
         * Saves the six settings in constructor order, with limit as a string, and restore casts
         * them back by index, so the two lists must stay in the same order. For example, limit 50
         * is saved as "50" and parsed back to 50. items is not saved and starts empty after a
         * restore.
         */
        val listSaver: Saver<ExploreMutualFundsState, Any> =
            listSaver<ExploreMutualFundsState, Any>(
                save = { listOf(it.filter, it.category, it.subcategory,
                    it.plan, it.order, "${it.limit}") },
                restore = { ExploreMutualFundsState(it[0] as String ,it[1] as String,
                    it[2] as String,it[3] as String,it[4] as String,(it[5] as String).toInt()) }
            )
    }

    /**
     * Only loadList replaces it, always with a whole new list.
     */
    var items: List<TypedValue> by mutableStateOf(listOf())
        private set
    var filter by mutableStateOf(filter)

    var category by mutableStateOf(category)
    var subcategory by mutableStateOf(subcategory)
    var plan by mutableStateOf(plan)
    var order by mutableStateOf(order)
    var limit by mutableIntStateOf(limit)

    /**
     * Passes filter, category, subcategory, plan and limit to queryPerformance but not order, so
     * the rows come back in whatever order that query gives.
     */
    private suspend fun loadListWithRollingReturns(context: Context): List<RollingReturnsItem> =
        withContext(Dispatchers.IO) {
            val itemsList = mutableListOf<RollingReturnsItem>()
            val rows = context.getDatabase().mutualFunds
                .queryPerformance(filter, category, subcategory, plan, limit)
            // use closes the cursor even if reading a row throws.
            rows.use { cursor ->
                val idColumnIndex = cursor.getColumnIndexOrThrow("sc_id")
                val nameColumnIndex = cursor.getColumnIndexOrThrow("sc_base_name")
                val catgColumnIndex = cursor.getColumnIndexOrThrow("sc_subcategory")
                val rr1MeanIndex = cursor.getColumnIndexOrThrow("pd_rolling_3y_mean")
                val rr1SdIndex = cursor.getColumnIndexOrThrow("pd_rolling_3y_sd")
                val rr1MinIndex = cursor.getColumnIndexOrThrow("pd_rolling_3y_min")
                val rr1MaxIndex = cursor.getColumnIndexOrThrow("pd_rolling_3y_max")

                while (cursor.moveToNext()) {
                    val fundId = cursor.getLong(idColumnIndex)
                    val schemeName = cursor.getString(nameColumnIndex)
                    val schemeCatg = cursor.getString(catgColumnIndex)
                    // A SQL null becomes NaN, so a fund with missing rolling figures still gets an
                    // item instead of being dropped.
                    val rr1Mean = if (cursor.isNull(rr1MeanIndex)) Double.NaN else cursor.getDouble(rr1MeanIndex)
                    val rr1Sd = if (cursor.isNull(rr1SdIndex)) Double.NaN else  cursor.getDouble(rr1SdIndex)
                    val rr1Min = if (cursor.isNull(rr1MinIndex)) Double.NaN else cursor.getDouble(rr1MinIndex)
                    val rr1Max = if (cursor.isNull(rr1MaxIndex)) Double.NaN else cursor.getDouble(rr1MaxIndex)
                    itemsList.add(
                        RollingReturnsItem(
                            fundId, schemeName, schemeCatg,
                            rr1Mean, rr1Sd, rr1Min, rr1Max
                        )
                    )
                }
            }
            itemsList
        }

    private suspend fun loadListWithTrailingReturns(context: Context): List<TrailingReturnsItem> =
        withContext(Dispatchers.IO) {
            val itemsList = mutableListOf<TrailingReturnsItem>()
            // Matches order to a sort column, ignoring case, and any other text falls to
            // pd_trailing_10y. For example, "5 years (cagr)" sorts by pd_trailing_5y.
            val orderByColumn = when {
                order.equals("1 Year (CAGR)",true) -> "pd_trailing_1y"
                order.equals("3 Years (CAGR)",true) -> "pd_trailing_3y"
                order.equals("5 Years (CAGR)",true) -> "pd_trailing_5y"
                order.equals("7 Years (CAGR)",true) -> "pd_trailing_7y"
                order.equals("Name",true) -> "pd_v_name"
                else -> "pd_trailing_10y"
            }
            val rows = context.getDatabase().mutualFunds
                .searchSchemes(filter, category, subcategory, plan, orderByColumn, limit)
            rows.use { cursor ->
                val idColumnIndex = cursor.getColumnIndexOrThrow("sc_id")
                val nameColumnIndex = cursor.getColumnIndexOrThrow("sc_base_name")
                val catgColumnIndex = cursor.getColumnIndexOrThrow("sc_subcategory")
                val tr1yIndex = cursor.getColumnIndexOrThrow("pd_trailing_1y")
                val tr3yIndex = cursor.getColumnIndexOrThrow("pd_trailing_3y")
                val tr5yIndex = cursor.getColumnIndexOrThrow("pd_trailing_5y")
                val tr7yIndex = cursor.getColumnIndexOrThrow("pd_trailing_7y")
                val tr10yIndex = cursor.getColumnIndexOrThrow("pd_trailing_10y")

                while (cursor.moveToNext()) {
                    val fundId = cursor.getLong(idColumnIndex)
                    val schemeName = cursor.getString(nameColumnIndex)
                    val schemeCatg = cursor.getString(catgColumnIndex)
                    // Nulls become NaN here too, so every row still produces exactly one item.
                    val tr1y = if (cursor.isNull(tr1yIndex)) Double.NaN else cursor.getDouble(tr1yIndex)
                    val tr3y = if (cursor.isNull(tr3yIndex)) Double.NaN else  cursor.getDouble(tr3yIndex)
                    val tr5y = if (cursor.isNull(tr5yIndex)) Double.NaN else cursor.getDouble(tr5yIndex)
                    val tr7y = if (cursor.isNull(tr7yIndex)) Double.NaN else cursor.getDouble(tr7yIndex)
                    val tr10y = if (cursor.isNull(tr10yIndex)) Double.NaN else cursor.getDouble(tr10yIndex)
                    itemsList.add(
                        TrailingReturnsItem(
                            fundId, schemeName, schemeCatg, tr1y, tr3y, tr5y, tr7y, tr10y
                        )
                    )
                }
            }
            itemsList
        }

    suspend fun loadList(context: Context) {
        // The rolling-returns order uses its own query and item type
        items = if(order != "3 Year (Rolling)") {
            loadListWithTrailingReturns(context)
        } else {
            loadListWithRollingReturns(context)
        }
    }

    /**
     * Shows a short toast when the cache update returns false. It never reloads items, so the list
     * only changes on a later loadList.
     */
    suspend fun syncCache(context: Context) {
        if (!BackgroundTasks.updateMfPerformanceCaches(context)) {
            Toast.makeText(context, "Could not update list", Toast.LENGTH_SHORT).show()
        }
    }
    data class RollingReturnsItem(override val id: Long, val title: String, val subTitle: String,
        val rr1YMean: Double, val rr1YSd: Double, val rr1YMin: Double, val rr1YMax: Double,
        ): TypedValue {
        /**
         * Type 1 marks rolling items and 0 marks trailing items, so the two shapes can be told
         * apart within one items list.
         */
        override val type: Int = 1
        /**
         * Returns the fund id unchanged.
         */
        val amount: Long
            get() = id
    }

    data class TrailingReturnsItem(override val id: Long, val title: String, val subTitle: String,
        val tr1Y: Double, val tr3Y: Double, val tr5Y: Double, val tr7Y: Double, val tr10Y: Double,
    ): TypedValue {
        override val type: Int = 0
        val amount: Long
            get() = id
    }
}
