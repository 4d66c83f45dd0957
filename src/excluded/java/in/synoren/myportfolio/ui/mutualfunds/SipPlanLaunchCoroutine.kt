/*
 * Suspends while state deletes the SIP identified by planId, using context.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.content.Context

internal suspend fun sipPlanLaunchCoroutine(
    state: SystematicPlansState,
    context: Context,
    planId: Long
) {
    state.deleteSip(context, planId)
}
