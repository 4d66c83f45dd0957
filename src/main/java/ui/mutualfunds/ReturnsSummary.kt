/*
 * Carries cost, gain and IRR that are already formatted as strings.
 */
package ui.mutualfunds

import app.ui.common.SummaryItem

class ReturnsSummary(
    val cost: String,
    val gain: String,
    val irr: String,
) : SummaryItem
