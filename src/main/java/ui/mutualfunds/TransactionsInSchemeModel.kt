/*
 * Handles single-transaction actions by id. Each is launched in viewModelScope against the
 * database's mutualFunds accessor, reached from the ViewModel's Application, and reports its
 * Boolean outcome in a long toast.
 */
package ui.mutualfunds

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.license.AssetType
import app.license.BackgroundTasks
import app.portfolio.getDatabase
import kotlinx.coroutines.launch

class TransactionsInSchemeModel (application: Application) : AndroidViewModel(application) {
    fun deleteTransaction(transactionId: Long) = viewModelScope.launch {
        val deleted = getApplication<Application>().getDatabase().mutualFunds.deleteTransaction(transactionId)
        if (deleted) {
            Toast.makeText(getApplication(), "Transaction deleted", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(getApplication(), "Transaction not deleted", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only a successful toggle calls BackgroundTasks.updatePrices for mutual funds, passing true,
     * before the toast; on failure no price update is requested.
     */
    fun toggleTransactionStatusMissed(transactionId: Long) = viewModelScope.launch {
        val toggled = getApplication<Application>().getDatabase().mutualFunds.toggleMissedStatus(transactionId)
        if (toggled) {
            BackgroundTasks.updatePrices(getApplication(), AssetType.MutualFunds, true)
            Toast.makeText(getApplication(), "Done", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(getApplication(), "Error", Toast.LENGTH_LONG).show()
        }
    }
}
