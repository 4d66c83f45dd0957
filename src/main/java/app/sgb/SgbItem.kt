/*
 * An immutable holder of an id, a title, a subtitle and an amount.
 */
package app.sgb

/**
 * A plain class, so equality compares references, not field values.
 */
class SgbItem(
    val id: Long,
    val title: String,
    val subtitle: String,
    val amount: Double,
)
