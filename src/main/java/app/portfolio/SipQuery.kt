/*
 * Reads one row of the sips table by si_id and builds a SystematicPlan of type SIP from it. use
 * closes the cursor once the plan is built.
 */
package app.portfolio

import app.format.getDate
import app.format.getInt
import app.format.getLong
import app.format.getString
import app.format.rawQuery2
import app.portfolio.SystematicPlan.PlanType

internal class SipQuery(private val id: Long, private val mutualFunds: MutualFunds) {
    operator fun invoke(): SystematicPlan {
        return mutualFunds.dbHelper.database.rawQuery2(
        "SELECT si_id, si_po_id, si_sc_id, si_start_date, si_amount, si_installments, si_frequency, si_custom_frequency" +
                " FROM sips WHERE si_id = $id").use { cursor ->
            cursor.moveToFirst()
            // Columns are read by name, so the order of the SELECT list does not have to match the
            // constructor's parameter order.
            SystematicPlan(PlanType.SIP, cursor.getLong("si_id"), cursor.getLong("si_po_id"),
                    cursor.getLong("si_sc_id"), cursor.getDate("si_start_date"), cursor.getLong("si_amount"),
                    cursor.getInt("si_installments"), cursor.getString("si_frequency"),
                    cursor.getString("si_custom_frequency"))
        }
    }
}
