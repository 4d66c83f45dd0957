/*
 * Draws one row of a list, chosen by index from items. Rows of type GroupItem go to showGroupItem.
 * Rows of type SystematicPlanItem are wrapped in a PlanItemContent that shares this object's
 * context, scope, state and pendingChange, then drawn in full or compact form depending on planId.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import E.d_2
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import app.ui.common.TypedValue
import e0.w0_2
import kotlinx.coroutines.CoroutineScope

class LazyItemContent(
    private val items: List<TypedValue>,
    private val planId: Long,
    private val context: Context,
    private val scope: CoroutineScope,
    private val state: SystematicPlansState,
    private val pendingChange: w0_2<Any?>,
) : Function4<d_2, Int, Composer, Int, Unit> {

    @Composable
    private fun renderItem(lazyScope: d_2, index: Int) {
        // The index must lie within items; an out-of-range index throws before anything is drawn.
        val item = items[index]
        // Items of any other type produce no output for this row.
        if (item is SystematicPlansState.GroupItem) {
            showGroupItem(item)
        } else if (item is SystematicPlansState.SystematicPlanItem) {
            // A new PlanItemContent is built each time a plan row is rendered.
            val content = PlanItemContent(item, context, scope, state, pendingChange)
            // A plan id of -1 uses the full item layout, any other id the compact one.
            if (planId == -1L) {
                showSystematicPlanItem(item, content)
            } else {
                showSystematicPlanCompactItem(item, content)
            }
        }
    }

    @Composable
    override fun invoke(lazyScope: d_2, index: Int, composer: Composer, changed: Int) {
        renderItem(lazyScope, index)
    }
}
