package app.ui.common

/**
 * A row of a lazy list: its index, which scrolling uses, and its key, which tells whether it is
 * visible and selected. [Empty] (index -1) is no row.
 */
data class ItemPosition(val index: Int, val key: Any?) {
    companion object {
        val Empty = ItemPosition(-1, null)
    }
}
