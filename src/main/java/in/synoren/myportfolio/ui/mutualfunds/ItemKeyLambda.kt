/*
 * Turns a key function for items into a lookup by position over a fixed list, so index i returns
 * the key of items[i].
 */
package `in`.synoren.myportfolio.ui.mutualfunds

class ItemKeyLambda(private val keyFn: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyFn(items[index])
}
