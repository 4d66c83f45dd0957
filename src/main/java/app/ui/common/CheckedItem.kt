/*
 * Pairs a list position with an id; empty() returns one shared (-1, -1) instance.
 */
package app.ui.common

data class CheckedItem(val position: Int, val id: Long) {
    companion object {
        private val EMPTY = CheckedItem(-1, -1)

        fun empty(): CheckedItem = EMPTY
    }
}
