/*
 * Holds every stock index with its pinned flag as Compose state, so readers recompose whenever the
 * list is replaced. loadStockIndicesList reads all rows from getIndices on the IO dispatcher and
 * publishes the finished list in one assignment. setIndexPinned writes the flag and, only when
 * pinning, requests an index update through BackgroundTasks. It does not touch indices, so the
 * list must be reloaded to reflect the change.
 */
package app.stocks

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.license.BackgroundTasks
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ManageStockIndicesState
{
    // Only loadStockIndicesList replaces this, and always with a whole new list rather than by
    // mutating it.
    var indices: List<IndexItem> by mutableStateOf(emptyList())
        private set

    suspend fun loadStockIndicesList(context: Context)
    {
        indices = withContext(Dispatchers.IO) {
            val indices = ArrayList<IndexItem>()
            context.getDatabase().stocks.getIndices().use { cursor ->
                val colId = cursor.getColumnIndexOrThrow("sti_id")
                val colName = cursor.getColumnIndexOrThrow("sti_name")
                val colIsPinned = cursor.getColumnIndexOrThrow("sti_is_pinned")
                while (cursor.moveToNext()) {
                    val item = IndexItem(
                        id = cursor.getLong(colId),
                        name = cursor.getString(colName),
                        pinned = cursor.getInt(colIsPinned) > 0
                    )
                    indices.add(item)
                }
            }
            indices
        }
    }

    suspend fun setIndexPinned(context: Context, indexId: Long, pinned: Boolean)
    {
        context.getDatabase().stocks.setIndexPinned(indexId, pinned)
        // Unpinning triggers no update, since only pinned indices need fresh values.
        if (pinned) BackgroundTasks.updateStockIndices(context, true)
    }

    class IndexItem(
        val id: Long,
        val name: String,
        val pinned: Boolean
    )
}
