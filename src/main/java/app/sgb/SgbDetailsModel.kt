/*
 * Runs bulk copy, move and delete of one SGB's transactions between portfolios through the
 * repository at getDatabase().sgb, each in viewModelScope, and reports the repository's Boolean
 * outcome as a long toast. Each method returns the launched Job, which is cancelled when the view
 * model is cleared.
 */
package app.sgb

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.portfolio.getDatabase
import kotlinx.coroutines.launch

class SgbDetailsModel(application: Application) : AndroidViewModel(application) {

    fun copyAllTransactions(sgbId: Long, fromPortfolioId: Long, toPortfolioId: Long) =
        viewModelScope.launch {
            val transactionRepository =
                getApplication<Application>().getDatabase().sgb
            // A true return selects the success toast and false the failure toast; nothing else is
            // done with the outcome.
            if (transactionRepository.copyTransactions(
                    sgbId, fromPortfolioId, toPortfolioId
                )
            ) {
                // viewModelScope runs on the main dispatcher, so the toast is shown from the main
                // thread after the repository call returns.
                Toast.makeText(
                    getApplication<Application>(),
                    "Transactions copied successfully", Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(
                    getApplication<Application>(),
                    "Failed to copy transactions", Toast.LENGTH_LONG
                ).show()
            }
        }

    fun deleteAllTransactions(sgbId: Long, portfolioId: Long) = viewModelScope.launch {
        val transactionRepository =
            getApplication<Application>().getDatabase().sgb
        // Unlike copy and move, only a source portfolio is passed, since there is no destination.
        if (transactionRepository.deleteTransactions(sgbId, portfolioId)) {
            Toast.makeText(
                getApplication<Application>(),
                "Transactions deleted successfully", Toast.LENGTH_LONG
            ).show()
        } else {
            Toast.makeText(
                getApplication<Application>(),
                "Failed to delete transactions", Toast.LENGTH_LONG
            ).show()
        }
    }

    fun moveAllTransactions(sgbId: Long, fromPortfolioId: Long, toPortfolioId: Long) =
        viewModelScope.launch {
            val transactionRepository =
                getApplication<Application>().getDatabase().sgb
            // Same shape as copy: the Boolean from moveTransactions alone picks which toast
            // appears.
            if (transactionRepository.moveTransactions(
                    sgbId,
                    fromPortfolioId,
                    toPortfolioId
                )
            ) {
                Toast.makeText(
                    getApplication<Application>(),
                    "Transactions moved successfully", Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(
                    getApplication<Application>(),
                    "Failed to move transactions", Toast.LENGTH_LONG
                ).show()
            }
        }
}
