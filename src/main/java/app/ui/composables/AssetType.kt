package app.ui.composables

import org.joda.time.LocalDate
import org.joda.time.Months

/**
 * Minimum holding period per asset type: Equity - 12 months, Debt - 3 years
 */
enum class AssetType {
    Debt, Equity;

    /**
     * Counts whole months only, so a purchase on Jan 15 and a sale on Jan 14 the next year is 11
     * months.
     */
    fun isHoldingPeriodMet(dateOfPurchase: LocalDate, dateOfSale: LocalDate) : Boolean {
        val monthsHeld = Months.monthsBetween(dateOfPurchase, dateOfSale).months
        return when(this) {
            Debt -> monthsHeld >= 36
            Equity -> monthsHeld >= 12
        }
    }
}
