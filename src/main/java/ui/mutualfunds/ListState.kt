/*
 * Summary item holding SIP and SWP counts with nullable next-plan pairs.
 */
package ui.mutualfunds

import app.ui.common.SummaryItem

class ListState(
    val total: Int, val activeSips: Int, val nextSip: Pair<String, String>?, val activeSwps: Int,
    val nextSwp: Pair<String, String>?
) : SummaryItem
