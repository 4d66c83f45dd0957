/*
 * Sync phases that HomeScreen renders; Idle is only the starting value.
 */
package `in`.synoren.myportfolio.ui

internal enum class SyncState {
    Idle, Syncing, Synced, Error
}
