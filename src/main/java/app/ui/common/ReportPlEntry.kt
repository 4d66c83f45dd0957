/*
 * Holds one report row: titles, an amount and an optional irr.
 */
package app.ui.common

data class ReportPlEntry(
    val id: Long,
    val title: String,
    val subtitle: String,
    val amount: Double,
    val irr: Double? = null
)
