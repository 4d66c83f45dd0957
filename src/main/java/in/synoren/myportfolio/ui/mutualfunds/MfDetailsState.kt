/*
 * Holds the ids read from a mutual fund's sorted holdings query as Compose state. loadMf runs the
 * query on the IO dispatcher and copies the first column of every cursor row into a new list. It
 * then replaces the whole list at once, so readers of list recompose a single time.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MfDetailsState {
    private var transactionsList by mutableStateOf(emptyList<Long>())

    val list: List<Long>
        get() = transactionsList

    suspend fun loadMf(context:Context,tick: Long,durationIndex: Int, sortOrderIndex:Int, reInvestments: Boolean) {
        transactionsList = withContext(Dispatchers.IO) {
            val list = ArrayList<Long>()
            context.getDatabase().mutualFunds
                .queryHoldingsSorted(
                    tick,
                    durationIndex,
                    sortOrderIndex,
                    reInvestments
                ).use {
                    // use closes the cursor even if reading throws. In that case the exception
                    // propagates and the previous list stays in place. An empty result stores an
                    // empty list.
                    while (it.moveToNext()) {
                        list.add(it.getLong(0))
                    }
                }
            list
        }
    }
}
