/*
 * Holds a Double total and an SgbItem list, defaulting to zero and empty.
 */
package app.sgb

internal class SgbState(
    val total: Double = 0.0,
    val sgb: List<SgbItem> = emptyList(),
)
