/*
 * Runs bulk transaction changes for one stock in a portfolio and reports the outcome to the user.
 * Each method starts a coroutine in viewModelScope and gets the database from the application
 * context. It calls one stocks operation and then shows a long Toast chosen by that operation's
 * success flag. The returned Job lets a caller wait on or cancel the work, and viewModelScope
 * cancels it when the model is cleared.
 */
package app.stocks

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.format.getApplicationContext
import app.portfolio.getDatabase
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.joda.time.LocalDate

class StockDetailsModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * ratioFrom and ratioTo are passed unchanged to adjustForStockSplit. Its result is checked
     * with isSuccess, unlike the Boolean results of the other methods.
     */
    fun adjustForSplit(
        portfolioId: Long,
        stockId: Long,
        date: LocalDate,
        ratioFrom: Int,
        ratioTo: Int
    ): Job = viewModelScope.launch {
        // viewModelScope runs on the main dispatcher, so the Toast calls below are on the main
        // thread.
        val result = getApplicationContext().getDatabase()
            .stocks
            .adjustForStockSplit(portfolioId, stockId, date, ratioFrom, ratioTo)
        if (result.isSuccess) {
            Toast.makeText(getApplicationContext(), "Transactions adjusted", Toast.LENGTH_LONG).show()
        }
        else {
            Toast.makeText(getApplicationContext(), "Failed to adjust transactions", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Copies from the stock in portfolioId into toPortfolioId, and only the Boolean result picks
     * the message.
     */
    fun copyAllTransactions(
        portfolioId: Long,
        stockId: Long,
        toPortfolioId: Long
    ): Job = viewModelScope.launch {
        val success = getApplicationContext().getDatabase()
            .stocks
            .copyTransactions(portfolioId, stockId, toPortfolioId)
        if (success) {
            Toast.makeText(getApplicationContext(), "Transactions copied successfully", Toast.LENGTH_LONG).show()
        }
        else {
            Toast.makeText(getApplicationContext(), "Failed to copy transactions", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Covers every transaction of stockId in portfolioId, and the outcome is reported only through
     * the Toast.
     */
    fun deleteAllTransactions(
        portfolioId: Long,
        stockId: Long
    ): Job = viewModelScope.launch {
        val success = getApplicationContext().getDatabase()
            .stocks
            .deleteAllTransactions(portfolioId, stockId)
        if (success) {
            Toast.makeText(getApplicationContext(), "Transactions deleted successfully", Toast.LENGTH_LONG).show()
        }
        else {
            Toast.makeText(getApplicationContext(), "Failed to delete transactions", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Calls the stocks copyAllTransactions with the same three ids, and the Toast text reports the
     * result as a move.
     */
    fun moveAllTransactions(
        portfolioId: Long,
        stockId: Long,
        toPortfolioId: Long
    ): Job = viewModelScope.launch {
        val success = getApplicationContext().getDatabase()
            .stocks
            .copyAllTransactions(portfolioId, stockId, toPortfolioId)
        if (success) {
            Toast.makeText(getApplicationContext(), "Transactions moved successfully", Toast.LENGTH_LONG).show()
        }
        else {
            Toast.makeText(getApplicationContext(), "Failed to move transactions", Toast.LENGTH_LONG).show()
        }
    }

}
