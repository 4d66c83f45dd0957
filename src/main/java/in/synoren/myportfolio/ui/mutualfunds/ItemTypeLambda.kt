/*
 * Turns a content-type function for items into a lookup by position over a fixed list, returning
 * typeFn(items[index]).
 */
package `in`.synoren.myportfolio.ui.mutualfunds

class ItemTypeLambda(private val typeFn: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = typeFn(items[index])
}
