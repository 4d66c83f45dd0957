package app.sgb

/**
 * With both defaults the summary is empty: total 0.0, no items.
 */
class SgbSummary(
    val total: Double = 0.0,
    val sgb: List<SgbItem> = emptyList(),
)
