/*
 * Holds one stock transaction as immutable values, and asks Moshi to generate a JSON adapter for
 * it.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TransactionInStocks (
    val uuid: String,
    val symbol : String,
    val date : String,
    val amount : Double,
    val units : Double,
    val price : Double,
    val charges : Double,
    val transactionType : Int
)
