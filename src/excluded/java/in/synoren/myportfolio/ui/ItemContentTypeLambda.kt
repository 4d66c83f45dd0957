/*
 * Maps a grid index to that profile's type for content-type reuse.
 */
package `in`.synoren.myportfolio.ui

class ItemContentTypeLambda(
    private val items: List<ProfilesState.ProfileListItem>
) : (Int) -> Any {

    override fun invoke(index: Int) = items[index].type

}
