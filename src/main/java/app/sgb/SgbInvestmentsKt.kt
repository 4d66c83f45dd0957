/*
 * Shows the user's bond holdings as a scrollable list and keeps that list in step with the stored
 * sort and grouping choices. rememberSgbInvestmentsState creates the remembered state and reloads
 * it whenever the load time, the shared revision, the state's loading flag or any stored
 * preference changes. SgbInvestments then renders the state's rows, picking one composable per
 * item kind. The selection is tracked as an ItemPosition holding both an index and a key, which
 * the two effects in SgbInvestments first compute and then scroll to. SgbInvestmentsOverflowMenu
 * writes the sort and grouping preferences or calls its refresh callback, and the resulting
 * preference change is what makes the list reload.
 */
package app.sgb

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import `in`.synoren.myportfolio.ui.alwaysTrueState
import java.util.Locale
import app.portfolio.RevisionCounter
import app.format.getDefaultPreferences
import app.format.getGroupSgbBy
import app.format.getSgbSortOrder
import app.format.isSgbSortAscending
import app.format.sharedPreferencesFlow
import app.format.setGroupSgbBy
import app.format.setSgbSortAscending
import app.format.setSgbSortOrder
import app.resources.Strings
import app.theme.MaterialThemeExt
import app.ui.common.LabelValueVerticalPair
import app.ui.common.ItemPosition
import app.ui.common.LabelValuePair
import app.ui.common.MpHeaderCard

/**
 * Renders the list for one load. A negative selectedId means nothing is selected. showMenu
 * switches the bond rows to their compact, title-only form with a highlight on the selected row,
 * and clicking a bond row reports its id.
 */
@Composable
fun SgbInvestments(
    loadedAt: Long,
    showMenu: Boolean,
    onListItemClick: (Long) -> Unit,
    modifier: Modifier = Modifier,
    selectedId: Long = -1L
) {
    // A new loadedAt yields a fresh state object, since the state is saved and remembered under
    // that key.
    val state = rememberSgbInvestmentsState(loadedAt)
    // Kept outside the state, so the scroll offset survives both reloads and a change of loadedAt.
    val list = rememberLazyListState()

    // Points the position at the selected item, or at the nearest item when it is gone.
    LaunchedEffect(state.items, selectedId) {
        // Runs again whenever the item list or the selection changes, so a reload that reorders
        // rows recomputes the index of the same id.
        state.scrollPosition = if (state.items.isEmpty()) {
            ItemPosition.Empty
        } else if (selectedId >= 0L) {
            // The id is looked up rather than the old index being reused, because sorting or
            // grouping can move the selected row.
            var index = state.items.indexOfFirst { it.id == selectedId }
            if (index == -1) {
                // When the selected id is no longer in the list, the previous index is clamped
                // into range. For example, a previous index of 7 with 5 rows gives 4, and a
                // previous index of -1 gives 0.
                index = state.scrollPosition.index.coerceIn(0, state.items.size - 1)
                // When the clamped row is a SgbInvestmentsState.GroupHeaderItem, the row after it
                // is taken instead.
                if (state.items[index] is SgbInvestmentsState.GroupHeaderItem) {
                    // For example, rows [header, group header, bond, bond] with a clamped index of
                    // 1 move to index 2, the first bond in that group.
                    index++
                }
            }
            // Both index and id are kept. The index drives scrolling, while the id, which stays
            // valid when rows shift, drives highlighting and the visibility check.
            ItemPosition(index, state.items[index].id)
        } else {
            ItemPosition.Empty
        }
    }

    // Scrolls to the position when its item is not visible.
    LaunchedEffect(state.items, state.scrollPosition) {
        // Skipped when the position has no index.
        if (state.scrollPosition.index != -1) {
            // Matching by key rather than by index treats the row as visible only if the same item
            // is on screen, not merely whatever row now sits at that index.
            val visible = list.layoutInfo.visibleItemsInfo.firstOrNull { it.key == state.scrollPosition.key }
            if (visible == null) {
                // Jumps without animation, and only when the row is entirely off screen, so a
                // partly visible selected row is left where it is.
                list.scrollToItem(state.scrollPosition.index)
            }
        }
    }

    // Nothing is drawn until a load produces rows, so an empty result leaves the area blank.
    if (state.items.isNotEmpty() && alwaysTrueState.current) {
        LazyColumn(
            state = list,
            modifier = modifier.fillMaxSize()
        ) {
            val items = state.items
            // Keys are item ids, so ids must be unique across headers, group headers and bond
            // rows. contentType lets Compose reuse compositions only between rows of the same
            // kind.
            items(
                items = items,
                key = { it.id },
                contentType = { it.type }
            ) { item ->
                when (item) {
                    is SgbInvestmentsState.HeaderItem -> HeaderItem(item, onRefresh = {})
                    is SgbInvestmentsState.GroupHeaderItem -> GroupHeaderItem(item)
                    is SgbInvestmentsState.GeneralItem -> GeneralListItem(
                        item,
                        compactMode = showMenu,
                        selected = item.id == state.scrollPosition.key,
                        onClick = { onListItemClick(item.id) }
                    )
                    is SgbInvestmentsState.ArchivedFundItem -> ArchivedListItem(
                        item,
                        compactMode = showMenu,
                        selected = item.id == state.scrollPosition.key,
                        onClick = { onListItemClick(item.id) }
                    )
                }
            }
            item {
                // The button flips the state's loading flag, which is one of the reload keys in
                // rememberSgbInvestmentsState, so each tap starts a new load.
                ConfigItem(onClick = { state.loading = !state.loading })
            }
        }
    }
}


/**
 * An overflow menu made of three dropdowns, only one of which can be open, chosen by a single
 * saved integer. Choosing Sort or Group by replaces the main menu with that submenu, and any
 * choice or dismissal returns to 0. Because the integer is saveable, an open menu is restored
 * after recreation.
 */
@Composable
fun SgbInvestmentsOverflowMenu(onRefresh: () -> Unit) {
    val context = LocalContext.current
    // 0 = none, 1 = main menu, 2 = sort menu, 3 = group menu
    var selectedMenu by rememberSaveable { mutableIntStateOf(0) }
    // The Box anchors all three dropdowns to the same icon button.
    Box {
        IconButton(onClick = { selectedMenu = 1 }) {
            Icon(imageVector = Icons.Filled.MoreVert, contentDescription = null)
        }
        DropdownMenu(
            expanded = selectedMenu == 1,
            onDismissRequest = { selectedMenu = 0 }
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(Strings.sort)) },
                onClick = { selectedMenu = 2 },
                trailingIcon = { Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(Strings.groupBy)) },
                onClick = { selectedMenu = 3 },
                trailingIcon = { Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null) }
            )
            HorizontalDivider()
            DropdownMenuItem(
                text = { Text(stringResource(Strings.refresh)) },
                onClick = {
                    selectedMenu = 0
                    onRefresh()
                }
            )
        }
        DropdownMenu(
            expanded = selectedMenu == 2,
            onDismissRequest = { selectedMenu = 0 }
        ) {
            // Read directly during composition rather than observed. Each selectable item closes
            // the menu, so the check marks are recomputed from the stored values the next time it
            // opens.
            val sortOrder = getDefaultPreferences(context).getSgbSortOrder()
            val sortAscending = getDefaultPreferences(context).isSgbSortAscending()
            DropdownMenuItem(
                text = { Text(stringResource(Strings.sortBy)) },
                onClick = {},
                enabled = false
            )
            // Stored sort codes are not in menu order: name 0, invested 1, maturity 2, gain 3,
            // value 4. Each check mark compares against the same code its item writes.
            DropdownMenuItem(
                text = { Text(stringResource(Strings.sortByName)) },
                onClick = {
                    selectedMenu = 0
                    getDefaultPreferences(context).setSgbSortOrder(0)
                },
                trailingIcon = { if (sortOrder == 0) Icon(Icons.Filled.Check, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(Strings.sortByInvested)) },
                onClick = {
                    selectedMenu = 0
                    getDefaultPreferences(context).setSgbSortOrder(1)
                },
                trailingIcon = { if (sortOrder == 1) Icon(Icons.Filled.Check, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(Strings.sortByValue)) },
                onClick = {
                    selectedMenu = 0
                    getDefaultPreferences(context).setSgbSortOrder(4)
                },
                trailingIcon = { if (sortOrder == 4) Icon(Icons.Filled.Check, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(Strings.sortByGain)) },
                onClick = {
                    selectedMenu = 0
                    getDefaultPreferences(context).setSgbSortOrder(3)
                },
                trailingIcon = { if (sortOrder == 3) Icon(Icons.Filled.Check, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(Strings.sortByMaturity)) },
                onClick = {
                    selectedMenu = 0
                    getDefaultPreferences(context).setSgbSortOrder(2)
                },
                trailingIcon = { if (sortOrder == 2) Icon(Icons.Filled.Check, contentDescription = null) }
            )
            HorizontalDivider()
            // Direction is stored separately from the sort key, so changing one keeps the other.
            DropdownMenuItem(
                text = { Text(stringResource(Strings.sortAscending)) },
                onClick = {
                    selectedMenu = 0
                    getDefaultPreferences(context).setSgbSortAscending(true)
                },
                trailingIcon = { if (sortAscending) Icon(Icons.Filled.Check, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(Strings.sortDescending)) },
                onClick = {
                    selectedMenu = 0
                    getDefaultPreferences(context).setSgbSortAscending(false)
                },
                trailingIcon = { if (!sortAscending) Icon(Icons.Filled.Check, contentDescription = null) }
            )
        }
        DropdownMenu(
            expanded = selectedMenu == 3,
            onDismissRequest = { selectedMenu = 0 }
        ) {
            // Group codes are 0 for none and 1 for series. Any other stored value leaves no item
            // checked.
            val groupBy = getDefaultPreferences(context).getGroupSgbBy()
            DropdownMenuItem(
                text = { Text(stringResource(Strings.groupBy)) },
                onClick = {},
                enabled = false
            )
            DropdownMenuItem(
                text = { Text(stringResource(Strings.groupByNone)) },
                onClick = {
                    selectedMenu = 0
                    getDefaultPreferences(context).setGroupSgbBy(0)
                },
                trailingIcon = { if (groupBy == 0) Icon(Icons.Filled.Check, contentDescription = null) }
            )
            DropdownMenuItem(
                text = { Text(stringResource(Strings.groupBySeries)) },
                onClick = {
                    selectedMenu = 0
                    getDefaultPreferences(context).setGroupSgbBy(1)
                },
                trailingIcon = { if (groupBy == 1) Icon(Icons.Filled.Check, contentDescription = null) }
            )
        }
    }
}


/**
 * Builds the saved state for one loadedAt and keeps it loaded for as long as it is composed.
 */
@Composable
private fun rememberSgbInvestmentsState(loadedAt: Long): SgbInvestmentsState {
    val context = LocalContext.current
    // The flow is created once while this function stays in the composition, not on every
    // recomposition.
    val changesFlow = remember { sharedPreferencesFlow(context) }
    // Starts at 0 before the flow emits. Each emitted value becomes a key for the load effect
    // below.
    val preferenceChanges by changesFlow.collectAsState(initial = 0L)
    // Restored through SgbInvestmentsState.saver after recreation, and replaced with an empty
    // state when loadedAt changes.
    val state = rememberSaveable(loadedAt, saver = SgbInvestmentsState.saver) { SgbInvestmentsState() }
    // Any of these keys restarts the load: a new loadedAt, the shared RevisionCounter, the state's
    // loading flag (whether fully redeemed bonds are listed), or any preference change. Restarting cancels a load still running for the old
    // keys.
    LaunchedEffect(loadedAt, RevisionCounter.getRevision(), state.loading, preferenceChanges) {
        // Preferences are read here, at the start of each load, so a load uses the values that
        // were current when it was launched.
        state.refresh(
            context,
            loadedAt,
            getDefaultPreferences(context).getGroupSgbBy(),
            getDefaultPreferences(context).getSgbSortOrder(),
            getDefaultPreferences(context).isSgbSortAscending()
        )
    }
    return state
}


/**
 * Row for an archived holding. Compact mode shows only the title. Otherwise cost and IRR sit on
 * the left and gain on the right, coloured by the sign of gainDirection (positive colour, negative
 * colour, or the default colour for zero).
 */
@Composable
private fun ArchivedListItem(
    item: SgbInvestmentsState.ArchivedFundItem,
    compactMode: Boolean = false, selected: Boolean = false,
    selectable: Boolean = false, onClick: () -> Unit
) {
    val colorValue = when {
        item.gainDirection > 0 -> MaterialThemeExt.colorScheme.positive
        item.gainDirection < 0 -> MaterialThemeExt.colorScheme.negative
        else -> Color.Unspecified
    }
    // Compact rows are padded outside the clipped background, so the highlight sits inset as a
    // rounded card, and padded again inside it. Full rows are clickable edge to edge with 16dp of
    // padding.
    val modifier = if (compactMode) {
        Modifier
            .padding(8.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.5f) else Color.Unspecified)
            .clickable(onClick = onClick)
            .padding(8.dp)
    } else {
        Modifier
            .clickable(onClick = onClick)
            .padding(16.dp)
    }
    Column(modifier = modifier) {
        Text(
            text = item.title,
            modifier = Modifier.fillMaxWidth(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialThemeExt.typography.listItem
        )
        // Returns from the whole function, since Column's lambda is inline, so the row ends after
        // the title.
        if (compactMode) return
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(Strings.cost, value = item.cost)
                LabelValuePair(Strings.irr, value = item.irr)
            }
            // The callers here never pass selectable, so the fixed 16dp gap is used. With
            // selectable set, the gap instead takes 0.4 of the weight it shares with the two 1f
            // columns.
            Spacer(modifier = if (selectable) Modifier.weight(0.4f) else Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(Strings.gain, value = item.gain, color = colorValue)
            }
        }
    }
}


/**
 * Centred settings button at the end of the list. What it does is decided entirely by the caller.
 */
@Composable
private fun ConfigItem(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center
    ) {
        TextButton(onClick = onClick) {
            Icon(Icons.Filled.Settings, contentDescription = null)
        }
    }
}


/**
 * Row for a current holding, laid out like ArchivedListItem but adding units, value and the day's
 * change. The change colour follows changeDirection, independent of the gain colour.
 */
@Composable
private fun GeneralListItem(
    item: SgbInvestmentsState.GeneralItem,
    compactMode: Boolean = false, selected: Boolean = false,
    selectable: Boolean = false, onClick: () -> Unit
) {
    val colorValue = when {
        item.gainDirection > 0 -> MaterialThemeExt.colorScheme.positive
        item.gainDirection < 0 -> MaterialThemeExt.colorScheme.negative
        else -> Color.Unspecified
    }
    val colorChange = when {
        item.changeDirection > 0 -> MaterialThemeExt.colorScheme.positive
        item.changeDirection < 0 -> MaterialThemeExt.colorScheme.negative
        else -> Color.Unspecified
    }
    val modifier = if (compactMode) {
        Modifier
            .padding(8.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.5f) else Color.Unspecified)
            .clickable(onClick = onClick)
            .padding(8.dp)
    } else {
        Modifier
            .clickable(onClick = onClick)
            .padding(16.dp)
    }
    Column(modifier = modifier) {
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = item.title,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialThemeExt.typography.listItem
            )
            // The status tag appears only for holdings not marked outdated, and only in full-size
            // rows.
            if (!item.outdated && !compactMode) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(Strings.statusTag),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        if (compactMode) return
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(Strings.cost, value = item.cost)
                LabelValuePair(Strings.units, value = item.units)
                LabelValuePair(Strings.value, value = item.value)
            }
            Spacer(modifier = if (selectable) Modifier.weight(0.4f) else Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                LabelValuePair(Strings.gain, value = item.gain, color = colorValue)
                // The day's change and its percentage share the right column with empty labels, so
                // they line up under the gain.
                LabelValuePair("", item.valueChange, color = colorChange)
                LabelValuePair("", item.valueChangePercent, color = colorChange)
            }
        }
    }
}

/**
 * Section header between groups, dimmed to 38% of the surface text colour. The title and subtitle
 * are uppercased with Locale.ROOT, so the result does not depend on the device language.
 */
@Composable
private fun GroupHeaderItem(item: SgbInvestmentsState.GroupHeaderItem) {
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Text without an explicit colour takes LocalContentColor, so this provider dims both
        // texts.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)) {
            Text(
                item.title.uppercase(Locale.ROOT),
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialThemeExt.typography.groupHeader
            )
            Text(
                item.subTitle.uppercase(Locale.ROOT),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialThemeExt.typography.groupHeader
            )
        }
    }
}

/**
 * Summary card above the list showing totals, overall gain and the day's change, each coloured by
 * the sign of its direction field.
 */
@Composable
private fun HeaderItem(item: SgbInvestmentsState.HeaderItem, onRefresh: () -> Unit) {
    val gainColor = when {
        item.gainDirection > 0 -> MaterialThemeExt.colorScheme.positive
        item.gainDirection < 0 -> MaterialThemeExt.colorScheme.negative
        else -> Color.Unspecified
    }
    val changeColor = when {
        item.changeDirection > 0 -> MaterialThemeExt.colorScheme.positive
        item.changeDirection < 0 -> MaterialThemeExt.colorScheme.negative
        else -> Color.Unspecified
    }
    MpHeaderCard(
        modifier = Modifier.padding(8.dp),
        contentModifier = Modifier.padding(8.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            LabelValueVerticalPair(Strings.totalCost, item.cost)
            LabelValueVerticalPair(Strings.totalValue, item.value)
            LabelValueVerticalPair(Strings.totalUnits, item.units)
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
            Text(
                buildAnnotatedString {
                    // The label style is pushed first and the value style is pushed on top without
                    // popping, so the value text keeps the label attributes that bodyMedium does
                    // not set and adds the colour and bold weight.
                    pushStyle(MaterialTheme.typography.labelMedium.toSpanStyle())
                    append(stringResource(Strings.gain))
                    pushStyle(
                        MaterialTheme.typography.bodyMedium.toSpanStyle()
                            .copy(color = gainColor, fontWeight = FontWeight.Bold)
                    )
                    append(item.gain)
                }
            )
            Text(
                buildAnnotatedString {
                    pushStyle(MaterialTheme.typography.labelMedium.toSpanStyle())
                    append(stringResource(Strings.dayChange))
                    pushStyle(
                        MaterialTheme.typography.bodyMedium.toSpanStyle()
                            .copy(color = changeColor, fontWeight = FontWeight.Bold)
                    )
                    // The amount and the percentage are joined with four spaces into one bold
                    // span.
                    append(item.valueChange + "    " + item.valueChangePercent)
                }
            )
        }
    }
}
