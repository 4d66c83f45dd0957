/*
 * A suspend operator run as an extension on a CoroutineScope; invoking it calls deleteDeposit on
 * the shared state with the stored context and id.
 */
package `in`.synoren.myportfolio.ui.deposits

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class DepositsLoadCoroutine(private val state: DepositInvestmentsState,
                                     private val context: Context,
                                     private val id: Long) {
    suspend operator fun CoroutineScope.invoke() {
        val context = context
        val id = id

        state.deleteDeposit(context, id)
    }
}
