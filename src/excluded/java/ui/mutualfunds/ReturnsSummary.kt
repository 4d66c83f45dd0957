package ui.mutualfunds

import app.ui.common.ReturnsSummaryInfo

/**
 * Every field is an already formatted display string.
 */
private class ReturnsSummary(
    val cost: String,
    val gain: String,
    val irr: String,
) : ReturnsSummaryInfo
