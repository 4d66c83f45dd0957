/*
 * A no-argument callback that, when invoked, passes schemeDetails and the archived item's itemId
 * to updateSelectedId.
 */
package `in`.synoren.myportfolio.ui.deposits

import `in`.synoren.myportfolio.ui.deposits.DepositInvestmentsState.DepositsArchivedItem
import app.ui.common.TypedValue
import e0.u0_2

internal class DepositsSectionSelectAction(private val item: TypedValue, private val schemeDetails: u0_2): () -> Unit {
    override fun invoke() {
        dispatchAction()
    }

    fun dispatchAction() {
        val schemeDetails = schemeDetails
        val item = item
        // The cast throws ClassCastException unless item is a DepositsArchivedItem;
        // DepositsLazyItemsContent builds this action only for archived rows.
        updateSelectedId(schemeDetails, (item as DepositsArchivedItem).itemId)
    }
}
