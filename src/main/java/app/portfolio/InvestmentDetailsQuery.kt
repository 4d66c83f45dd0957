/*
 * Returns a cursor that joins the transaction row selected by tr_id with its scheme row on
 * tr_sc_id. The caller gets the cursor still open and must close it.
 */
package app.portfolio

import android.database.Cursor
import app.format.rawQuery2

internal class InvestmentDetailsQuery(private val id: Long, private val mutualFunds: MutualFunds) {
    operator fun invoke(): Cursor {
        val sql = "SELECT sc_id, sc_name, tr_id, tr_type, tr_date, tr_po_id, tr_amount, tr_charges, tr_units, tr_nav, tr_e_nav, tr_sip_id, tr_status" +
                " FROM schemes, transactions" +
                " WHERE sc_id = tr_sc_id AND tr_id = $id"
        return mutualFunds.dbHelper.database.rawQuery2(sql)
    }
}
