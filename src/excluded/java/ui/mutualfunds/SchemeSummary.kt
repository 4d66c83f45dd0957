package ui.mutualfunds

import app.ui.common.SummaryItem

/**
 * Display-ready strings. Count is the only number, and note may be null.
 */
class SchemeSummary(
    val cost: String,
    val value: String,
    val valueChange: String,
    val count: Int,
    val gain: String,
    val irr: String,
    val unitsInHand: String,
    val averageNav: String,
    val unitsOt1Y: String,
    val unitsOt3Y: String,
    val note: String?
) : SummaryItem
