/*
 * Holds cost, pl and irr as display text, each defaulting to a dash.
 */
package app.stocks

data class ReturnsDetails(
    val cost: String = "–",
    val pl: String = "–",
    val irr: String = "–"
)
