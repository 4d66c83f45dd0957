/*
 * A click action that passes an archived fund item's id to onSelect.
 */
package app.sgb

import app.ui.common.TypedValue

class SelectItemAction(
    private val onSelect: (Long) -> Unit,
    private val item: TypedValue,
) : () -> Unit {
    private fun selectItem() {
        // Casts when invoked, so an item that is not an ArchivedFundItem throws
        // ClassCastException.
        onSelect((item as SgbInvestmentsState.ArchivedFundItem).id)
    }

    override fun invoke() {
        selectItem()
    }
}
