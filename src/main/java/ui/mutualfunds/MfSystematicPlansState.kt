/*
 * Provides a SystematicPlansState that the composition remembers for each fund id.
 */
package ui.mutualfunds

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import app.portfolio.RevisionCounter
import `in`.synoren.myportfolio.ui.mutualfunds.SystematicPlansState

@Composable
fun rememberMfSystematicPlansState(
    id: Long,
    planId: Long = -1L,
    plan: SystematicPlan? = null
): SystematicPlansState {
    val context = LocalContext.current
    // The state is recreated only when id changes, so a new planId or plan reuses it.
    val state = remember(id) { SystematicPlansState() }
    // The global revision is a key, so data changes elsewhere also trigger a reload.
    LaunchedEffect(id, planId, plan, RevisionCounter.getRevision()) {
        state.loadList(context, id, planId, plan)
    }
    return state
}
