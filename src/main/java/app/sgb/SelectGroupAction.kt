/*
 * A click action that passes a header item's id to onSelect.
 */
package app.sgb

import app.ui.common.TypedValue

class SelectGroupAction(
    private val onSelect: (Long) -> Unit,
    private val item: TypedValue,
) : () -> Unit {
    private fun selectGroup() {
        // Casts when invoked, so any item that is not a HeaderItem throws ClassCastException.
        onSelect((item as SgbInvestmentsState.HeaderItem).id)
    }

    override fun invoke() {
        selectGroup()
    }
}
