package app.ui.common

/**
 * One row of a trailing returns table. Both returns are fractions (0.1 = 10 %).
 */
data class TrailingReturn(
    val period: String,
    val absoluteReturn: Double,
    val annualisedReturn: Double
)
