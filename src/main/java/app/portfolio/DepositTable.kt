/*
 * Defines the deposits table and every write made to it. createTable builds the schema and three
 * indexes. insertDeposit adds a row, and four update methods each rewrite a different set of
 * columns on the one row chosen by deposit_id. Enum values are stored by their constant names as
 * TEXT, so renaming a constant changes what gets written and stops matching rows already stored.
 * Delete and update report success only when exactly one row was affected.
 */
package app.portfolio

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.format.formatIsoDate
import app.format.insert
import org.joda.time.LocalDate

object DepositTable {
    internal fun createTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE deposits (" +
                "deposit_id INTEGER PRIMARY KEY," +
                " deposit_uuid TEXT," +
                " deposit_po_id INTEGER," +
                " deposit_type TEXT," +
                " deposit_amount INTEGER," +
                " deposit_cost INTEGER," +
                " deposit_rate_of_interest REAL," +
                " deposit_compounding_duration INTEGER," +
                " deposit_is_cumulative INTEGER," +
                " deposit_tenure INTEGER," +
                " deposit_tenure_type TEXT," +
                " deposit_date_open TEXT," +
                " deposit_date_close TEXT," +
                " deposit_tax_treatment TEXT," +
                " deposit_current_value REAL," +
                " deposit_maturity_amount REAL," +
                " deposit_interest REAL," +
                " deposit_premature_closure_charges REAL," +
                " deposit_irr REAL," +
                " deposit_bank TEXT," +
                " deposit_account_number TEXT," +
                " deposit_account_holder TEXT," +
                " deposit_nominee TEXT," +
                " deposit_note TEXT" +
                ")")
        // Only the open date, close date and type columns are indexed; deposit_po_id and
        // deposit_uuid have no index.
        db.execSQL("CREATE INDEX deposits_deposit_date_open ON deposits (deposit_date_open)")
        db.execSQL("CREATE INDEX deposits_deposit_date_close ON deposits (deposit_date_close)")
        db.execSQL("CREATE INDEX deposits_deposit_type ON deposits (deposit_type)")
    }

    /**
     * deposit_id is the INTEGER PRIMARY KEY, so at most one row can match, and false means no row
     * had this id.
     */
    internal fun deleteDeposit(db: SQLiteDatabase, id: Long): Boolean {
        val deleted = db.delete("deposits", "deposit_id=?", arrayOf(id.toString()))
        return deleted == 1
    }

    /**
     * Writes every column except deposit_premature_closure_charges and deposit_irr, which stay
     * NULL until updateClose or updateIrr sets them. Dates arrive here as ready-made strings,
     * unlike updateClose, which formats a LocalDate itself.
     */
    @Suppress("LocalVariableName")
    internal fun insertDeposit(db: SQLiteDatabase,
                               uuid: String,
                               portfolioId: Long,
                               type: DepositType,
                               tenure: Int,
                               tenureType: TenureUnit,
                               dateOpen: String,
                               dateClose: String,
                               taxTreatment: String,
                               rateOfInterest: Double,
                               compoundingDuration: Int,
                               isCumulative: Boolean,
                               amount: Int,
                               maturityAmount: Double,
                               currentValue: Double,
                               interest: Double,
                               bank: String,
                               accountNumber: String,
                               accountHolder: String,
                               nominee: String,
                               note: String): Long {
        val values = ContentValues()
        values.put("deposit_uuid", uuid)
        values.put("deposit_po_id", portfolioId)
        // The enum is stored by name; for example, DepositType.FRSB_2020_TAXABLE is written as the
        // text FRSB_2020_TAXABLE.
        values.put("deposit_type", type.name)
        values.put("deposit_tenure", tenure)
        values.put("deposit_tenure_type", tenureType.name)
        values.put("deposit_date_open", dateOpen)
        values.put("deposit_date_close", dateClose)
        values.put("deposit_tax_treatment", taxTreatment)
        values.put("deposit_rate_of_interest", rateOfInterest)
        values.put("deposit_compounding_duration", compoundingDuration)
        // The Boolean goes into an INTEGER column, where Android's SQLite binding stores it as 1
        // or 0.
        values.put("deposit_is_cumulative", isCumulative)
        values.put("deposit_amount", amount)
        // deposit_cost starts equal to the principal. updateValues and updateClose can later
        // change it without touching deposit_amount.
        values.put("deposit_cost", amount)
        values.put("deposit_maturity_amount", maturityAmount)
        values.put("deposit_current_value", currentValue)
        values.put("deposit_interest", interest)
        values.put("deposit_bank", bank)
        values.put("deposit_account_number", accountNumber)
        values.put("deposit_account_holder", accountHolder)
        values.put("deposit_nominee", nominee)
        values.put("deposit_note", note)
        return db.insert("deposits", values)
    }

    /**
     * Refreshes the running figures of one deposit. When maturityAmount is left at its null
     * default, deposit_maturity_amount is left out of the update and the stored value is kept. A
     * number overwrites it.
     */
    internal fun updateValues(db: SQLiteDatabase,
                              id: Long,
                              cost: Int,
                              currentValue: Double,
                              interest: Double,
                              maturityAmount: Double? = null): Boolean {
        val values = ContentValues()
        values.put("deposit_cost", cost)
        values.put("deposit_current_value", currentValue)
        values.put("deposit_interest", interest)
        if (maturityAmount != null) {
            values.put("deposit_maturity_amount", maturityAmount)
        }
        val updatedRows = db.update("deposits", values, "deposit_id=?", arrayOf(id.toString()))
        return updatedRows == 1
    }

    /**
     * Records the closing of a deposit in a single update. The LocalDate is turned into text with
     * formatIsoDate, so it lands in the same TEXT column that insertDeposit and updateDetails fill
     * from strings.
     */
    internal fun updateClose(db: SQLiteDatabase,
                             id: Long,
                             cost: Int,
                             dateClose: LocalDate,
                             interest: Double,
                             prematureClosureCharges: Double,
                             maturityAmount: Double): Boolean {
        val values = ContentValues()
        values.put("deposit_cost", cost)
        values.put("deposit_date_close", dateClose.formatIsoDate())
        values.put("deposit_maturity_amount", maturityAmount)
        values.put("deposit_interest", interest)
        values.put("deposit_premature_closure_charges", prematureClosureCharges)
        val updatedRows = db.update("deposits", values, "deposit_id=?", arrayOf(id.toString()))
        return updatedRows == 1
    }

    /**
     * Rewrites the editable details of an existing deposit. Unlike insertDeposit, it leaves
     * deposit_uuid, deposit_po_id, deposit_cost and deposit_irr as they were.
     */
    @Suppress("LocalVariableName")
    internal fun updateDetails(db: SQLiteDatabase,
                               depositId: Long,
                               type: DepositType,
                               tenure: Int,
                               tenureType: TenureUnit,
                               dateOpen: String,
                               dateClose: String,
                               taxTreatment: String,
                               rateOfInterest: Double,
                               compoundingDuration: Int,
                               isCumulative: Boolean,
                               amount: Int,
                               maturityAmount: Double,
                               currentValue: Double,
                               interest: Double,
                               bank: String,
                               accountNumber: String,
                               accountHolder: String,
                               nominee: String,
                               note: String): Boolean {
        val values = ContentValues()
        values.put("deposit_type", type.name)
        values.put("deposit_tenure", tenure)
        values.put("deposit_tenure_type", tenureType.name)
        values.put("deposit_date_open", dateOpen)
        values.put("deposit_date_close", dateClose)
        values.put("deposit_tax_treatment", taxTreatment)
        values.put("deposit_rate_of_interest", rateOfInterest)
        values.put("deposit_compounding_duration", compoundingDuration)
        values.put("deposit_is_cumulative", isCumulative)
        values.put("deposit_amount", amount)
        values.put("deposit_maturity_amount", maturityAmount)
        values.put("deposit_current_value", currentValue)
        values.put("deposit_interest", interest)
        // An edit clears any charge recorded by updateClose. deposit_date_close is replaced by the
        // dateClose argument in the same update.
        values.putNull("deposit_premature_closure_charges") // reset
        values.put("deposit_bank", bank)
        values.put("deposit_account_number", accountNumber)
        values.put("deposit_account_holder", accountHolder)
        values.put("deposit_nominee", nominee)
        values.put("deposit_note", note)
        val updatedRows = db.update("deposits", values, "deposit_id=?", arrayOf(depositId.toString()))
        return updatedRows == 1
    }

    /**
     * A NaN IRR is stored as SQL NULL, so readers find NULL rather than a NaN value. Any other
     * number is written as it is.
     */
    internal fun updateIrr(db: SQLiteDatabase, id: Long, irr: Double): Boolean {
        val values = ContentValues()
        if (irr.isNaN()) {
            values.putNull("deposit_irr")
        } else {
            values.put("deposit_irr", irr)
        }
        val updatedRows = db.update("deposits", values, "deposit_id=?", arrayOf(id.toString()))
        return updatedRows == 1
    }

    /**
     * Stored by name in deposit_tenure_type. deposit_tenure holds the count in this unit; for
     * example, tenure 18 with Months.
     */
    internal enum class TenureUnit {
        Days,
        Months,
        Years,
    }

    /**
     * Stored by name in the indexed deposit_type column.
     */
    internal enum class DepositType {
        NSC,
        FD,
        FRSB_2020_TAXABLE,
        RD,
    }
}
