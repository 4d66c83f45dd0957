/*
 * Builds display rows for the pinned stock indices and triggers refreshes of their values.
 * loadList reads the pinned rows on the IO dispatcher and derives each row's change, percent
 * change and direction from the current and previous values. It formats those as strings and
 * publishes the whole list as Compose state. sync asks BackgroundTasks for new values and shows a
 * toast when that returns false or throws. sync does not reload indices, so loadList has to run
 * again for new values to appear.
 */
package app.stocks

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.format.formatShortDate
import app.format.numberFormat
import app.format.percentFormat
import app.format.today
import app.format.formatBigDecimalOrDash
import app.format.getDateTime
import app.format.getNullableBigDecimal
import app.format.getNullableDate
import app.license.BackgroundTasks
import app.portfolio.getDatabase
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.format.DateTimeFormat

class StockIndicesState
{
    var indices: List<ListItem> by mutableStateOf(emptyList())
        private set

    suspend fun loadList(context: Context)
    {
        indices = withContext(Dispatchers.IO) {
            val indices = ArrayList<ListItem>()
            val timeFmt = DateTimeFormat.forPattern("HH:mm:ss").withLocale(Locale.US)
            val amountFormatter = numberFormat(fractionDigits = 2)
            val percentAmountFormatter = percentFormat()
            context.getDatabase().stocks.getPinnedIndices().use { cursor ->
                val colId = cursor.getColumnIndexOrThrow("sti_id")
                val colName = cursor.getColumnIndexOrThrow("sti_name")
                val colValue = cursor.getColumnIndexOrThrow("sti_value")
                val colValueDate = cursor.getColumnIndexOrThrow("sti_value_date")
                val colPrevValue = cursor.getColumnIndexOrThrow("sti_value_prev")
                val colUpdated = cursor.getColumnIndexOrThrow("sti_value_update_time")
                while (cursor.moveToNext()) {
                    val valueDate = cursor.getNullableDate(colValueDate)
                    val value = cursor.getNullableBigDecimal(colValue, 2)
                    val prevValue = cursor.getNullableBigDecimal(colPrevValue, 2)
                    // The change is null if either value is missing, for example 105.50 and 100.00
                    // give 5.50.
                    val change = if (value != null && prevValue != null) value.minus(prevValue) else null
                    // The ratio is rounded to four decimals and made positive because the arrow
                    // carries the sign, so 5.50 / 100.00 gives 0.0550.
                    val percentChange = if (change != null && prevValue != null) change.divide(prevValue, 4, RoundingMode.HALF_UP).abs() else null
                    val valueUpdated = cursor.getDateTime(colUpdated)
                    // BigDecimal.compareTo yields -1, 0 or 1, and an unknown change counts as 0.
                    val changeDirection = change?.compareTo(BigDecimal.ZERO) ?: 0
                    // A fall of 5.50 on 100.00 yields "▼ (" plus the formatted 0.0550, then ") "
                    // and the formatted 5.50. A zero or unknown change shows only a dash.
                    val valueChange = when {
                        changeDirection > 0 -> {
                            "▲ (" + formatBigDecimalOrDash(percentChange, percentAmountFormatter) + ") " + formatBigDecimalOrDash(change?.abs(), amountFormatter)
                        }
                        changeDirection < 0 -> {
                            "▼ (" + formatBigDecimalOrDash(percentChange, percentAmountFormatter) + ") " + formatBigDecimalOrDash(change?.abs(), amountFormatter)
                        }
                        else -> "–"
                    }
                    // Values from today show the update time, older ones the date
                    val updated = when {
                        // A value dated today with no update time gives null, which leaves syncOn
                        // empty.
                        valueDate != null && valueDate.isEqual(today()) -> valueUpdated?.let { timeFmt.print(it) }
                        valueDate != null -> valueDate.formatShortDate()
                        else -> null
                    }
                    val item = ListItem(
                        id = cursor.getLong(colId),
                        name = cursor.getString(colName),
                        value = formatBigDecimalOrDash(value, amountFormatter),
                        valueChange = valueChange,
                        changeDirection = changeDirection,
                        syncOn = updated?.let { "As on $it" }.orEmpty()
                    )
                    indices.add(item)
                }
            }
            indices
        }
    }

    suspend fun sync(context: Context)
    {
        // Any exception is treated the same as a false result.
        val valuesUpdated = try { BackgroundTasks.updateStockIndices(context) } catch (e: Exception) { false }
        // The toast is the only signal of failure, and a successful update shows nothing.
        if (!valuesUpdated) Toast.makeText(context, "Could not load values", Toast.LENGTH_LONG).show()
    }

    // changeDirection keeps the sign apart from the formatted valueChange text, so the sign can be
    // read without parsing that string.
    data class ListItem(
        val id: Long,
        val name: String,
        val value: String,
        val valueChange: String,
        val changeDirection: Int,
        val syncOn: String
    )
}
