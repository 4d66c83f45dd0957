/*
 * Enumerates four transaction operations, whose declaration order sets their ordinals, 0 through
 * 3.
 */
package app.stocks

internal enum class TransactionOperation {
    Copy,
    Move,
    Delete,
    AdjustForSplit
}
