/*
 * Holds one deposit record in Compose state, so composables reading value recompose when
 * loadDepositDetails replaces it; only that suspend call, run from a coroutine, writes it.
 */
package app.ui.deposits

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import app.portfolio.Deposits
import app.portfolio.getDatabase

internal class DepositDetailsState {
    private val state = mutableStateOf<Deposits.DepositRecord?>(null)

    var value: Deposits.DepositRecord?
        get() = state.value
        private set(value) {
            state.value = value
        }

    suspend fun loadDepositDetails(context: Context, depositId: Long) {
        value = context.getDatabase().deposits.getSavedDepositDetails(depositId)
    }
}
