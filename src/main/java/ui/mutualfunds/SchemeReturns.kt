/*
 * Summary item of preformatted units, cost, gain and IRR strings.
 */
package ui.mutualfunds

import app.ui.common.SummaryItem

class SchemeReturns(
    val units: String,
    val cost: String,
    val gain: String,
    val irr: String
) : SummaryItem
