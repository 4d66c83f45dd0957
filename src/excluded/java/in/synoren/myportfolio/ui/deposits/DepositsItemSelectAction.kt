/*
 * A no-argument callback that, when invoked, passes schemeDetails and the item's itemId to
 * updateSelectedId.
 */
package `in`.synoren.myportfolio.ui.deposits

import `in`.synoren.myportfolio.ui.deposits.DepositInvestmentsState.DepositsItem
import app.ui.common.TypedValue
import e0.u0_2

internal class DepositsItemSelectAction(private val item: TypedValue, private val schemeDetails: u0_2): () -> Unit {
    override fun invoke() {
        dispatchAction()
    }

    fun dispatchAction() {
        val schemeDetails = schemeDetails
        val item = item
        // The cast throws ClassCastException unless item is a DepositsItem;
        // DepositsLazyItemsContent builds this action only for DepositsItem rows.
        updateSelectedId(schemeDetails, (item as DepositsItem).itemId)
    }
}
