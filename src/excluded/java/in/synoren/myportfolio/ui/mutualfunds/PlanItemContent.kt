/*
 * Builds the menu for one systematic plan row. It hands showSystematicPlanItemMenu the item's
 * amount and active flag, plus three remembered callbacks: one opens the edit screen, one stops
 * the plan, and one records a pending change. Each callback branches on planType, SIP or SWP, and
 * passes the item's amount as the plan key to the matching intent or state call.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.ui.common.TypedValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ui.mutualfunds.SystematicPlan
import ui.mutualfunds.SystematicPlan.SIP
import ui.mutualfunds.SystematicPlan.SWP

private class PlanItemContent(
    private val item: TypedValue,
    private val context: Context,
    private val scope: CoroutineScope,
    private val state: SystematicPlansState,
    private val pendingChange: MutableState<Pair<SystematicPlan, Long>?>
) {
    @Composable
    fun content() {
        // Callers must pass a SystematicPlanItem; any other TypedValue throws ClassCastException
        // here.
        val systematicPlanItem = item as SystematicPlansState.SystematicPlanItem
        val id = systematicPlanItem.amount
        val isActive = systematicPlanItem.isActive
        showSystematicPlanItemMenu(
            id,
            isActive,
            remember(item, context) {
                {
                    // The when is used as an expression, so its SIP and SWP branches must cover
                    // every plan type.
                    val intent =
                        when (systematicPlanItem.planType) {
                            SIP -> {
                                AddSystematicPlanActivity.createSipIntent(context, systematicPlanItem.amount)
                            }

                            SWP -> {
                                AddSystematicPlanActivity.createSwpIntent(context, systematicPlanItem.amount)
                            }
                        }
                    context.startActivity(intent)
                }
            },
            remember(item, scope, state, context) {
                {
                    // Stopping runs in a launched coroutine so the click returns at once; the
                    // trailing Unit makes the lambda return Unit rather than the Job.
                    when (systematicPlanItem.planType) {
                        SIP ->
                            scope.launch { state.stopSip(context, systematicPlanItem.amount) }

                        SWP ->
                            scope.launch { state.stopSwp(context, systematicPlanItem.amount) }
                    }
                    Unit
                }
            },
            remember(pendingChange, item) {
                { pendingChange.value = systematicPlanItem.planType to systematicPlanItem.amount }
            }
        )
    }
}
