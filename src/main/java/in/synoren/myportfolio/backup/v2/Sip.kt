/*
 * Holds one plan's scheme identifiers, string start date, amount, frequency, installment count and
 * transactions, with Moshi generating its JSON adapter.
 */
package `in`.synoren.myportfolio.backup.v2

import com.squareup.moshi.JsonClass
import java.util.UUID

/**
 * The uuid default is evaluated on each construction, so each record built without one gets a
 * fresh random value.
 */
@JsonClass(generateAdapter = true)
data class Sip(
        /**
         * Defaults to a random UUID when absent.
         */
        val uuid: String = UUID.randomUUID().toString(),

        val schemeCode: String,
        val schemeName: String,
        val isinDivPayout: String,
        val isinDivReinvestment: String,
        /**
         * Date stored as a String.
         */
        val startDate: String,
        val amount: Double,
        val frequency: String,
        val customFrequency: String = "",
        val installments: Int,

        val transactions: List<Transaction> = listOf(),
)
