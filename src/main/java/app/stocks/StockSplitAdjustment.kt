/*
 * Holds one profile's change of a stock's face value, old to new, on one date, as an immutable
 * data value.
 */
package app.stocks

import org.joda.time.LocalDate

data class StockSplitAdjustment
(
    val profileId: ProfileId,
    val stockId: StockId,
    val date: LocalDate,
    val oldFaceValue: Int,
    val newFaceValue: Int,
) {
    // Replaces the generated text, so logs show the label StockAdjustForSplitValues instead of the
    // class name.
    override fun toString(): String =
        "StockAdjustForSplitValues(profileId=$profileId, stockId=$stockId, date=$date, oldFaceValue=$oldFaceValue, newFaceValue=$newFaceValue)"
}
