/*
 * Turns a lazy-list index into an item key by applying keySelector to the DepositsItem at that
 * index; unlike the non-null variant, the key may be null.
 */
package `in`.synoren.myportfolio.ui.deposits

import `in`.synoren.myportfolio.ui.deposits.DepositInvestmentsState.DepositsItem

class DepositsItemKeyMapperAlt(private val keySelector: (DepositsItem) -> Any?, private val items: List<DepositsItem>) :
    (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return itemKey(index)
    }
    fun itemKey(index: Int): Any? {
        // Throws IndexOutOfBoundsException when index lies outside items.
        return keySelector(items[index])
    }
}
