package app.stocks

/**
 * Maps an index to the result of [itemOf] for the item at that index.
 */
class IndexMapper(
    private val itemOf: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside the items list.
     */
    override fun invoke(index: Int): Any? = itemOf(items[index])
}
