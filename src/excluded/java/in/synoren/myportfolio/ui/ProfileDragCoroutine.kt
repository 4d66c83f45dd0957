/*
 * Suspending step run for each grid drag move; passes indices to moveProfile.
 */
package `in`.synoren.myportfolio.ui

import android.content.Context

internal suspend fun ProfilesState.collectDragScroll(context: Context, fromIndex: Int, toIndex: Int) {
    moveProfile(context, fromIndex, toIndex)
}
