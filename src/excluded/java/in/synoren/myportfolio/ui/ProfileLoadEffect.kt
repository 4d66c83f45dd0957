/*
 * Suspends while saving the given profile into profiles using context.
 */
package `in`.synoren.myportfolio.ui

import android.content.Context

suspend fun ProfileLoadEffect(
    profiles: ProfilesState,
    context: Context,
    profile: Profile
) {
    profiles.save(context, profile)
}
