/*
 * A click action that passes a general item's id to onSelect.
 */
package app.sgb

import app.ui.common.TypedValue

class SelectEntryAction(
    private val onSelect: (Long) -> Unit,
    private val item: TypedValue,
) : () -> Unit {
    private fun selectEntry() {
        // Casts when invoked, so any item that is not a GeneralItem throws ClassCastException.
        onSelect((item as SgbInvestmentsState.GeneralItem).id)
    }

    override fun invoke() {
        selectEntry()
    }
}
