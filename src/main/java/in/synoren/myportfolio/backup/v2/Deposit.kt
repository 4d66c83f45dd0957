/*
 * Moshi-serialized deposit record for backups, with dates kept as strings. Only taxTreatment has a
 * default, and only prematureClosureCharges may be null, so JSON missing any other field is
 * rejected.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Deposit(
    val uuid: String,
    val type: String,
    val amount: Int,
    val roi: Double,
    val compoundingDuration: Int,
    val cumulative: Boolean,
    val tenure: Int,
    val tenureType: String,
    val dateOpen: String,
    val taxTreatment: String = "",
    val dateClose: String,
    val currentValue: Double,
    val maturityAmount: Double,
    val interest: Double,
    val prematureClosureCharges: Double?,
    val bank: String,
    val accountNumber: String,
    val accountHolder: String,
    val nominee: String,
    val note: String
)
