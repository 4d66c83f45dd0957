/*
 * Holds one fund transaction for backup JSON via a Moshi-generated adapter; when uuid is omitted
 * in Kotlin, a fresh random UUID string fills it, and charges and status default to zero.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonClass
import java.util.UUID

@JsonClass(generateAdapter = true)
data class Transaction(
        val uuid: String = UUID.randomUUID().toString(),
        val schemeCode: String,
        val schemeName: String,
        val isinDivPayout: String,
        val isinDivReinvestment: String,
        val date: String,
        val amount: Double,
        val units: Double,
        val nav: Double,
        val charges: Double = 0.0,
        val status: Int = 0,
        val transactionType: Int
)
