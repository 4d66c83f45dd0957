/*
 * Four fixed enum constants: Copy, Move, Delete and AdjustForSplit.
 */
package ui.mutualfunds

enum class ActionMode { Copy, Move, Delete, AdjustForSplit }
