/*
 * Holds one portfolio for backup: uuid and name are required, while each holding list defaults to
 * empty and ppf defaults to a fresh Ppf() when its key is missing.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Portfolio(
    val uuid: String,
    val name: String,
    val sips: List<Sip> = emptyList(),
    val swps: List<Swp> = emptyList(),
    val transactions: List<Transaction> = emptyList(),
    val transactionsInStocks: List<TransactionInStocks> = emptyList(),
    val transactionsInSgb: List<TransactionInSgb> = emptyList(),
    val ppf: Ppf = Ppf(),
    val deposits: List<Deposit> = emptyList(),
)
