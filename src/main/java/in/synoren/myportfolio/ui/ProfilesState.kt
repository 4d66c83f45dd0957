/*
 * Holds the portfolio list screen's Compose state and the operations on it. loadList reads every
 * portfolio row from the database on the IO dispatcher, works out cost, value, previous value and
 * gain for each row, and puts a consolidated total row first. The other methods move, delete, add
 * or rename portfolios and keep selectedIndex in the preferences. Only loadList and moveProfile
 * replace profiles, so after deleteProfile, save or a new selectedIndex the caller has to run
 * loadList again to see the change.
 */
package `in`.synoren.myportfolio.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import app.format.getDefaultPreferences
import app.format.getPortfolioSortOrder
import app.format.setPortfolioSortOrder
import app.portfolio.getDatabase
import app.ui.common.TypedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProfilesState(context: Context) {
    /**
     * Always replaced with a whole new list rather than changed in place, so Compose sees each
     * update; after loadList the consolidated row sits at index 0.
     */
    var profiles by mutableStateOf<List<ProfileListItem>>(emptyList())
        private set

    /**
     * Read from the preferences once, when the state is built, and passed to queryAllPortfolios on
     * every load.
     */
    var selectedIndex by mutableIntStateOf(context.getDefaultPreferences().getPortfolioSortOrder())
        private set

    suspend fun loadList(context: Context) {
        // The cursor is read on Dispatchers.IO, and profiles is assigned only once the whole list,
        // consolidated row included, is built.
        profiles = withContext(Dispatchers.IO) {
            buildList {
                context.getDatabase().portfolios.queryAllPortfolios(selectedIndex).use { c ->
                    val poIdIndex = c.getColumnIndexOrThrow("po_id")
                    val poNameIndex = c.getColumnIndexOrThrow("po_name")
                    val trVadjCostIndex = c.getColumnIndexOrThrow("tr_v_units_in_hand_cost")
                    val trVadjCostAdjIndex = c.getColumnIndexOrThrow("tr_v_units_in_hand_cost_adjusted")
                    val tsVadjCostIndex = c.getColumnIndexOrThrow("ts_v_units_in_hand_cost")
                    val tgbVadjCostIndex = c.getColumnIndexOrThrow("tgb_v_units_in_hand_cost")
                    val trValIndex = c.getColumnIndexOrThrow("tr_v_latest_value")
                    val tsValIndex = c.getColumnIndexOrThrow("ts_v_latest_value")
                    val tgbValIndex = c.getColumnIndexOrThrow("tgb_v_latest_value")
                    val trPrevValIndex = c.getColumnIndexOrThrow("tr_v_prev_value")
                    val tsPrevVIndex = c.getColumnIndexOrThrow("ts_v_prev_value")
                    val tgbPrevVIndex = c.getColumnIndexOrThrow("tgb_v_prev_value")
                    val dCostIndex = c.getColumnIndexOrThrow("deposit_cost")
                    val dValueIndex = c.getColumnIndexOrThrow("deposit_current_value")
                    val tipAmoIndex = c.getColumnIndexOrThrow("tip_amount")
                    val tipVIndex = c.getColumnIndexOrThrow("tip_v_balance")
                    val tgbInterestIndex = c.getColumnIndexOrThrow("tgb_v_interest")
                    val poIrrIndex = c.getColumnIndexOrThrow("po_irr_h")
                    // Running totals over all portfolio rows, used for the consolidated row added
                    // after the loop.
                    var consolidatedCost = 0.0
                    var consolidatedValue = 0.0
                    var consolidatedPrevValue = 0.0
                    var consolidatedGain = 0.0
                    while (c.moveToNext()) {
                        val poId = c.getLong(poIdIndex)
                        val poName = c.getString(poNameIndex)
                        val trVadjCost = c.getDouble(trVadjCostIndex)
                        val trVadjCostAdj = c.getDouble(trVadjCostAdjIndex)
                        val tsVadjCost = c.getDouble(tsVadjCostIndex)
                        val tgbVadjCost = c.getDouble(tgbVadjCostIndex)
                        val trVal = c.getDouble(trValIndex)
                        val tsVal = c.getDouble(tsValIndex)
                        val tgbVal = c.getDouble(tgbValIndex)
                        val trPrevVal = c.getDouble(trPrevValIndex)
                        val tsPrevV = c.getDouble(tsPrevVIndex)
                        val tgbPrevV = c.getDouble(tgbPrevVIndex)
                        val dCost = c.getDouble(dCostIndex)
                        val dValue = c.getDouble(dValueIndex)
                        val tipAmo = c.getDouble(tipAmoIndex)
                        val tipV = c.getDouble(tipVIndex)
                        // A null IRR column becomes NaN rather than 0, which keeps a missing
                        // figure apart from a zero return.
                        val poIrr = if (c.isNull(poIrrIndex)) Double.NaN else c.getDouble(poIrrIndex)
                        // The tip amount counts as cost only while its balance is non-zero: with
                        // tipAmo 500 and tipV 0 it adds nothing, with tipV 520 it adds 500.
                        val cost = trVadjCostAdj + tsVadjCost + tgbVadjCost + (if (tipV != 0.0) tipAmo else 0.0) + dCost
                        val value = trVal + tsVal + tgbVal + tipV + dValue
                        // Tip balance and deposit value have no previous-value column, so their
                        // current values go on both sides and add no change.
                        val prevValue = trPrevVal + tsPrevV + tgbPrevV + tipV + dValue
                        // A fraction, not scaled by 100: value 110 against prevValue 100 gives
                        // 0.1; NaN when prevValue is 0.
                        val valueChangePercentageFromLastClosing = if (prevValue != 0.0) (value - prevValue) / prevValue else Double.NaN
                        // Gain is measured against the unadjusted cost. With raw cost 100,
                        // adjusted cost 90 and value 120, cost is 90 and gain is 120 - 90 + 90 -
                        // 100 = 20, plus the SGB interest paid out to the portfolio.
                        val gain = value - cost + trVadjCostAdj - trVadjCost +
                                c.getDouble(tgbInterestIndex)
                        consolidatedCost += cost
                        consolidatedValue += value
                        consolidatedPrevValue += prevValue
                        consolidatedGain += gain
                        // Portfolio rows keep the cursor's order and are marked as not
                        // consolidated.
                        add(ProfileListItem(poId, poName, cost, value, value - prevValue, valueChangePercentageFromLastClosing, gain, poIrr, false))
                    }
                    // Worked from the summed values, not by averaging the rows' own change
                    // fractions.
                    val consolidatedValueChangePercentageFromLastClosing = if (consolidatedPrevValue != 0.0) (consolidatedValue - consolidatedPrevValue) / consolidatedPrevValue else Double.NaN
                    // Inserted at index 0 even when the cursor has no rows, in which case it
                    // carries zeros and a NaN change; its IRR comes from a separate database call,
                    // not from the row IRRs.
                    add(0, ProfileListItem(-100L, "Consolidated", consolidatedCost, consolidatedValue, consolidatedValue - consolidatedPrevValue, consolidatedValueChangePercentageFromLastClosing, consolidatedGain, context.getDatabase().portfolios.getPortfolioIrr(), true))
                }
            }
        }
    }

    data class ProfileListItem(
        override val id: Long,
        val name: String,
        val cost: Double,
        val value: Double,
        val valueChange: Double,
        val valueChangePercent: Double,
        val gain: Double,
        val irr: Double,
        val isConsolidated: Boolean
    ) : TypedValue {
        // The consolidated row is type 0, every portfolio row type 1
        override val type = if (isConsolidated) 0 else 1
    }

    /**
     * Moves the row in memory first, so the list shows the new order before the database call
     * returns.
     */
    suspend fun moveProfile(context: Context, from: Int, to: Int) {
        profiles = profiles.toMutableList().apply {
            add(to, removeAt(from))
        }
        // List positions count the consolidated row at index 0, so each is shifted down by one:
        // moving from 1 to 3 moves database position 0 to 2.
        context.getDatabase().portfolios.movePortfolio(from - 1, to - 1)
    }

    suspend fun deleteProfile(context: Context, profileId: Long) {
        // The toast shows the result's own message on failure when that message is not empty;
        // profiles is not reloaded here.
        Toast.makeText(context,
            context.getDatabase().portfolios.deletePortfolio(profileId).let {
                if (it.isSuccess) "Profile deleted" else it.message.ifEmpty { "Unable to delete profile" }
            },
            Toast.LENGTH_SHORT).show()
    }

    suspend fun save(context: Context, profile: Profile) {
        // An id of -1 marks a new profile to add; any other id is renamed.
        if (profile.id != -1L) {
            Toast.makeText(context,
                context.getDatabase().portfolios.renamePortfolio(profile.id, profile.name).let {
                    // A rename failure shows a fixed text and drops the result's message.
                    if (it.isSuccess) "Profile renamed" else "Unable to rename profile"
                },
                Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context,
                context.getDatabase().portfolios.addPortfolio(profile.name).let {
                    if (it.isSuccess) "Profile added" else it.message.ifEmpty { "Unable to add profile" }
                },
                Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Updates the in-memory index and the preference, but the list keeps its current order until
     * loadList runs again.
     */
    fun saveSelectedIndex(context: Context, index: Int) {
        selectedIndex = index
        context.getDefaultPreferences().setPortfolioSortOrder(index)
    }

    /**
     * Clears the saved view choice, so selectedIndex falls back to the preference's default.
     */
    fun unselectAll(context: Context) {
        val preferences = context.getDefaultPreferences()
        preferences.edit { remove("pref_portfolio_sort_order") }
        // Read back after the removal, so selectedIndex matches whatever default
        // getPortfolioSortOrder returns.
        selectedIndex = preferences.getPortfolioSortOrder()
    }
}
