/*
 * Opens the investments overview for this profile's id; bound to a grid item's double tap.
 */
package `in`.synoren.myportfolio.ui

class ProfileSelectionCallback(
    private val onSelect: (Destination) -> Unit,
    private val profile: ProfilesState.ProfileListItem
) : () -> Unit
{
    override fun invoke() {
        onSelect(Destination.InvestmentsOverview(profile.id))
    }
}
