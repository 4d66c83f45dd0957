package ui.mutualfunds

import app.ui.common.SummaryItem

/**
 * Labels and extras may be null. Position, count and total are not range-checked here.
 */
class ListState(
    val position: Int, val count: Int, val labels: Pair<String, String>?, val total: Int,
    val extras: Pair<String, String>?
) : SummaryItem
