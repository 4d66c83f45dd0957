/*
 * Value holder for an amount, an optional irr and entries, with defaults of zero, null and empty.
 */
package app.ui.common

import kotlin.collections.emptyList

data class ReportPl(
    val amount: Double = .0,
    val irr: Double? = null,
    val entries: List<ReportPlEntry> = emptyList()
)
