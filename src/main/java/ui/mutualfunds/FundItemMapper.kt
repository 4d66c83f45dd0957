/*
 * Applies transform to the element of items at index; an out-of-range index throws.
 */
package ui.mutualfunds

class FundItemMapper(
    private val transform: (Any) -> Any,
    private val items: List<Any>
) {
    fun mapItem(index: Int): Any {
        return transform(items[index])
    }
}
