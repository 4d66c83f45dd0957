/*
 * Shows a searchable picker of open-ended mutual fund schemes, filtered by plan, option, subPlan
 * and subOption, and reports the chosen scheme id through a callback. MfSchemeSelectionScreen
 * hosts the same search-and-list content either in a dialog on wide screens or in a modal bottom
 * sheet otherwise. That content reloads from the database on the IO dispatcher whenever the query
 * state changes, and loadSchemes turns each cursor row into an MfSchemeSelectionItem. Every path
 * that closes without a choice passes -1, so callers must read -1 as "nothing selected".
 */
package ui.mutualfunds

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.format.joinWithSeparator
import app.portfolio.getDatabase
import app.resources.Strings
import app.theme.MaterialThemeExt
import app.theme.LocalWideScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MfSchemeSelectionScreen(plan: String, option: String, subPlan: String = "", subOption: String = "", onSchemeSelected: (Long) -> Unit) {
    // The same filters and callback go to both containers; downstream the callback is called
    // onDismiss but carries either a scheme id or -1.
    if (LocalWideScreen.current) {
        showDialog(
            plan = plan,
            option = option,
            subPlan = subPlan,
            subOption = subOption,
            onDismiss = onSchemeSelected
        )
    } else {
        showBottomSheet(
            plan = plan,
            option = option,
            subPlan = subPlan,
            subOption = subOption,
            onDismiss = onSchemeSelected
        )
    }
}

/*
 * Search field and the list of matching open-ended schemes; a tap passes the scheme's id to onDismiss.
 */
@Composable
private fun ColumnScope.showScreenSelectionContent(plan:String,option:String,subPlan:String,subOption:String,padding:Dp,onDismiss: (Long) -> Unit) {
    val context = LocalContext.current
    // The list is not saved across configuration changes, but the query is saved, so the
    // LaunchedEffect below refills the list after recreation.
    var schemes by remember { mutableStateOf(emptyList<MfSchemeSelectionItem>()) }
    var query by rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }

    val onQueryChanged = { it: TextFieldValue ->
        if (it.text.length <= 24) {
            query = it
        }
        Unit
    }
    val load: suspend () -> Unit = {
        schemes = loadSchemes(context, query.text,plan,option,subPlan,subOption)
        Unit
    }
    // The effect is keyed on the whole TextFieldValue, so a change in selection also restarts the
    // load. Each restart cancels the previous load before it can assign stale results.
    LaunchedEffect(query) { load() }
    TextField(
        value = query,
        onValueChange = onQueryChanged,
        modifier = Modifier.padding(start = padding, end = padding, bottom = 16.dp).fillMaxWidth(),
        label = { Text(text = stringResource(Strings.searchScheme)) },
        singleLine = true
    )
    // weight(1f) makes the list take the height left under the search field. In the dialog, that
    // height is capped by the 600.dp maximum on the Surface.
    LazyColumn(modifier = Modifier.weight(1f)) {
        // Scheme ids are used as lazy-list keys, so the query must not return the same sc_id
        // twice.
        items(items = schemes, key = { it.id }) {
            drawListItem(it, padding) { onDismiss(it.id) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun showBottomSheet(plan:String,option:String,subPlan:String = "",subOption:String = "",onDismiss: (Long) -> Unit) {
    // With skipPartiallyExpanded the sheet opens straight to full height, which suits the
    // fillMaxSize column inside it.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // The sheet's hide animation runs first, and the value is reported only once the sheet is no
    // longer visible. If hiding is interrupted and the sheet stays visible, the callback is not
    // invoked.
    val hideSheet = { amount: Long ->
        scope.launch {
            sheetState.hide()
        }.invokeOnCompletion {
            if (!sheetState.isVisible) onDismiss(amount)
        }
    }

    // Back presses and scrim taps are reported straight away as -1, without going through
    // hideSheet.
    ModalBottomSheet(
        onDismissRequest = { onDismiss(-1) },
        sheetState = sheetState,
        shape = RectangleShape,
        dragHandle = null,
        contentWindowInsets = { WindowInsets(left = 0.dp) }
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(
                        onClick = { hideSheet(-1) }
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BottomSheetDefaults.ContainerColor)
            )

            // The bottom sheet uses 16.dp side padding and the dialog uses 24.dp, to match each
            // container's margins.
            showScreenSelectionContent(
                plan = plan,
                option = option,
                subPlan = subPlan,
                subOption = subOption,
                padding = 16.dp,
                onDismiss = { hideSheet(it) }
            )
        }
    }
}

@Composable
private fun showDialog(plan:String,option:String,subPlan:String = "",subOption:String = "",onDismiss: (Long) -> Unit) {
    // Unlike the bottom sheet, the dialog has no hide animation, so a selection calls onDismiss
    // directly.
    Dialog(onDismissRequest = { onDismiss(-1) }) {
        Surface(
            modifier = Modifier.sizeIn(maxHeight = 600.dp),
            shape = AlertDialogDefaults.shape,
            color = AlertDialogDefaults.containerColor,
            tonalElevation = AlertDialogDefaults.TonalElevation
        ) {
            Column {
                Text(
                    text = stringResource(Strings.schemeSelectionTitle),
                    modifier = Modifier.padding(start = 24.dp, top = 24.dp, end = 24.dp, bottom = 16.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleLarge
                )
                showScreenSelectionContent(plan = plan,
                    option = option,
                    subPlan = subPlan,
                    subOption = subOption,
                    padding = 24.dp,
                    onDismiss = onDismiss)

                Box(modifier = Modifier.align(Alignment.End).padding(24.dp)) {
                    // Closing through this button also reports -1.
                    Button(onClick = { onDismiss(-1) }) {
                    }
                }
            }
        }
    }
}

/**
 * The database query runs on Dispatchers.IO, always with the fixed "Open-ended" filter. use closes
 * the cursor even if reading a column throws.
 */
private suspend fun loadSchemes(context: Context, query: String,plan:String,option:String,subPlan:String,subOption:String) = withContext(Dispatchers.IO) {
    val itemList = ArrayList<MfSchemeSelectionItem>()

    context.getDatabase().mutualFunds.querySchemes(query, "Open-ended", plan, option, subPlan, subOption).use { cursor ->
        val colId = cursor.getColumnIndexOrThrow("sc_id")
        val colName = cursor.getColumnIndexOrThrow("sc_name")
        val colBaseName = cursor.getColumnIndexOrThrow("sc_base_name")
        val colPlanCode = cursor.getColumnIndexOrThrow("sc_plan")
        val colOptionCode = cursor.getColumnIndexOrThrow("sc_option")

        var amount: Long
        var title: String
        var baseName: String
        var subtitle: String

        while (cursor.moveToNext()) {
            // Despite its name, amount holds the scheme id that is later passed to the selection
            // callback.
            amount = cursor.getLong(colId)
            title = cursor.getString(colName)
            baseName = cursor.getString(colBaseName)

            // A row with an empty sc_base_name keeps sc_name as its title and gets no subtitle. A
            // row with a base name shows that base name as its title instead, and its subtitle is
            // the plan and option codes joined with a bullet separator. So two plan or option
            // variants of one fund share a title and differ only by subtitle.
            subtitle = if (baseName.isEmpty()) {
                ""
            } else {
                title = baseName

                val planCode = cursor.getString(colPlanCode)
                val planOption = cursor.getString(colOptionCode)
                joinWithSeparator('\u2022', planCode, planOption)
            }

            itemList.add(MfSchemeSelectionItem(id = amount, title = title, subtitle = subtitle))
        }
    }

    itemList
}

@Composable
private fun drawListItem(item: MfSchemeSelectionItem, padding: Dp, onClick: () -> Unit) {
    // The whole row is clickable, and the padding comes after clickable so the touch target
    // includes it.
    Column(Modifier.clickable(onClick = onClick).padding(horizontal = padding, vertical = 16.dp).fillMaxWidth()) {
        Text(text = item.title, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialThemeExt.typography.bodyLarge)
        // The second line is drawn only for rows where loadSchemes built a subtitle, that is, rows
        // that had a base name.
        if (item.subtitle.isNotEmpty()) {
            Text(text = item.subtitle.uppercase(), overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = MaterialThemeExt.typography.labelSmall)
        }
    }
}
