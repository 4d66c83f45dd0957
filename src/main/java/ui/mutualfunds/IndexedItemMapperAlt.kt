/*
 * Turns an index into the mapped element of list, so index-based callers can apply mapper.
 */
package ui.mutualfunds

internal class IndexedItemMapperAlt<T>(
    private val mapper: (T) -> Any?,
    private val list: List<T>
) : (Int) -> Any? {
    private fun mapItemAt(index: Int) = mapper(list[index])

    override fun invoke(idx: Int): Any? {
        return mapItemAt(idx)
    }
}
