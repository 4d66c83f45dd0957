/*
 * Chooses how one profile cell is drawn and wires its gestures to callbacks. A consolidated item
 * goes to displayConsolidatedItem with a callback that always opens the overview for id -1. Any
 * other item goes to displayProfileItem: click and long press report the id, double tap opens that
 * profile's investments overview, a missing avatar publishes the profile into result, and
 * clearState stores the id in pendingId.
 */
package `in`.synoren.myportfolio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class ProfileItemContent(
    private val profile: ProfilesState.ProfileListItem,
    private val onSelect: (Destination) -> Unit,
    private val onIdSelect: (Long) -> Unit,
    private val onLongPress: (Long) -> Unit,
    private val result: MutableState<Pair<Boolean, Profile>>,
    private val pendingId: MutableLongState
) {

    @Composable
    operator fun invoke(
        modifier: Modifier,
        selected: Boolean
    ) {
        with(profile) {
            if (isConsolidated)
                displayConsolidatedItem(profile, modifier, ResetSelectionCallback(onSelect))
            else
                displayProfileItem(
                    profile = profile,
                    selected = selected,
                    modifier = modifier,
                    onClick = ProfileIdCallback(onIdSelect, profile),
                    onDoubleTap = ProfileSelectionCallback(onSelect, profile),
                    onLongPress = ProfileLongCallback(onLongPress, profile),
                    onNoAvatar = AvatarLoadAction(profile, result),
                    clearState = ClearStateAction(profile, pendingId)
                )
        }
    }
}
