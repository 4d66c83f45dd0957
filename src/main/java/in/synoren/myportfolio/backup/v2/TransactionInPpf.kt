/*
 * Backup record whose four fields, uuid, date, integer type and amount, are all required.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TransactionInPpf(
        val uuid: String,
        val date: String,
        val type: Int,
        val amount: Int,
)
