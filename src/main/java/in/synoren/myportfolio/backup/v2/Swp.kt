/*
 * Immutable value type read and written by SwpJsonAdapter; customFrequency and transactions
 * default to an empty string and empty list when their JSON keys are absent.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Swp(
    val uuid: String,
    val schemeCode: String,
    val schemeName: String,
    val isinDivPayout: String,
    val isinDivReinvestment: String,
    val startDate: String,
    val amount: Double,
    val frequency: String,
    val customFrequency: String = "",
    val installments: Int,
    val transactions: List<Transaction> = emptyList(),
)
