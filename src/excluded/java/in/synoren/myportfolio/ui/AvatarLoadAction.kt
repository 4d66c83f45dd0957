/*
 * Publishes true with a Profile built from this item's id and name; used as onNoAvatar.
 */
package `in`.synoren.myportfolio.ui

import androidx.compose.runtime.MutableState

class AvatarLoadAction(
    private val profile: ProfilesState.ProfileListItem,
    private val result: MutableState<Pair<Boolean, Profile>>
) : () -> Unit
{
    override fun invoke() { result.value = true to Profile(profile.id, profile.name, "") }
}
