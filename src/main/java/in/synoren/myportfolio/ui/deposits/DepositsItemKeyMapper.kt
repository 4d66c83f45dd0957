package `in`.synoren.myportfolio.ui.deposits

import app.ui.common.TypedValue

// Maps a lazy list index to the key of the item at that index.
class DepositsItemKeyMapper(private val keySelector: (TypedValue) -> Any, private val items: List<TypedValue>): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return itemKey(index)
    }

    fun itemKey(index: Int): Any {
        // index must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
        return keySelector(items[index])
    }
}
