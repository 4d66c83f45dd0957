package `in`.synoren.myportfolio.ui.stocks

// Maps a list position to the content type of the item at that position.
class ItemContentTypeLambda(
    private val keySelector: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    /**
     * Index must lie within items. Rows with equal content types can reuse each other's
     * composition.
     */
    fun itemContentType(index: Int): Any? {
        return keySelector(items[index])
    }

    override fun invoke(index: Int): Any? {
        return itemContentType(index)
    }
}
