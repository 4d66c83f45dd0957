/*
 * The three transaction actions: Copy, Move and Delete.
 */
package app.sgb

enum class TransferAction {
    Copy,
    Move,
    Delete
}
