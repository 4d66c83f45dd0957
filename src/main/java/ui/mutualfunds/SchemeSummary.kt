/*
 * Summary item of preformatted scheme figures; valueChangeSign is an Int, and unitsLocked may be
 * null.
 */
package ui.mutualfunds

import app.ui.common.SummaryItem

class SchemeSummary(
    val cost: String,
    val value: String,
    val valueChange: String,
    val valueChangeSign: Int,
    val gain: String,
    val irr: String,
    val units: String,
    val averageNav: String,
    val unitsOt1y: String,
    val unitsOt3y: String,
    val unitsLocked: String?
) : SummaryItem
