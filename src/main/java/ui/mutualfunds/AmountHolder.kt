/*
 * Carries an amount, held as a String, as a SummaryItem.
 */
package ui.mutualfunds

import app.ui.common.SummaryItem

class AmountHolder(
    val amount: String
) : SummaryItem
