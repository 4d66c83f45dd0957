/*
 * A no-argument callback whose invocation sets isCumulative to true on the shared
 * DepositInvestmentsState.
 */
package `in`.synoren.myportfolio.ui.deposits

internal class DepositsExpandAction(private val state: DepositInvestmentsState): () -> Unit {
    override fun invoke() {
        expandSheet()
    }

    fun expandSheet() {
        val state = state
        state.isCumulative = true
    }
}
