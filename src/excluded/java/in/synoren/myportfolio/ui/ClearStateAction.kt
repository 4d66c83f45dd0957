/*
 * Writes this profile's id into the shared pendingId state; used as the item's clearState
 * callback.
 */
package `in`.synoren.myportfolio.ui

import androidx.compose.runtime.MutableLongState

class ClearStateAction(
    private val profile: ProfilesState.ProfileListItem,
    private val pendingId: MutableLongState
) : () -> Unit {

    override fun invoke() {
        pendingId.longValue = profile.id
    }
}
