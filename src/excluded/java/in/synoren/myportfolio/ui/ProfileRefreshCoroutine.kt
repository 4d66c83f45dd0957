package `in`.synoren.myportfolio.ui

import android.content.Context

/**
 * Suspending extension that passes context and id straight to the receiver's deleteProfile.
 */
internal suspend fun ProfilesState.deleteProfile(context: Context, id: Long) {
    deleteProfile(context, id)
}
