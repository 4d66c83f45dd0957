/*
 * Builds the mutual fund explore screen: a navigation destination hosts a search bar on top, a
 * scrolling list of fund cards and a bottom sheet of filter menus. Every filter lives in one
 * ExploreMutualFundsState, which the search bar and the sheet write to and whose fields key an
 * effect that reloads the list, so no control calls the loader directly. The list draws each item
 * as one of two card types, and tapping a card navigates to that fund's performance details.
 * Heights measured from the sheet's first filter row and its drag handle decide how much of the
 * sheet stays visible when collapsed.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BottomAppBarDefaults
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SheetValue
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import `in`.synoren.myportfolio.R
import app.format.formatFiniteOrDash
import app.format.numberFormat
import app.theme.MaterialThemeExt
import app.portfolio.RevisionCounter
import `in`.synoren.myportfolio.ui.Destination
import app.ui.common.MpCard
import app.ui.common.Space
import app.ui.common.logScreenView
import app.ui.composables.enabledState
import ui.mutualfunds.ExploreMutualFundsState
import ui.mutualfunds.RecentSearches

/**
 * Registers the explore screen under Destination.ExploreMutualFunds.route; the three parameters
 * pass straight through to ExploreMutualFunds, which owns all screen state.
 */
fun NavGraphBuilder.exploreMutualFundsScreen(
    navigationIcon: ImageVector,
    onNavigationIconClick: () -> Unit,
    onNavigate: (Destination) -> Unit,
) {
    composable(Destination.ExploreMutualFunds.route) {
        // Called inside the destination's content block, so it runs as part of composing that
        // destination, not once when the graph is built.
        logScreenView("mf_explore")
        ExploreMutualFunds(
            navigationIcon = navigationIcon,
            onNavigationIconClick = onNavigationIconClick,
            onNavigate = onNavigate,
        )
    }
}

@Composable
fun rememberExploreMutualFundsState(): ExploreMutualFundsState {
    val context = LocalContext.current
    // rememberSaveable with listSaver keeps whatever the saver stores across configuration
    // changes; the initializer runs only when nothing was saved.
    val state = rememberSaveable(saver = ExploreMutualFundsState.listSaver) { ExploreMutualFundsState() }

    // Reload whenever the underlying data or any of the filters change
    LaunchedEffect(
        RevisionCounter.getRevision(),
        state.filter,
        state.category,
        state.subcategory,
        state.plan,
        state.order,
        state.limit,
    ) {
        // When any key changes, a loadList still running is cancelled and a new one starts, so
        // each keystroke in the search field restarts the load with the latest filters.
        state.loadList(context)
    }

    return state
}

@Composable
private fun ExploreMutualFunds(
    navigationIcon: ImageVector,
    onNavigationIconClick: () -> Unit,
    onNavigate: (Destination) -> Unit,
) {
    val context = LocalContext.current
    // State comes from the same helper, so the reload effect lives and dies with this screen's
    // composition.
    val state = rememberExploreMutualFundsState()
    // Starts true so the first composition syncs the cache; because rememberSaveable keeps the
    // flag, a configuration change during a sync starts the sync again after recreation.
    var isLoadingListItems by rememberSaveable { mutableStateOf(true) }
    if (isLoadingListItems) {
        // Keyed on Unit, but the effect only exists while the flag is true: pull-to-refresh sets
        // the flag, this branch re-enters composition and a fresh effect runs syncCache; clearing
        // the flag then removes the effect and hides the refresh indicator.
        LaunchedEffect(Unit) {
            state.syncCache(context)
            isLoadingListItems = false
        }
    }
    val scaffoldState = rememberBottomSheetScaffoldState()
    val listState = rememberLazyListState()
    // Collapse an expanded sheet as soon as the list starts scrolling
    LaunchedEffect(listState.isScrollInProgress) {
        // The effect is keyed on isScrollInProgress, so it also runs when scrolling stops;
        // partialExpand happens only if the sheet is fully expanded at that moment, and a sheet
        // already at peek height is left alone.
        if (scaffoldState.bottomSheetState.currentValue == SheetValue.Expanded) {
            scaffoldState.bottomSheetState.partialExpand()
        }
    }
    // Set only by the sheet's onDismiss, which each dropdown selection calls; the limit buttons
    // and the search field never set it, so those changes keep the current scroll position.
    var scrollToTop by remember { mutableStateOf(false) }
    // After a filter change, jump back to the first item of the new list
    LaunchedEffect(state.items) {
        // Keyed on state.items, so the jump waits for the reloaded list instead of happening
        // before new data arrives; if the new list equals the old one the effect does not rerun
        // and the flag stays set until the next change.
        if (scrollToTop) {
            listState.scrollToItem(0)
            scrollToTop = false
        }
    }
    // Holds the pixel height reported by the sheet's first filter row, not the search bar's; zero
    // until that row is first laid out.
    var topBarHeight by remember { mutableIntStateOf(0) }
    // Pixel height of the drag handle, measured by onSizeChanged in sheetDragHandle; zero before
    // its first layout.
    var bottomSheetHeight by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // When enabledState.current is true no inset is added; otherwise the navigation bar's bottom
    // inset, converted from pixels to dp, pads the sheet content and is added to the peek height
    // so the first filter row stays above that bar.
    val bottomInset = if (enabledState.current) {
        0.dp
    } else {
        with(density) { NavigationBarDefaults.windowInsets.getBottom(density).toDp() }
    }
    // Pinned behaviour never moves the bar; its nestedScrollConnection, attached to the scaffold
    // below, tracks how far content has scrolled under it, which SearchBar reads to pick its
    // color.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    // Peek height example: a 160 px filter row, a 48 px drag handle and the fixed 24, which is
    // added in pixels before toDp, give 232 px; at density 2 that is 116 dp, then bottomInset is
    // added on top.
    BottomSheetScaffold(
        sheetContent = {
            BottomSheet(
                state = state,
                onHeightChange = { topBarHeight = it },
                onDismiss = { scrollToTop = true },
                modifier = Modifier.padding(bottom = bottomInset),
            )
        },
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        scaffoldState = scaffoldState,
        // The collapsed sheet shows its first row of filters plus the drag handle
        sheetPeekHeight = with(LocalDensity.current) {
            (topBarHeight + bottomSheetHeight + 24).toDp()
        } + bottomInset,
        sheetTonalElevation = BottomAppBarDefaults.ContainerElevation,
        sheetDragHandle = {
            BottomSheetDefaults.DragHandle(
                modifier = Modifier.onSizeChanged { bottomSheetHeight = it.height }
            )
        },
        topBar = {
            SearchBar(
                state = state,
                navigationIcon = navigationIcon,
                scrollBehavior = scrollBehavior,
                onNavigationIconClick = onNavigationIconClick,
            )
        },
    ) { paddingValues ->
        PullToRefreshBox(
            isRefreshing = isLoadingListItems,
            onRefresh = { isLoadingListItems = true },
            modifier = Modifier.fillMaxSize(),
        ) {
            // contentPadding applies the scaffold's padding so the first card starts below the top
            // bar slot instead of under the search bar.
            LazyColumn(
                state = listState,
                contentPadding = paddingValues,
            ) {
                // Both card types open the same MfPerformanceDetails destination for the item's
                // id; only TrListItem receives state.order, which decides its first column.
                items(state.items) { item ->
                    when (item) {
                        is ExploreMutualFundsState.RollingReturnsItem ->
                            RrListItem(item, onClick = { onNavigate(Destination.MfPerformanceDetails(item.id)) })

                        is ExploreMutualFundsState.TrailingReturnsItem ->
                            TrListItem(item, state.order, onClick = { onNavigate(Destination.MfPerformanceDetails(item.id)) })
                    }
                }
            }
        }
    }
}

/**
 * Stacks a string resource label over a preformatted value, both single-line and centered; the 80
 * dp minimum width means a card's four columns need at least 320 dp of row width.
 */
@Composable
private fun LabelValueVerticalPair(
    @StringRes id: Int, value: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.defaultMinSize(minWidth = 80.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(id),
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = value,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun RrListItem(item: ExploreMutualFundsState.RollingReturnsItem, onClick: () -> Unit) {
    // The 8 dp padding comes after clickable in the modifier chain, so the padded area is still
    // part of the tappable region.
    MpCard(modifier = Modifier
        .clickable(onClick = onClick)
        .padding(8.dp)) {
        Text(
            item.title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialThemeExt.typography.titleMedium,
        )
        // Upper-casing is for display only; item.subTitle itself is not changed.
        Text(
            item.subTitle.uppercase(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialThemeExt.typography.labelSmall,
        )
        Space(8.dp)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // f3 is built on each composition of the row and shared by all four values, each
            // passed through formatFiniteOrDash with it.
            val f3 = numberFormat(fractionDigits = 3)
            // Columns read rr1YMax, rr1YMean, rr1YMin and rr1YSd from left to right under the max,
            // mean, min and std_dev labels.
            LabelValueVerticalPair(
                id = R.string.max,
                value = formatFiniteOrDash(item.rr1YMax, f3),
            )
            LabelValueVerticalPair(
                id = R.string.mean,
                value = formatFiniteOrDash(item.rr1YMean, f3),
            )
            LabelValueVerticalPair(
                id = R.string.min,
                value = formatFiniteOrDash(item.rr1YMin, f3),
            )
            LabelValueVerticalPair(
                id = R.string.std_dev,
                value = formatFiniteOrDash(item.rr1YSd, f3),
            )
        }
    }
}

@Composable
private fun TrListItem(item: ExploreMutualFundsState.TrailingReturnsItem, period: String?, onClick: () -> Unit) {
    MpCard(modifier = Modifier
        .clickable(onClick = onClick)
        .padding(8.dp)) {
        Text(
            item.title,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialThemeExt.typography.titleMedium,
        )
        Text(
            item.subTitle.uppercase(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialThemeExt.typography.labelSmall,
        )
        Space(8.dp)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            val f3 = numberFormat(fractionDigits = 3)
            // Exact match against the sort option string in BottomSheet's subcategories3, so
            // renaming that option breaks the match. Example: order "10 Years (CAGR)" shows tr10Y,
            // tr5Y, tr3Y, tr1Y; any other order, "Name" or null included, shows tr7Y, tr5Y, tr3Y,
            // tr1Y.
            if (period == "10 Years (CAGR)") {
                LabelValueVerticalPair(
                    id = R.string.ten_years, value = formatFiniteOrDash(item.tr10Y, f3)
                )
            } else {
                LabelValueVerticalPair(
                    id = R.string.seven_years, value = formatFiniteOrDash(item.tr7Y, f3)
                )
            }
            // These three columns stay the same whatever the period.
            LabelValueVerticalPair(
                id = R.string.five_years, value = formatFiniteOrDash(item.tr5Y, f3)
            )
            LabelValueVerticalPair(
                id = R.string.three_years, value = formatFiniteOrDash(item.tr3Y, f3)
            )
            LabelValueVerticalPair(
                id = R.string.one_year, value = formatFiniteOrDash(item.tr1Y, f3)
            )
        }
    }
}

/**
 * Draws the search field over an empty TopAppBar and keeps the recent search list; every query
 * change writes state.filter directly, and that field keys the reload effect.
 */
@Composable
private fun SearchBar(
    state: ExploreMutualFundsState,
    navigationIcon: ImageVector,
    scrollBehavior: TopAppBarScrollBehavior,
    onNavigationIconClick: () -> Unit,
) {
    val context = LocalContext.current
    var expanded by remember { mutableStateOf(false) }
    // Loaded when this composable first enters composition; with plain remember, load is called
    // again after a configuration change.
    var recentSearches by remember { mutableStateOf(RecentSearches.load(context)) }
    Box {
        // An empty bar sits behind the search bar in the Box and is given the same scrollBehavior
        // whose overlappedFraction the container color below reads.
        TopAppBar(title = {}, scrollBehavior = scrollBehavior)
        // Fully qualified because this file's private SearchBar shadows the Material3 name.
        androidx.compose.material3.SearchBar(
            inputField = {
                SearchBarDefaults.InputField(
                    query = state.filter,
                    onQueryChange = { state.filter = it.take(25) },
                    onSearch = {
                        expanded = false
                        val query = it.trim()
                        state.filter = query
                        if (query.isNotEmpty()) {
                            // Typed queries are capped at 25 characters by onQueryChange, so
                            // longer input is cut before it reaches the filter. On search, only a
                            // query that is non-empty after trimming is recorded: searching "  "
                            // sets the filter to "" and leaves recent searches untouched. The
                            // updated list from withSearchTerm is saved at once.
                            recentSearches = recentSearches.withSearchTerm(query)
                            recentSearches.save(context)
                        }
                    },
                    expanded = expanded,
                    onExpandedChange = { expanded = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search") },
                    leadingIcon = {
                        IconButton(onClick = { if (expanded) expanded = false else onNavigationIconClick() }) {
                            // One button does two jobs: while the search view is expanded it
                            // closes it, otherwise it forwards to onNavigationIconClick.
                            Icon(navigationIcon, contentDescription = null)
                        }
                    },
                    trailingIcon = {
                        if (expanded && state.filter.isNotEmpty()) {
                            // Shown only while expanded with text; clearing the filter also starts
                            // a reload through the effect key.
                            IconButton(onClick = { state.filter = "" }) {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                        }
                    },
                )
            },
            expanded = expanded,
            onExpandedChange = { expanded = it },
            modifier = Modifier.fillMaxWidth(),
            shape = RectangleShape,
            // Blend with the page until the list scrolls under the bar or the search opens
            colors = SearchBarDefaults.colors(
                containerColor = if (!expanded && scrollBehavior.state.overlappedFraction < 0.01f) {
                    // Threshold example: overlappedFraction 0.0 with the search closed keeps
                    // surface, while 0.5, or any value with the search open, gives
                    // surfaceContainer.
                    MaterialTheme.colorScheme.surface
                } else {
                    MaterialTheme.colorScheme.surfaceContainer
                }
            ),
        ) {
            ListItem(
                headlineContent = { Text("Recent searches") },
                colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
            )
            // Tapping an entry closes the search, sets the filter and records the term through
            // withSearchTerm before saving, the same path onSearch takes but without trimming.
            recentSearches.list.forEach { search ->
                ListItem(
                    headlineContent = { Text(search) },
                    modifier = Modifier.clickable {
                        expanded = false
                        state.filter = search
                        recentSearches = recentSearches.withSearchTerm(search)
                        recentSearches.save(context)
                    },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
                )
            }
        }
    }
}

/**
 * Holds four dropdowns and a two-button limit toggle; each dropdown writes one state field, calls
 * onDismiss and closes its menu, while the first row reports its height for the peek height.
 */
@Composable
private fun BottomSheet(
    state: ExploreMutualFundsState,
    onHeightChange: (Int) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier,
) {
    // Plan options, held in a variable named subcategories; state.plan is set to one of these two
    // strings.
    val subcategories = arrayOf("Regular", "Direct")
    val categories = stringArrayResource(R.array.categories)
    // Indexed in step with categories: subcategories2[i] lists the subcategories of categories[i],
    // so categories must have at most five entries and each matching array must be non-empty for
    // the first() call below.
    val subcategories2 = arrayOf(
        stringArrayResource(R.array.first_category_subcategories),
        stringArrayResource(R.array.second_category_subcategories),
        stringArrayResource(R.array.third_category_subcategories),
        stringArrayResource(R.array.fourth_category_subcategories),
        stringArrayResource(R.array.fifth_category_subcategories)
    )
    // Written verbatim to state.order; TrListItem compares against "10 Years (CAGR)", so these
    // strings act as keys as well as labels.
    val subcategories3 = arrayOf(
        "Name", "3 Year (Rolling)", "10 Years (CAGR)", "7 Years (CAGR)", "5 Years (CAGR)",
        "3 Years (CAGR)", "1 Year (CAGR)"
    )
    var firstExpanded: Boolean by remember { mutableStateOf(false) }
    var secondExpanded by remember { mutableStateOf(false) }
    // Only the plan menu's open state uses rememberSaveable, so it alone stays open across a
    // configuration change.
    var thirdExpanded by rememberSaveable { mutableStateOf(false) }
    var fourthExpanded by remember { mutableStateOf(false) }
    Column(
        modifier = modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // onSizeChanged reports this row's pixel height each time it changes; the caller adds it
        // to the sheet's peek height.
        Row(
            modifier = Modifier.onSizeChanged { onHeightChange(it.height) },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ExposedDropdownMenuBox(
                expanded = firstExpanded,
                onExpandedChange = { firstExpanded = it },
                modifier = Modifier.weight(1f),
            ) {
                OutlinedTextField(
                    value = state.category,
                    onValueChange = {},
                    modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable),
                    readOnly = true,
                    label = { Text("Category") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = firstExpanded) },
                    singleLine = true,
                    colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
                )
                ExposedDropdownMenu(
                    expanded = firstExpanded,
                    onDismissRequest = { firstExpanded = false },
                ) {
                    // Choosing a category also resets the subcategory to the first entry for that
                    // category, so the pair stays consistent; picking categories[2], for example,
                    // sets the subcategory to the first item of third_category_subcategories. Both
                    // writes happen before onDismiss.
                    categories.forEachIndexed { index, category ->
                        DropdownMenuItem(
                            text = { Text(category) },
                            onClick = {
                                state.category = category
                                state.subcategory = subcategories2[index].first()
                                onDismiss()
                                firstExpanded = false
                            },
                        )
                    }
                }
            }
            ExposedDropdownMenuBox(
                expanded = secondExpanded,
                onExpandedChange = { secondExpanded = it },
                modifier = Modifier.weight(1f),
            ) {
                OutlinedTextField(
                    value = state.subcategory,
                    onValueChange = {},
                    modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable),
                    readOnly = true,
                    label = { Text("Subcategory") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = secondExpanded) },
                    singleLine = true,
                    colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
                )
                ExposedDropdownMenu(
                    expanded = secondExpanded,
                    onDismissRequest = { secondExpanded = false },
                ) {
                    // indexOf returns -1 when state.category matches no entry of categories;
                    // getOrElse then yields an empty array and the menu opens with no items.
                    val index = categories.indexOf(state.category)
                    subcategories2.getOrElse(index) { emptyArray() }.forEach { subcategory ->
                        DropdownMenuItem(
                            text = { Text(subcategory) },
                            onClick = {
                                state.subcategory = subcategory
                                onDismiss()
                                secondExpanded = false
                            },
                        )
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ExposedDropdownMenuBox(
                expanded = thirdExpanded,
                onExpandedChange = { thirdExpanded = it },
                modifier = Modifier.weight(1f),
            ) {
                OutlinedTextField(
                    value = state.plan,
                    onValueChange = {},
                    modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable),
                    readOnly = true,
                    label = { Text("Plan") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = thirdExpanded) },
                    singleLine = true,
                    colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
                )
                ExposedDropdownMenu(
                    expanded = thirdExpanded,
                    onDismissRequest = { thirdExpanded = false },
                ) {
                    subcategories.forEach { plan ->
                        DropdownMenuItem(
                            text = { Text(plan) },
                            onClick = {
                                state.plan = plan
                                onDismiss()
                                thirdExpanded = false
                            },
                        )
                    }
                }
            }
            ExposedDropdownMenuBox(
                expanded = fourthExpanded,
                onExpandedChange = { fourthExpanded = it },
                modifier = Modifier.weight(1f),
            ) {
                OutlinedTextField(
                    value = state.order,
                    onValueChange = {},
                    modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable),
                    readOnly = true,
                    label = { Text("Sort by") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = fourthExpanded) },
                    singleLine = true,
                    colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
                )
                ExposedDropdownMenu(
                    expanded = fourthExpanded,
                    onDismissRequest = { fourthExpanded = false },
                ) {
                    subcategories3.forEach { sortBy ->
                        DropdownMenuItem(
                            text = { Text(sortBy) },
                            onClick = {
                                state.order = sortBy
                                onDismiss()
                                fourthExpanded = false
                            },
                        )
                    }
                }
            }
        }
        // Writes 50 or -1 to state.limit, a key of the reload effect; any other limit value leaves
        // neither button selected. These buttons do not call onDismiss, so the list keeps its
        // scroll position after the reload.
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            SegmentedButton(
                selected = state.limit == 50,
                onClick = { state.limit = 50 },
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                icon = {},
            ) {
                Text("Top 50")
            }
            SegmentedButton(
                selected = state.limit == -1,
                onClick = { state.limit = -1 },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                icon = {},
            ) {
                Text("All")
            }
        }
    }
}
