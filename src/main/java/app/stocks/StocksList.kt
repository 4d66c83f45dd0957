/*
 * Shows a profile's stock holdings as a lazy list, and offers the overflow menu that sets how they
 * are sorted and grouped. StocksList keeps a saveable StockInvestments for each profile and
 * refreshes it when the profile, the portfolio revision, the sort or group preferences or the
 * outdated filter change, then hands each row to ItemsListContent. StocksActions writes the sort
 * and group choices to the shared preferences. StocksList watches those through a preference flow,
 * so a choice reaches the list without a direct call. The row composables share rowModifier and
 * directionColor for their click area, highlight and gain or loss colours.
 */
package app.stocks

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.format.getDefaultPreferences
import app.format.getGroupStocksBy
import app.format.getStocksSortOrder
import app.format.isStocksSortAscending
import app.format.setGroupStocksBy
import app.format.setStocksSortAscending
import app.format.setStocksSortOrder
import app.format.sharedPreferencesFlow
import app.portfolio.RevisionCounter
import app.theme.MaterialThemeExt
import app.ui.common.CheckedItem
import app.ui.common.LabelValuePair
import app.ui.common.MpHeaderCard
import `in`.synoren.myportfolio.R

/**
 * The stock holdings of a profile, drawn row by row through [ItemsListContent]. In selection mode
 * the rows show only their titles and the selected one is highlighted.
 */
@Composable
fun StocksList(
    profileId: Long,
    selectionMode: Boolean,
    onSelect: (Long) -> Unit,
    modifier: Modifier = Modifier,
    selectedId: Long = -1L,
) {
    val context = LocalContext.current
    // Saved across configuration changes with StockInvestments.saver and keyed by profileId, so
    // switching profile starts from a new StockInvestments until the refresh below fills it.
    val stocks = rememberSaveable(profileId, saver = StockInvestments.saver) { StockInvestments() }
    // The collected value serves only as a key of the refresh effect. Each new value the flow
    // emits for one of the three listed keys recomposes here and restarts that effect. remember
    // keeps one flow for the life of this composition.
    val preferenceChanges by remember {
        sharedPreferencesFlow(context, "pref_stocks_sort_order", "pref_group_stocks_by", "pref_stocks_sort_ascending")
    }.collectAsState(initial = 0L)
    // A change in any of these keys cancels a running refresh and starts a new one.
    // stocks.includeOutdated is among them, so toggling it reloads the list with the current sort
    // and grouping.
    LaunchedEffect(profileId, RevisionCounter.getRevision(), preferenceChanges, stocks.includeOutdated) {
        // Preferences are read inside the effect, so the refresh uses the values current when it
        // starts rather than those seen at composition.
        val preferences = getDefaultPreferences(context)
        stocks.refresh(
            context, profileId,
            preferences.getGroupStocksBy(),
            preferences.getStocksSortOrder(),
            preferences.isStocksSortAscending(),
        )
    }
    // Runs again whenever items are replaced or selectedId changes. indexOfFirst gives -1 when no
    // row has that id, as with the default selectedId of -1L, so the stored index is then -1.
    LaunchedEffect(stocks.items, selectedId) {
        stocks.sortOrder = CheckedItem(stocks.items.indexOfFirst { it.id == selectedId }, selectedId)
    }
    // Read once, so the item count, keys and content types below all come from the same list.
    val items = stocks.items
    // Rebuilt on each recomposition with the current selection mode and onSelect; the lambda below
    // only asks it to draw by index.
    val content = ItemsListContent(items, selectionMode, stocks, onSelect)
    LazyColumn(modifier = modifier.fillMaxSize()) {
        // The id key lets rows keep their state when the list is re-sorted or regrouped. Ids must
        // be unique across items, because LazyColumn rejects a repeated key. contentType lets rows
        // of the same type reuse each other's layout.
        items(items.size, key = { items[it].id }, contentType = { items[it].type }) { index ->
            content.drawItem(this, index)
        }
    }
}

/**
 * The stocks list's overflow: sort and group (stored in preferences), tools and refresh.
 */
@Composable
fun StocksActions(onTools: () -> Unit, onRefresh: () -> Unit) {
    val context = LocalContext.current
    // 0 = none, 1 = main menu, 2 = sort menu, 3 = group menu
    var selectedMenu by rememberSaveable { mutableIntStateOf(0) }
    Box {
        // Opens only the main menu; the sort and group menus are reached from it.
        IconButton(onClick = { selectedMenu = 1 }) {
            Icon(Icons.Filled.MoreVert, contentDescription = stringResource(R.string.more_options))
        }
        // Each of the three menus is expanded for exactly one value of selectedMenu, so setting a
        // new value closes one menu and opens another. Dismissing any of them returns to 0.
        DropdownMenu(expanded = selectedMenu == 1, onDismissRequest = { selectedMenu = 0 }) {
            // Moving to 2 closes the main menu and opens the sort menu in its place, rather than
            // nesting one inside the other.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.sort_by)) },
                onClick = { selectedMenu = 2 },
                trailingIcon = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
            )
            // The same hand-off as above, here to the group menu (3).
            DropdownMenuItem(
                text = { Text(stringResource(R.string.group_by)) },
                onClick = { selectedMenu = 3 },
                trailingIcon = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
            )
            HorizontalDivider()
            // Both actions close the menu and then call the caller's handler; this composable does
            // nothing else with them.
            DropdownMenuItem(text = { Text(stringResource(R.string.tools)) }, onClick = { selectedMenu = 0; onTools() })
            DropdownMenuItem(text = { Text(stringResource(R.string.refresh)) }, onClick = { selectedMenu = 0; onRefresh() })
        }
        // The checked radio buttons show the stored values as they are when the menu composes. A
        // choice writes the new value and closes the menu, and StocksList picks up the write
        // through its preference flow.
        val preferences = getDefaultPreferences(context)
        DropdownMenu(expanded = selectedMenu == 2, onDismissRequest = { selectedMenu = 0 }) {
            // The codes are the sort keys of Stocks.getHoldingsSummary.
            val sortOrder = preferences.getStocksSortOrder()
            // Codes 0 to 4 are stored as the sort order. Only the item whose code equals the
            // stored value is marked, so a stored value outside 0 to 4 leaves none marked.
            listOf(R.string.sort_by_name to 0, R.string.sort_by_cost to 1, R.string.sort_by_irr to 2,
                R.string.sort_by_change to 3, R.string.sort_by_value to 4).forEach { (label, code) ->
                DropdownMenuItem(
                    text = { Text(stringResource(label)) },
                    onClick = { selectedMenu = 0; preferences.setStocksSortOrder(code) },
                    leadingIcon = { RadioButton(selected = sortOrder == code, onClick = null) }
                )
            }
            HorizontalDivider()
            // The direction is stored apart from the sort key, so changing the key keeps the
            // current direction.
            val ascending = preferences.isStocksSortAscending()
            listOf(R.string.sort_ascending to true, R.string.sort_descending to false).forEach { (label, value) ->
                DropdownMenuItem(
                    text = { Text(stringResource(label)) },
                    onClick = { selectedMenu = 0; preferences.setStocksSortAscending(value) },
                    leadingIcon = { RadioButton(selected = ascending == value, onClick = null) }
                )
            }
        }
        DropdownMenu(expanded = selectedMenu == 3, onDismissRequest = { selectedMenu = 0 }) {
            val groupBy = preferences.getGroupStocksBy()
            // Group codes 0 to 2 go to setGroupStocksBy; as with sorting, an unknown stored code
            // marks no item.
            listOf(R.string.group_by_none to 0, R.string.group_by_industry to 1, R.string.group_by_sector to 2).forEach { (label, code) ->
                DropdownMenuItem(
                    text = { Text(stringResource(label)) },
                    onClick = { selectedMenu = 0; preferences.setGroupStocksBy(code) },
                    leadingIcon = { RadioButton(selected = groupBy == code, onClick = null) }
                )
            }
        }
    }
}

/**
 * Maps the sign of a direction to a colour: for example 3 gives positive, -1 gives negative, and 0
 * gives Color.Unspecified, which leaves Text to its default colour.
 */
private fun directionColor(direction: Int, positive: Color, negative: Color): Color =
    when {
        direction > 0 -> positive
        direction < 0 -> negative
        else -> Color.Unspecified
    }

@Composable
private fun rowModifier(selectionMode: Boolean, selected: Boolean, onClick: () -> Unit): Modifier =
    if (selectionMode) {
        // The outer 8dp padding plus the inner 8dp keeps the same 16dp inset as normal mode. clip
        // comes before background and clickable, so both the highlight and the ripple take the
        // rounded shape inside the outer margin. The highlight is secondaryContainer at half alpha
        // and appears only on the selected row.
        Modifier
            .padding(8.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.5f) else Color.Unspecified)
            .clickable(onClick = onClick)
            .padding(8.dp)
    } else {
        // clickable comes before padding, so the whole row, including its 16dp padding, takes
        // clicks.
        Modifier
            .clickable(onClick = onClick)
            .padding(16.dp)
    }

@Composable
internal fun generalListItem(
    item: StockInvestments.GeneralItem,
    selectionMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = MaterialThemeExt.colorScheme
    Column(modifier = rowModifier(selectionMode, selected, onClick)) {
        Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialThemeExt.typography.listItem)
        // In selection mode the row stops after the title and leaves out every figure.
        if (selectionMode) return@Column
        // Two columns of weight 1f split the width equally, with the 16dp spacer between them.
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.cost, value = item.cost)
                LabelValuePair(R.string.value, value = item.value)
                LabelValuePair(R.string.irr, value = item.irr)
            }
            Spacer(modifier = Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.gain, value = item.gain, color = directionColor(item.gainDirection, colors.positive, colors.negative))
                // One colour is worked out once and used for both change lines, the amount and the
                // percentage.
                val changeColor = directionColor(item.changeDirection, colors.positive, colors.negative)
                LabelValuePair("", item.valueChange, color = changeColor)
                // The outdated notice is the label of the percentage line. It appears only outside
                // selection mode, and only when item.outdated is true; otherwise the label is
                // empty.
                LabelValuePair(if (item.outdated) stringResource(R.string.price_outdated) else "", item.valueChangePercent, color = changeColor)
            }
        }
    }
}

@Composable
internal fun archivedListItem(
    item: StockInvestments.ArchivedFundItem,
    selectionMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = MaterialThemeExt.colorScheme
    Column(modifier = rowModifier(selectionMode, selected, onClick)) {
        Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialThemeExt.typography.listItem)
        if (selectionMode) return@Column
        // Archived rows show only cost, IRR and gain; they have no value or value-change lines.
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.cost, value = item.cost)
                LabelValuePair(R.string.irr, value = item.irr)
            }
            Spacer(modifier = Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.gain, value = item.gain, color = directionColor(item.gainDirection, colors.positive, colors.negative))
            }
        }
    }
}

@Composable
internal fun headerItem(item: StockInvestments.HeaderItem, onClick: () -> Unit) {
    val colors = MaterialThemeExt.colorScheme
    // padding comes before clickable, so the 8dp margin round the card does not take clicks;
    // contentModifier pads inside the card.
    MpHeaderCard(
        modifier = Modifier.padding(8.dp).clickable(onClick = onClick),
        contentModifier = Modifier.padding(8.dp)
    ) {
        // spacedBy puts 16dp between the two equal-weight columns, the same gap the list rows get
        // from their spacer.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.total_cost, value = item.cost)
                LabelValuePair(R.string.total_value, value = item.value)
                LabelValuePair(R.string.irr, value = item.irr)
            }
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(R.string.gain, value = item.gain, color = directionColor(item.gainDirection, colors.positive, colors.negative))
                val changeColor = directionColor(item.changeDirection, colors.positive, colors.negative)
                LabelValuePair(R.string.day_change, value = item.valueChange, color = changeColor)
                // The percentage line has no label, sits under the day change and shares its
                // colour.
                LabelValuePair("", item.valueChangePercent, color = changeColor)
            }
        }
    }
}

@Composable
internal fun groupHeaderItem(item: StockInvestments.GroupHeaderItem) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // With weight 1f the title is measured after the subtitle. A long title is therefore the
        // one cut with an ellipsis, and the subtitle always shows in full.
        Text(item.title, modifier = Modifier.weight(1f), style = MaterialThemeExt.typography.groupHeader, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(item.subTitle, style = MaterialThemeExt.typography.groupHeader)
    }
}

/**
 * The row in place of the fully sold holdings; its button lists them.
 */
@Composable
internal fun configItem(onClick: () -> Unit) {
    // Centred on its own row; the click is passed through unchanged.
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center) {
        TextButton(onClick = onClick) {
            Text(stringResource(R.string.show_fully_sold))
        }
    }
}
