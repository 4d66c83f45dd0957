/*
 * Holds one portfolio's stock ids as Compose state and refills them with a suspending database
 * read.
 */
package app.stocks

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StockDetailsState {
    var stocks by mutableStateOf(emptyList<Long>())
        /**
         * Only loadStocks can replace the list.
         */
        private set

    suspend fun loadStocks(
        context: Context,
        portfolioId: Long,
        transactionType: Int,
        sortType: Int,
        ascending: Boolean,
    ) {
        // The query runs on the IO dispatcher, and the state is then assigned after withContext
        // returns to the caller's context.
        stocks = withContext(Dispatchers.IO) {
            context.getDatabase().stocks.getStockIds(portfolioId)
        }
    }
}
