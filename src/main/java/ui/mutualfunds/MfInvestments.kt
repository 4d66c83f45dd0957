/*
 * Draws a profile's mutual fund list and its top-bar actions. MutualFundsList keeps an
 * MfInvestmentsState and reloads it whenever the profile, the refreshing flag, the revision or one
 * of four watched preferences changes. It then lays out the state's items lazily through a
 * ListItemRenderer built from the same item snapshot. MutualFundsActions never talks to the list
 * directly: it writes sort and group choices into the default preferences, and the list sees them
 * through the preference flow. The entry composables draw the separate row kinds, and
 * directionColor maps the sign of a gain or change to the theme's positive or negative colour.
 */
package ui.mutualfunds

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Checkbox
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.format.getDefaultPreferences
import app.format.getFundsSortOrder
import app.format.getGroupMfBy
import app.format.isFundsSortAscending
import app.format.setFundsSortAscending
import app.format.setFundsSortOrder
import app.format.setGroupMfBy
import app.format.sharedPreferencesFlow
import app.portfolio.RevisionCounter
import app.theme.MaterialThemeExt
import app.ui.common.CheckedItem
import app.ui.common.LabelValuePair
import app.ui.common.MpCard
import app.ui.common.MpHeaderCard
import app.ui.common.VerticalSpace
import `in`.synoren.myportfolio.R

/**
 * The mutual fund holdings of a profile: a totals header, the funds (grouped as the group menu
 * says), and below them a row that shows the fully redeemed funds. With selectable set (the
 * two-pane screen) the header is left out and the row of selectedId is highlighted.
 */
@Composable
fun MutualFundsList(
    profileId: Long,
    selectable: Boolean,
    onSelect: (Long) -> Unit,
    modifier: Modifier = Modifier,
    selectedId: Long = -1L,
) {
    val context = LocalContext.current
    // Saved and restored through MfInvestmentsState.SAVER, so whatever that saver keeps survives
    // recreation of the screen.
    val state = rememberSaveable(saver = MfInvestmentsState.SAVER) { MfInvestmentsState() }
    // Assigned on each recomposition rather than remembered, so the state always carries the
    // caller's current selectedId.
    state.sortOption = CheckedItem(-1, selectedId)
    // The flow is created once per context and watches the four keys. Only the value it emits is
    // used, as an effect key below, starting from 0L. The custom-categories key is watched here
    // but is not written by the actions menu in this file.
    val prefsChange by remember(context) {
        sharedPreferencesFlow(context, "pref_group_mf_by", "pref_funds_sort_order", "pref_funds_sort_ascending",
            "pref_mf_use_custom_categories")
    }.collectAsState(initial = 0L)
    // A change in any key cancels a load still running and starts state.load again. Because
    // isRefreshing is one of the keys, setting or clearing it also reloads.
    LaunchedEffect(profileId, state.isRefreshing, prefsChange, RevisionCounter.getRevision()) {
        state.load(context, profileId)
    }
    // One snapshot of the items for both the count and the renderer, so they never disagree.
    val items = state.items
    val renderer = ListItemRenderer(items, selectable, state, onSelect)
    LazyColumn(
        modifier = modifier,
        state = rememberLazyListState(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keying rows by item id keeps each row's state and position with its item when sorting or
        // grouping moves it. Ids must be unique across all kinds, since LazyColumn throws on a
        // duplicate key. contentType lets row compositions be reused only between items of the
        // same type.
        items(items.size, key = { items[it].id }, contentType = { items[it].type }) { index ->
            renderer(this, index)
        }
        // A trailing 80dp blank item, so the last real row can be scrolled up away from the bottom
        // edge.
        item { VerticalSpace(80.dp) }
    }
}

/**
 * The list's top-bar actions: explore (tools), refresh prices, and the sort and group menu whose
 * choices MutualFundsList reads from the preferences.
 */
@Composable
fun MutualFundsActions(onTools: () -> Unit, onRefresh: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember(context) { context.getDefaultPreferences() }
    var expanded by remember { mutableStateOf(false) }
    IconButton(onClick = onTools) {
        Icon(Icons.Filled.Build, contentDescription = "Explore")
    }
    IconButton(onClick = onRefresh) {
        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
    }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "Sort and group")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // These are read when the menu content composes. Each choice below stores its list
            // index, so the label order fixes the stored numbers: 0 Name, 1 Investment, 2 IRR, 3
            // Day change, 4 Value. Reordering the labels would change what already stored values
            // mean.
            val sortOrder = prefs.getFundsSortOrder()
            val groupBy = prefs.getGroupMfBy()
            // This is a disabled item that serves only as a section heading.
            DropdownMenuItem(text = { Text("Sort by") }, onClick = {}, enabled = false)
            listOf("Name", "Investment", "IRR", "Day change", "Value").forEachIndexed { index, label ->
                DropdownMenuItem(
                    text = { Text(label) },
                    leadingIcon = { RadioButton(selected = sortOrder == index, onClick = null) },
                    onClick = {
                        prefs.setFundsSortOrder(index)
                        expanded = false
                    })
            }
            // The toggle reads the preference again at click time, so it flips the stored value
            // rather than the one shown when the menu opened.
            DropdownMenuItem(
                text = { Text("Ascending") },
                leadingIcon = { Checkbox(checked = prefs.isFundsSortAscending(), onCheckedChange = null) },
                onClick = {
                    prefs.setFundsSortAscending(!prefs.isFundsSortAscending())
                    expanded = false
                })
            HorizontalDivider()
            DropdownMenuItem(text = { Text("Group by") }, onClick = {}, enabled = false)
            // This works like the sort list: 0 None, 1 Category, 2 Subcategory is what gets
            // stored.
            listOf("None", "Category", "Subcategory").forEachIndexed { index, label ->
                DropdownMenuItem(
                    text = { Text(label) },
                    leadingIcon = { RadioButton(selected = groupBy == index, onClick = null) },
                    onClick = {
                        prefs.setGroupMfBy(index)
                        expanded = false
                    })
            }
        }
    }
}

/**
 * Only the sign of direction matters: 5 gives positive, -3 gives negative, and 0 gives
 * Unspecified, so the text keeps its default colour.
 */
@Composable
private fun directionColor(direction: Int): Color =
    when {
        direction > 0 -> MaterialThemeExt.colorScheme.positive
        direction < 0 -> MaterialThemeExt.colorScheme.negative
        else -> Color.Unspecified
    }

@Composable
internal fun LazyItemScope.headerItemEntry(item: MfInvestmentsState.HeaderItem, onClick: () -> Unit) {
    MpHeaderCard(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        contentModifier = Modifier.clickable(onClick = onClick).padding(8.dp),
    ) {
        LabelValuePair(R.string.cost, value = item.cost)
        LabelValuePair(R.string.value, value = item.value)
        LabelValuePair(R.string.gain, value = item.gain, color = directionColor(item.gainDirection))
        // The change and its percent share one value, with the percent in parentheses. They are
        // coloured by changeDirection, independently of the gain's colour above.
        LabelValuePair(R.string.value_change, value = "${item.valueChange} (${item.valueChangePercent})",
            color = directionColor(item.changeDirection))
        LabelValuePair(R.string.irr, value = item.irr)
    }
}

@Composable
internal fun LazyItemScope.generalListItemEntry(
    item: MfInvestmentsState.GeneralItem,
    refreshing: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    // A highlighted row is drawn elevated and, below, with a bold title.
    MpCard(
        elevated = highlighted,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).clickable(onClick = onClick),
    ) {
        Column(Modifier.padding(8.dp)) {
            Text(item.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis,
                fontWeight = if (highlighted) FontWeight.Bold else null)
            if (item.subTitle.isNotEmpty())
                Text(item.subTitle, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row {
                Column(Modifier.weight(1f)) {
                    LabelValuePair(R.string.cost, value = item.cost)
                    // A trailing " *" is appended to the value when the item is marked outdated.
                    LabelValuePair(R.string.value, value = item.value + if (item.outdated) " *" else "")
                }
                Column(Modifier.weight(1f).padding(start = 16.dp)) {
                    LabelValuePair(R.string.gain, value = item.gain, color = directionColor(item.gainDirection))
                    LabelValuePair(R.string.irr, value = item.irr)
                }
            }
            // The value-change line is left out while a refresh is running.
            if (!refreshing)
                LabelValuePair(R.string.value_change, value = "${item.valueChange} ${item.valueChangePercent}",
                    color = directionColor(item.changeDirection))
        }
    }
}

@Composable
internal fun LazyItemScope.archivedListItemEntry(
    item: MfInvestmentsState.ArchivedFundItem,
    refreshing: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    MpCard(
        elevated = highlighted,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).clickable(onClick = onClick),
    ) {
        Column(Modifier.padding(8.dp)) {
            Text(item.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Here it is the subtitle that is hidden while refreshing, whereas general rows keep
            // their subtitle and drop the value-change line.
            if (item.subTitle.isNotEmpty() && !refreshing)
                Text(item.subTitle, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row {
                LabelValuePair(R.string.cost, modifier = Modifier.weight(1f), value = item.cost)
                LabelValuePair(R.string.gain, modifier = Modifier.weight(1f).padding(start = 16.dp), value = item.gain,
                    color = directionColor(item.gainDirection))
            }
            LabelValuePair(R.string.irr, value = item.irr)
        }
    }
}

@Composable
internal fun LazyItemScope.groupHeaderItemEntry(item: MfInvestmentsState.GroupHeaderItem) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        Text(item.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        if (item.subTitle.isNotEmpty())
            Text(item.subTitle, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * This is a single text button; what a click does is decided entirely by the caller's onClick.
 */
@Composable
internal fun LazyItemScope.configItemEntry(onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        TextButton(onClick = onClick) {
            Text("Show fully redeemed funds")
        }
    }
}
