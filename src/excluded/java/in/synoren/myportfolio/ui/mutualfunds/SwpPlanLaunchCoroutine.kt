/*
 * Suspends while state deletes the SWP identified by planId, using context.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.content.Context

internal suspend fun swpPlanLaunchCoroutine(
    state: SystematicPlansState,
    context: Context,
    planId: Long
) {
    state.deleteSwp(context, planId)
}
