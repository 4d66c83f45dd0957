/*
 * Carries NAV, date and change as strings, plus an integer rank, as a SummaryItem.
 */
package ui.mutualfunds

import app.ui.common.SummaryItem

class NavSnapshot(
    val nav: String,
    val date: String,
    val change: String,
    val rank: Int,
): SummaryItem
