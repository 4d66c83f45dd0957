/*
 * Backup record for one TransactionInSgb entry, holding issue details, rates and the trade itself.
 * TransactionInSgbJsonAdapter reads and writes it, requiring every field; only redemptionPrice may
 * be null.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TransactionInSgb(
        val uuid: String,
        val code: String,
        val symbol: String,
        val name: String,
        val subscriptionStartDate: String,
        val subscriptionEndDate: String,
        val issueDate: String,
        val tenure: Int,
        val issuePrice: Int,
        val issuePriceOnline: Int,
        val interestRate: Double,
        val interestPayoutPeriod: Int,
        val redemptionPrice: Double?,
        val date: String,
        val amount: Double,
        val units: Int,
        val price: Double,
        val charges: Double,
        val transactionType: Int,
)
