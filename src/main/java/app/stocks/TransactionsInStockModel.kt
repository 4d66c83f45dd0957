/*
 * A view model whose deleteTransaction starts a coroutine in viewModelScope and returns the
 * launched Job. The deletion runs through the application's database, and it is cancelled if the
 * model is cleared first.
 */
package app.stocks

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.portfolio.getDatabase
import kotlinx.coroutines.launch

class TransactionsInStockModel(application: Application) : AndroidViewModel(application) {
    /**
     * 删除交易记录
     *
     * @param transactionId 交易记录ID
     */
    fun deleteTransaction(transactionId: Long) = viewModelScope.launch {
        getApplication<Application>().getDatabase().stocks.deleteTransaction(transactionId)
    }
}
