package `in`.synoren.myportfolio.ui.stocks

// Maps a list position to the key of the item at that position.
class ItemKeyLambda(
    private val keySelector: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    /**
     * Index must lie within items. Lazy list keys must be unique, so keySelector must not map two
     * items to one key.
     */
    fun itemKey(index: Int): Any? {
        return keySelector(items[index])
    }

    override fun invoke(index: Int): Any? {
        return itemKey(index)
    }
}
