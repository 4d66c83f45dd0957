package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonClass

/**
 * Ppf represents the Public Provident Fund Account
 */
@JsonClass(generateAdapter = true)
data class Ppf(
        val bank: String = "",

        val accountNumber: String = "",

        val accountHolderName: String = "",

        /**
         * Date stored as a String.
         */
        val accountOpenDate: String? = null,

        val nominee: String = "",

        val note: String = "",

        val target: Int = 0,

        val transactions: List<TransactionInPpf> = listOf()
)
