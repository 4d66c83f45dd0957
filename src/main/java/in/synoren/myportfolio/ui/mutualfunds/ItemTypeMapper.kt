/*
 * Turns a list index into typeSelector's result for that item; an out-of-range index throws.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

class ItemTypeMapper(
    private val typeSelector: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    private fun mapItemType(index: Int): Any? = typeSelector(items[index])

    override fun invoke(index: Int): Any? = mapItemType(index)
}
