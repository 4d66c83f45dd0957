/*
 * Builds the top bar overflow menu for a scheme and routes each chosen ActionMode into
 * caller-owned state.
 */
package ui.mutualfunds

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import mutualfund.SchemeInfo

class TopBarActions(val onClick: () -> Unit, val selectedAction: MutableIntState, val schemeInfo: MutableState<SchemeInfo>, val deleteConfirmShown: MutableState<Boolean>, val adjustForSplitShown: MutableState<Boolean>) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // This is true only when the scheme's option equals exactly "Growth". The flag is passed
        // on to OverflowMenuWrapper.
        val bol = getSchemeInfoPublic(schemeInfo).option == "Growth"
        // The handler is remembered with the selectedAction state object as its key, so
        // recompositions reuse the same lambda. Copy and Move store their enum ordinal in
        // selectedAction, while Delete and AdjustForSplit set their confirmation flags to true.
        val l = remember(selectedAction) { { action: ActionMode ->
                when (action) {
                    ActionMode.Copy ->  setSelectedActionPublic(selectedAction, ActionMode.Copy.ordinal)
                    ActionMode.Move ->  setSelectedActionPublic(selectedAction, ActionMode.Move.ordinal)
                    ActionMode.Delete ->  setConfirmShownPublic(deleteConfirmShown, true)
                    ActionMode.AdjustForSplit -> setDeleteShownPublic(adjustForSplitShown, true)
                } }}
        OverflowMenuWrapper(bol, onClick, l)
    }
}
