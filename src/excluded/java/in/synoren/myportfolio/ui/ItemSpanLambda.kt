/*
 * Adapts a span function that takes the profile to the grid's index-based span callback: invoke
 * looks up items[index] and runs itemSpan with the given scope as receiver, so an index past the
 * list end throws.
 */
package `in`.synoren.myportfolio.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpanLambda(
    private val itemSpan: LazyGridItemSpanScope.(Int, ProfilesState.ProfileListItem) -> GridItemSpan,
    private val items: List<ProfilesState.ProfileListItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = itemSpan(scope, index, items[index])

}
