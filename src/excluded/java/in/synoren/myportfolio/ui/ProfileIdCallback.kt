/*
 * Calls onSelect with this profile's id; used as a grid item's click callback.
 */
package `in`.synoren.myportfolio.ui

class ProfileIdCallback(
    private val onSelect: (Long) -> Unit,
    private val profile: ProfilesState.ProfileListItem
) : () -> Unit {

    override fun invoke() {
        onSelect(profile.id)
    }
}
