/*
 * Reads one row of the swps table by sw_id and builds a SystematicPlan of type SWP from it. use
 * closes the cursor once the plan is built.
 */
package app.portfolio

import app.format.getDate
import app.format.getInt
import app.format.getLong
import app.format.getString
import app.format.rawQuery2
import app.portfolio.SystematicPlan.PlanType

internal class SwpQuery(private val id: Long, private val mutualFunds: MutualFunds) {
    operator fun invoke(): SystematicPlan {
        return mutualFunds.dbHelper.database.rawQuery2(
        "SELECT sw_id, sw_po_id, sw_sc_id, sw_start_date, sw_amount, sw_installments, sw_frequency, sw_custom_frequency" +
                " FROM swps WHERE sw_id = $id").use { cursor ->
            cursor.moveToFirst()
            // The SWP type set here is what SaveSystematicPlanAction later dispatches on to choose
            // createSwp or updateSwpSchedule.
            SystematicPlan(PlanType.SWP, cursor.getLong("sw_id"), cursor.getLong("sw_po_id"),
                    cursor.getLong("sw_sc_id"), cursor.getDate("sw_start_date"), cursor.getLong("sw_amount"),
                    cursor.getInt("sw_installments"), cursor.getString("sw_frequency"),
                    cursor.getString("sw_custom_frequency"))
        }
    }
}
