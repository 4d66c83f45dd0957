/*
 * Renders one lazy-list row by reading the item at the given index and choosing a composable from
 * the item's runtime type. Rows that react to clicks get their callback objects through remember,
 * keyed on schemeDetails and the item, or on state for the config row, so recomposition reuses the
 * same callback until a key changes. Summary and group rows only display their item, and an item
 * of any other type renders nothing.
 */
package `in`.synoren.myportfolio.ui.deposits

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import `in`.synoren.myportfolio.ui.deposits.DepositInvestmentsState.ConfigItem
import `in`.synoren.myportfolio.ui.deposits.DepositInvestmentsState.DepositsArchivedItem
import `in`.synoren.myportfolio.ui.deposits.DepositInvestmentsState.DepositsGroupItem
import `in`.synoren.myportfolio.ui.deposits.DepositInvestmentsState.DepositsItem
import `in`.synoren.myportfolio.ui.deposits.DepositInvestmentsState.DepositsSummaryItem
import app.ui.common.TypedValue
import e0.u0_2

class DepositsLazyItemsContent(private val items: List<TypedValue>, private val schemeDetails: u0_2,
                                        private val state: DepositInvestmentsState) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items.
        val item = items[index]
        when (item) {
            is DepositsItem -> showGeneralListItem(item = item, onSelectAction = remember(schemeDetails, item) { DepositsItemSelectAction(item = item, schemeDetails = schemeDetails) })
            is DepositsSummaryItem -> showHeaderItem(item = item)
            is DepositsArchivedItem -> showArchivedListItem(item = item, onSelectAction = remember(schemeDetails, item) { DepositsSectionSelectAction(item = item, schemeDetails = schemeDetails) })
            is DepositsGroupItem -> showGroupHeaderItem(item = item)
            is ConfigItem -> showConfigItem(onExpand = remember(state) { DepositsExpandAction(state = state) })
            else -> {}
        }
    }

}
