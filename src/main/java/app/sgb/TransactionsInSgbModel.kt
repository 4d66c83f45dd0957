/*
 * Deletes a single SGB transaction by id in viewModelScope and returns the Job, reporting no
 * result or message to the user.
 */
package app.sgb

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.portfolio.getDatabase
import kotlinx.coroutines.launch

class TransactionsInSgbModel(application: Application) : AndroidViewModel(application) {

    fun deleteTransaction(transactionId: Long) = viewModelScope.launch {
        getApplication<Application>().getDatabase().sgb.deleteTransaction(transactionId)
    }
}
