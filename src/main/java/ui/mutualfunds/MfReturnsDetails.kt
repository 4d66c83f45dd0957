/*
 * Computes a fund's invested cost, profit or loss and XIRR from a list of dated cash flows, on the
 * IO dispatcher. It first syncs NAV history for the fund's scheme code. Each flow except the last
 * is then priced at the NAV near its date to build up units held, money invested and money
 * redeemed. The remaining units are valued at the NAV near the last entry's date, and that value
 * becomes the final inflow for XIRR. A failed sync yields an Error state, while a missing NAV or
 * too short a list yields Loaded with dashes.
 */
package ui.mutualfunds

import android.content.Context
import app.format.currencyFormat
import app.format.formatBigDecimalOrDash
import app.format.formatFiniteOrDash
import app.format.getString
import app.format.percentFormat
import app.format.roundHalfUp
import app.license.LoadState
import app.license.Xirr
import app.mutualfunds.HistoricalData
import app.portfolio.getDatabase
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

internal data class MfReturnsDetails(
    val state: LoadState = LoadState.Loading,
    val cost: String = "–",
    val pl: String = "–",
    val irr: String = "–"
) {

    companion object {
        suspend fun load(context: Context, id: Long, list: List<Pair<LocalDate, Double>>): MfReturnsDetails {
            return withContext(Dispatchers.IO) {
                // Fewer than two entries means there is no cash flow before the valuation date, so
                // the default dashes are returned.
                if (list.size < 2)
                    return@withContext MfReturnsDetails(LoadState.Loaded)
                // The cursor is closed by use; with no row the code falls back to an empty string.
                val scCode = context.getDatabase().mutualFunds.getSchemeName(id).use {
                    if (it.moveToFirst()) it.getString("sc_code") else ""
                }
                val status = HistoricalData.updateFund(context, scCode)
                if (status == HistoricalData.UpdateStatus.Error) {
                    return@withContext MfReturnsDetails(LoadState.Error("Could not sync NAV"))
                }
                var sumOfAllFunds = BigDecimal.ZERO
                var sumOfAllUnits = BigDecimal.ZERO
                var sumOfRedeemed = BigDecimal.ZERO
                val lastDate = list.last().first
                // The last entry only supplies the valuation date, and its amount is dropped; a
                // copy is taken so that the current value can be appended later.
                val schemes = list.take(list.size - 1).toMutableList()
                for ((date, amount) in schemes) {
                    // Any flow without a NAV cancels the whole result instead of skipping that
                    // flow.
                    val nav = context.getDatabase().mutualFunds.getNavAround(id, date, false)?.second ?: return@withContext MfReturnsDetails(LoadState.Loaded)
                    // Going through toString keeps the double's shown decimal digits rather than
                    // its exact binary value.
                    val openingPrice = BigDecimal(nav.toString())
                    // non-positive amounts add units, positive amounts remove them
                    if (amount <= 0.0) {
                        val rounded = abs(amount).roundHalfUp(2)
                        // Purchases after the cutoff lose a small duty before units are bought:
                        // -1000 becomes 1000.00, the duty is 0.05, and at a NAV of 50 this buys
                        // 999.95 / 50 = 19.999 units.
                        val stampDuty = if (date.isAfter(LocalDate(2020, 6, 30)))
                            rounded.multiply(BigDecimal("0.00005")).setScale(2, RoundingMode.HALF_UP)
                        else
                            BigDecimal.ZERO
                        sumOfAllUnits = sumOfAllUnits.add(
                            (rounded - stampDuty).divide(openingPrice, 3, RoundingMode.HALF_UP)
                        )
                        sumOfAllFunds += rounded
                    } else {
                        val rounded = abs(amount).roundHalfUp(2)
                        // Redemptions are charged no duty and remove units at the same
                        // three-decimal scale.
                        val units = rounded.divide(openingPrice, 3, RoundingMode.HALF_UP)
                        sumOfAllUnits -= units
                        sumOfRedeemed += rounded
                    }
                }
                val endNav = context.getDatabase().mutualFunds.getNavAround(id, lastDate, false)?.second ?: return@withContext MfReturnsDetails(LoadState.Loaded)
                val endValue = BigDecimal(endNav.toString())
                val currentValue = endValue.multiply(sumOfAllUnits)
                // The current value is a positive inflow, set against the non-positive purchase
                // amounts for XIRR.
                schemes.add(lastDate to currentValue.toDouble())
                // Profit is current value plus redeemed minus invested; for example 1100 + 0 -
                // 1000 gives 100.
                return@withContext MfReturnsDetails(
                    LoadState.Loaded,
                    sumOfAllFunds.formatBigDecimalOrDash(currencyFormat(fractionDigits = 0)),
                    (currentValue + sumOfRedeemed - sumOfAllFunds).formatBigDecimalOrDash(currencyFormat(fractionDigits = 0)),
                    Xirr.xirrWithDates(schemes, true).formatFiniteOrDash(percentFormat())
                )
            }
        }
    }

}
