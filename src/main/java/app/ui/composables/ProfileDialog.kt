/*
 * Shows a dialog listing portfolio ids and names, and reports the user's pick through a callback.
 * SelectProfileDialog draws the titled frame and hosts Profiles, which starts with an empty list
 * and fills it from loadList, a database query run on the IO dispatcher. The selected row is bold,
 * checked and not clickable. Any other row reports its id, and dismissing the dialog reports -1.
 */
package app.ui.composables

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.format.getDefaultPreferences
import app.format.getPortfolioSortOrder
import app.portfolio.RevisionCounter
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun Profiles(selectedId: Long, showNoProfile: Boolean, onProfileSelected: (Long) -> Unit) {
    val ctx = LocalContext.current
    // Starts empty, so the first frame shows no rows until loadList returns. The state survives
    // recomposition but is replaced on each reload.
    var profiles by remember { mutableStateOf(listOf<Pair<Long, String>>()) }
    // The effect is cancelled and restarted when selectedId or the revision value changes, so a
    // new selection or a new revision number triggers a fresh query.
    LaunchedEffect(selectedId, RevisionCounter.getRevision()) {
        profiles = loadList(ctx, selectedId, showNoProfile)
    }
    Column(modifier = Modifier
        .padding(bottom = 24.dp)
        .verticalScroll(rememberScrollState())
    ) {
        for ((id, name) in profiles) {
            // The current row gets no click handler, so tapping the entry that is already selected
            // never fires the callback.
            val modifier = if (selectedId == id) 
                Modifier
            else 
                Modifier.clickable { onProfileSelected(id) }
            Row(
                modifier = modifier
                    .height(56.dp)
                    .padding(horizontal = 24.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name the leftover width and lets it truncate with an
                // ellipsis, which leaves room for the spacer and the check icon.
                Text(
                    text = name,
                    modifier = Modifier.weight(1f),
                    color = AlertDialogDefaults.textContentColor,
                    fontWeight = if (selectedId == id)
                        FontWeight.Bold
                    else 
                        null,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.width(16.dp))
                if (selectedId == id) Icon(imageVector = Icons.Default.Check, contentDescription = null)
            }
        }
    }
}

@Composable
fun SelectProfileDialog(title: String, selectedId: Long, showNoProfile: Boolean = false, onProfileSelected: (Long) -> Unit) {
    // Dismissing the dialog by back press or an outside tap is reported as id -1, so callers must
    // treat -1 as no choice rather than as a real id.
    Dialog(onDismissRequest = { onProfileSelected(-1L) }) {
        Surface(shape = AlertDialogDefaults.shape,
            color = AlertDialogDefaults.containerColor,
            tonalElevation = AlertDialogDefaults.TonalElevation) {
            Column(modifier = Modifier
                .sizeIn(minWidth = 280.dp, maxWidth = 560.dp)
                .height(IntrinsicSize.Max),
                verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row {
                    Text(
                        text = title,
                        modifier = Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp),
                        color = AlertDialogDefaults.titleContentColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.headlineSmall
                    )
                }
                Profiles(selectedId, showNoProfile) { onProfileSelected(it) }
            }
        }
    }
}

private suspend fun loadList(context: Context, currentId: Long, showNoProfile: Boolean): List<Pair<Long, String>> {
    // The query and the cursor reads run on the IO dispatcher, off the main thread. The finished
    // list is returned to the caller's context.
    return withContext(Dispatchers.IO) {
        val profiles = mutableListOf<Pair<Long, String>>()
        val prefs = getDefaultPreferences(context)
        val sortOrder = prefs.getPortfolioSortOrder()
        // The row order comes from the saved preference. currentId is also passed to the query,
        // which decides how to use it.
        val cursor = context.getDatabase().portfolios.queryPortfolioList(sortOrder, currentId)
        // use closes the cursor after the loop, and also when a column lookup throws.
        cursor.use { c ->
            val idIndex = c.getColumnIndexOrThrow("po_id")
            val nameIndex = c.getColumnIndexOrThrow("po_name")
            while (c.moveToNext()) {
                val id = c.getLong(idIndex)
                val name = c.getString(nameIndex)
                // The first cursor row is left out unless showNoProfile is true. For example, rows
                // A, B, C give [B, C] by default and [A, B, C] with the flag. An empty cursor
                // gives an empty list.
                if (!c.isFirst || showNoProfile) profiles.add(Pair(id, name))
            }
        }
        profiles
    }
}
