/*
 * Turns a list index into keySelector's result for that item; an out-of-range index throws.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

class ItemKeyMapper(
    private val keySelector: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    private fun mapItem(index: Int): Any? = keySelector(items[index])

    override fun invoke(index: Int): Any? = mapItem(index)
}
