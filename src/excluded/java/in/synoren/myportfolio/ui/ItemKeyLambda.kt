/*
 * Turns a grid index into an item key by passing the index and the profile at it to itemKey.
 */
package `in`.synoren.myportfolio.ui

class ItemKeyLambda(
    private val itemKey: (Int, ProfilesState.ProfileListItem) -> Any,
    private val items: List<ProfilesState.ProfileListItem>
) : (Int) -> Any {

    override fun invoke(index: Int) = itemKey(index, items[index])

}
