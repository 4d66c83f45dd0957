/*
 * Reads one summary row for an SGB id from the app database on the IO dispatcher and turns it into
 * a PortfolioStatus. The result is published through Compose state that the overview screen
 * observes.
 */
package `in`.synoren.myportfolio.ui.sgb

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.ui.common.PortfolioStatus
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.format.getDouble
import app.format.getNullableDouble

internal class SgbOverviewState {
    /**
     * This holds an empty PortfolioStatus until the first load finishes, and only loadOverview can
     * replace it.
     */
    var overview by mutableStateOf(PortfolioStatus())
        private set

    suspend fun loadOverview(context: Context, id: Long) {
        overview = withContext(Dispatchers.IO) {
            // use closes the cursor even if a read throws, and the exception still propagates out
            // of loadOverview.
            context.getDatabase().sgb.sgbSummary(id).use {
                // If there is no row for the id, the status falls back to an empty
                // PortfolioStatus.
                if (it.moveToFirst()) {
                    val costBasis = it.getDouble("tgb_v_units_in_hand_cost")
                    val latestValue = it.getDouble("tgb_v_latest_value")
                    val interest = it.getDouble("tgb_v_interest")
                    val prevValue = it.getDouble("tgb_v_prev_value")
                    // A null IRR becomes NaN.
                    val irr = it.getNullableDouble("po_irr_sgb_h") ?: Double.NaN
                    val gain = latestValue - prevValue
                    val gainP =
                        if (prevValue == 0.0) Double.NaN else gain / prevValue
                    // The total gain adds interest to the market gain, so a cost of 1000, a latest
                    // value of 1100 and interest of 25 give 125.
                    PortfolioStatus(
                        cost = costBasis,
                        value = latestValue,
                        valueChange = gain,
                        valueChangePercent = gainP,
                        gain = interest + latestValue - costBasis,
                        irr = irr
                    )
                } else {
                    PortfolioStatus()
                }
            }
        }
    }
}
