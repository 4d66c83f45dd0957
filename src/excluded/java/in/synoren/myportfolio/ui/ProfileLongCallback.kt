/*
 * Reports this profile's id to onLongPress; wired as a grid item's long-press callback.
 */
package `in`.synoren.myportfolio.ui

class ProfileLongCallback(
    private val onLongPress: (Long) -> Unit,
    private val profile: ProfilesState.ProfileListItem
) : () -> Unit
{
    override fun invoke() { onLongPress(profile.id) }
}
