/*
 * Adds a custom profit or loss drawable state to a text view, so that state-list colours and
 * drawables can style it by sign. setProfitLossState stores the value and refreshes the drawable
 * state. That refresh goes through onCreateDrawableState, which merges in the matching attribute.
 */
package `in`.synoren.myportfolio

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

class ProfitLossTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private val profitStateSet = intArrayOf(R.attr.state_profit)
    private val lossStateSet = intArrayOf(R.attr.state_loss)
    private var state = ProfitLossState.None

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot for the profit/loss state
        val states = super.onCreateDrawableState(extraSpace + 1)
        when (state) {
            ProfitLossState.Profit -> View.mergeDrawableStates(states, profitStateSet)
            ProfitLossState.Loss -> View.mergeDrawableStates(states, lossStateSet)
            // With None nothing is merged, so only the standard text view states apply.
            ProfitLossState.None -> {}
        }
        return states
    }

    fun setProfitLossState(state: ProfitLossState) {
        this.state = state
        // Without this call the new state would not reach the drawables until something else
        // refreshed them.
        refreshDrawableState()
    }

    enum class ProfitLossState { None, Profit, Loss }
}
