package app.stocks

/**
 * 按索引取 items 中对应元素的 keyOf 结果
 */
class KeyedIndexMapper(
    private val keyOf: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside the items list.
     */
    override fun invoke(index: Int): Any? = keyOf(items[index])
}
