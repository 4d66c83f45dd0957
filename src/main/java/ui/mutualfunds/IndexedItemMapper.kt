package ui.mutualfunds

// Applies the mapper to the list element at the given index
internal class IndexedItemMapper<T>(
    private val mapper: (T) -> Any?,
    private val list: List<T>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException for an index outside list, before mapper runs.
     */
    private fun mapItemAt(index: Int): Any? = mapper(list[index])

    override fun invoke(p1: Int): Any? {
        return mapItemAt(p1)
    }
}
