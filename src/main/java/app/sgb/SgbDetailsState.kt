/*
 * Holds one SGB's transaction ids as Compose state, which loadSgb replaces from database rows.
 */
package app.sgb

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SgbDetailsState {

    var transactionIds by mutableStateOf<List<Long>>(emptyList())
        private set

    suspend fun loadSgb(
        context: Context,
        sgbId: Long,
        portfolioId: Int,
        cg: Int,
        displayZeroHoldings: Boolean
    ) {
        // The cursor is read and closed on Dispatchers.IO; the state is assigned only after
        // withContext returns.
        transactionIds = withContext(Dispatchers.IO) {
            val repository =
                context.getDatabase().sgb
            repository.sgbRows(sgbId, portfolioId, cg, displayZeroHoldings).use { cursor ->
                val list = mutableListOf<Long>()
                while (cursor.moveToNext()) {
                    // Column 0 of each row is the id; an empty cursor gives an empty list.
                    list.add(cursor.getLong(0))
                }
                list
            }
        }
    }
}
