/*
 * Shows a dialog with one horizontal bar per bond row loaded for the profile. Each bar's length is
 * its price divided by the largest price in the list, and the name and price of the bond sgbId are
 * drawn bold. loadPrices reads the rows on the IO dispatcher. The effect reruns it whenever the
 * profile id or the revision seen at recomposition changes, and its result replaces the whole list
 * held in state.
 */
package `in`.synoren.myportfolio.ui.sgb

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.format.formatFinite
import app.format.numberFormat
import app.portfolio.RevisionCounter
import app.portfolio.getDatabase
import `in`.synoren.myportfolio.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The latest price of every bond the profile holds or held, as bars against the highest of them;
 * the bond [sgbId] is drawn bold. Closed by its button or by tapping outside.
 */
@Composable
fun SgbChartAll(profileId: Long, sgbId: Long, onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    // Each entry is id, name and price. The list starts empty, so the dialog first opens with no
    // rows and fills in when the load finishes.
    var prices by remember { mutableStateOf(emptyList<Triple<Long, String, Double>>()) }
    // RevisionCounter.getRevision() is read during composition and used as an effect key. A
    // recomposition that sees a new revision cancels any running load and starts a fresh one.
    LaunchedEffect(profileId, RevisionCounter.getRevision()) {
        prices = loadPrices(context, profileId)
    }
    // This is the divisor for the bars. It falls back to 1.0 when the list is empty or the largest
    // price is zero or negative, so the division below never divides by zero; for example, prices
    // 50 and 200 give a divisor of 200.
    val highest = prices.maxOfOrNull { it.third }?.takeIf { it > 0.0 } ?: 1.0
    val format = numberFormat(fractionDigits = 2)
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = { TextButton(onClick = onDismissRequest) { Text(stringResource(android.R.string.ok)) } },
        title = { Text(stringResource(R.string.sgb_prices)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                for ((id, name, price) in prices) {
                    val weight = if (id == sgbId) FontWeight.Bold else FontWeight.Normal
                    Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = weight,
                        style = MaterialTheme.typography.bodySmall)
                    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
                        Box(modifier = Modifier.weight(1f).height(12.dp)) {
                            // The bar's share of the row: price 50 with highest 200 gives 0.25.
                            // coerceIn turns a negative price into an empty bar and keeps the
                            // result at most 1.
                            Box(modifier = Modifier.fillMaxHeight().fillMaxWidth((price / highest).toFloat().coerceIn(0f, 1f))
                                .background(MaterialTheme.colorScheme.primary))
                        }
                        // The fixed 80dp price column leaves the bar box with the same width on
                        // every row, so bars of equal ratio end at the same point.
                        Text(price.formatFinite(format), modifier = Modifier.width(80.dp).padding(start = 8.dp),
                            fontWeight = weight, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
    )
}

/**
 * getColumnIndexOrThrow throws if a column is missing. use still closes the cursor in that case,
 * and the exception then reaches the calling effect.
 */
private suspend fun loadPrices(context: Context, profileId: Long): List<Triple<Long, String, Double>> =
    withContext(Dispatchers.IO) {
        context.getDatabase().sgb.sgbRows(profileId, 1, 0, true).use { cursor ->
            buildList {
                // Rows are kept in the order the cursor returns them, which is the order the bars
                // appear in.
                while (cursor.moveToNext()) {
                    add(Triple(cursor.getLong(cursor.getColumnIndexOrThrow("sgb_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("sgb_name")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("sgb_price"))))
                }
            }
        }
    }
