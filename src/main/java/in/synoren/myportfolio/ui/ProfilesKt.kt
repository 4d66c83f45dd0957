/*
 * Renders the profiles screen: a pull-to-refresh list or grid of profile cards, with a top-bar
 * view menu, an add button, and edit, delete and reorder actions. profilesScreen registers the
 * route and turns card taps into AppEvent calls plus navigation. ProfilesScreen takes a
 * ProfilesState from rememberProfilesState, which reloads that state's list when the revision or
 * the saved view mode differs. Dialogs are driven by saveable state: a deleteProfileId other than
 * -1L shows the delete confirmation, and a pendingProfile whose flag is true shows the add/edit
 * dialog. Reordering uses rememberGridDragDropState, dragContainer and DraggableItem, which share
 * one GridDragDropState: the container feeds pointer drags into it and each item reads its offsets
 * back.
 */
package `in`.synoren.myportfolio.ui

import android.os.Build
import android.widget.Toast

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import app.ui.composables.GridDragDropState
import app.theme.LocalWideScreen

import app.ui.common.AppNavigationBar
import app.ui.common.LabelValuePair
import app.ui.common.logScreenView
import app.ui.common.MpCard
import app.ui.common.OverviewStatus
import app.ui.common.PortfolioStatus

import app.format.currencyFormat
import app.format.formatCapped
import app.format.formatFinite
import app.format.numberFormat
import app.format.percentFormat

import app.resources.Strings

import app.portfolio.RevisionCounter

import app.license.BackgroundTasks

import app.theme.LocalEdgeToEdge
import app.theme.MaterialThemeExt

import kotlin.math.abs

import kotlinx.coroutines.launch

/**
 * Draws one profile card: a header row with the name, a full-screen button and an options menu,
 * then cost, value and IRR on the left and gain plus the value change on the right.
 * isSelectionMode only switches the card elevation from 0dp to 1dp; the screen passes the dragging
 * flag for it.
 */
@Composable
private fun ProfileItem(
    item: ProfilesState.ProfileListItem,
    isSelectionMode: Boolean,
    modifier: Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
    onFullScreenClick: () -> Unit,
    onConsolidateClick: () -> Unit,
    onEditClick: () -> Unit,
    onDeleteClick: () -> Unit,
){
    // Exactly zero gain falls back to the theme's onSurface colour. The same applies to
    // changePercent below.
    val gainColor = when{
        item.gain > 0 -> MaterialThemeExt.colorScheme.positive
        item.gain < 0 -> MaterialThemeExt.colorScheme.negative
        else -> MaterialTheme.colorScheme.onSurface
    }
    // changeColor is shared by both change lines below, so the absolute change is coloured by the
    // sign of valueChangePercent, not by valueChange itself.
    val changeColor = when{
        item.valueChangePercent > 0 -> MaterialThemeExt.colorScheme.positive
        item.valueChangePercent < 0 -> MaterialThemeExt.colorScheme.negative
        else -> MaterialTheme.colorScheme.onSurface
    }
    // The chain applies clickable before padding(8.dp), so the 8dp padding lies inside the
    // clickable region.
    MpCard(
        modifier = modifier,
        elevation = (if (isSelectionMode) 1 else 0).dp,
        contentModifier = Modifier
            .clickable(onClick = onClick)
            .padding(8.dp)
    ){
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically

        ) {
            // weight(1f) gives the name whatever width the header icons leave, and a long name is
            // cut to one line with an ellipsis instead of pushing the buttons out.
            Text(
                text = item.name,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialThemeExt.typography.cardTitle
            )
            // For a consolidated item the header shows only the name, with no full-screen button
            // or options menu.
            if (!item.isConsolidated) {
                IconButton(
                    onClick = onFullScreenClick,
                    modifier = Modifier.size(24.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.Fullscreen,
                        contentDescription = "Full Screen Profile",
                        modifier = Modifier.size(24.dp)
                    )
                }
                ListItemOptionsMenu(
                    onEditClick = onEditClick,
                    onDeleteClick = onDeleteClick,
                    onConsolidateClick = onConsolidateClick
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // The formatters are obtained on each composition of this row: whole currency for
            // cost, value and gain, whole percent for IRR and change, and a zero-decimal number
            // for the absolute change.
            val cpag = currencyFormat(fractionDigits = 0)
            val perf = percentFormat(maxFractionDigits = 0)
            val yam = numberFormat(fractionDigits = 0)
            // The arrow carries the direction, so the amounts below are printed as absolute
            // values. For example, -2.5 gives "▼" followed by the formatted 2.5. Zero gives an
            // empty sign, so the text starts with a space.
            val sign = if (item.valueChangePercent > 0) "▲" else if (item.valueChangePercent < 0) "▼" else ""
            Column(
                modifier = Modifier.weight(1f)
            ) {
                LabelValuePair(Strings.cost, value = item.cost.formatFinite(cpag))
                LabelValuePair(Strings.value, value = item.value.formatFinite(cpag))
                LabelValuePair(Strings.irr, value = item.irr.formatCapped(perf))
            }
            // With selected true the gap becomes a 0.4 weight beside the two 1f columns, which is
            // 0.4/2.4 of the row width. Otherwise it is a fixed 16dp.
            Spacer(
                modifier = if (selected) Modifier.weight(.4f) else Modifier.size(16.dp)
            )
            Column(
                modifier = Modifier.weight(1f)
            ) {
                LabelValuePair(Strings.gain, value = item.gain.formatFinite(cpag), color = gainColor)
                // Empty labels place the percent and the absolute change under the gain line
                // without headings. A non-finite valueChange shows a dash instead of a bracketed
                // amount.
                LabelValuePair("", "$sign ${abs(item.valueChangePercent).formatFinite(perf)}", color = changeColor)
                LabelValuePair(
                    "",
                    if (item.valueChange.isFinite()) "(${abs(item.valueChange).formatFinite(yam)})" else "–",
                    color = changeColor
                )
            }
        }
    }
}

/**
 * Top-bar overflow menu built from two dropdowns that share one openMenu value, so choosing View
 * replaces the main menu with the mode sub-menu instead of stacking them. Mode 0 is List and mode
 * 1 is Grid. The check mark follows the mode argument, so it moves only after the caller stores
 * the new mode and recomposes. rememberSaveable keeps track of which menu is open across
 * configuration changes.
 */
@Composable
private fun TopAppBarMenu(
    mode: Int,
    onSelectMode: (Int) -> Unit,
    onUnselectAll: () -> Unit
) {
    // 0: closed, 1: main menu open, 2: mode sub-menu open
    var openMenu by rememberSaveable { mutableIntStateOf(0) }

    Box {
        IconButton(
            onClick = { openMenu = 1 }
        ) {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = null
            )
        }

        DropdownMenu(
            expanded = openMenu == 1,
            onDismissRequest = { openMenu = 0 }
        ) {
            DropdownMenuItem(
                text = { Text("View") },
                onClick = { openMenu = 2 },
                trailingIcon = {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = null
                    )
                }
            )
            DropdownMenuItem(
                text = { Text("Unselect all") },
                onClick = {
                    openMenu = 0
                    onUnselectAll()
                }
            )
        }

        DropdownMenu(
            expanded = openMenu == 2,
            onDismissRequest = { openMenu = 0 }
        ) {
            // This disabled item serves as a heading for the sub-menu, so its empty onClick never
            // runs.
            DropdownMenuItem(
                text = { Text("View") },
                onClick = {},
                enabled = false
            )
            DropdownMenuItem(
                text = { Text("List") },
                onClick = {
                    openMenu = 0
                    onSelectMode(0)
                },
                trailingIcon = {
                    if (mode == 0) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null
                        )
                    }
                }
            )
            DropdownMenuItem(
                text = { Text("Grid") },
                onClick = {
                    openMenu = 0
                    onSelectMode(1)
                },
                trailingIcon = {
                    if (mode == 1) {
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null
                        )
                    }
                }
            )
        }
    }
}

/**
 * Per-card options menu. Each item closes the menu before running its callback, so the menu is
 * already gone when the callback opens a dialog. expanded uses remember rather than
 * rememberSaveable, so the menu starts closed after a configuration change. Consolidate is offered
 * only on API level 26 (O) and above.
 */
@Composable
private fun ListItemOptionsMenu(
    onEditClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onConsolidateClick: () -> Unit
) {
    var expanded by remember { mutableStateOf(false) }

    Box {
        IconButton(
            onClick = { expanded = true },
            modifier = Modifier.size(24.dp)
        ) {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = null
            )
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
                DropdownMenuItem(
                    text = { Text("Edit") },
                    onClick = {
                        expanded = false
                        onEditClick()
                    }
                )
                DropdownMenuItem(
                    text = { Text("Delete") },
                    onClick = {
                        expanded = false
                        onDeleteClick()
                    }
                )
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                DropdownMenuItem(
                    text = { Text("Consolidate") },
                    onClick = {
                        expanded = false
                        onConsolidateClick()
                    }
                )
            }
        }
    }
}

/**
 * Shows a consolidated entry as an OverviewStatus summary by copying the list item's six figures
 * into a PortfolioStatus. It has no drag, edit or delete handling.
 */
@Composable
private fun ConsolidatedItem(
    item: ProfilesState.ProfileListItem,
    modifier: Modifier,
    onClick: () -> Unit
) {
    OverviewStatus(
        PortfolioStatus(
            cost = item.cost,
            value = item.value,
            valueChangePercent = item.valueChangePercent,
            valueChange = item.valueChange,
            gain = item.gain,
            irr = item.irr,
        ),
        modifier,
        onClick
    )
}

/**
 * Outside dismissal and Cancel both report -1L, the same sentinel the screen uses for "no pending
 * delete". Only Delete passes the real profileId, so the caller tells confirm from cancel by
 * comparing with -1L.
 */
@Composable
private fun DeleteConfirmationDialog(
    profileId: Long,
    onDelete: (Long) -> Unit
) {
    AlertDialog(
        onDismissRequest = { onDelete(-1L) },
        confirmButton = {
            TextButton(onClick = { onDelete(profileId) }) {
                Text("Delete")
            }
        },
        dismissButton = {
            TextButton(onClick = { onDelete(-1L) }) {
                Text("Cancel")
            }
        },
        title = { Text("Delete profile") },
        text = { Text("Are you sure you want to delete this profile?") }
    )
}

/**
 * The effect is keyed on the revision read from RevisionCounter and on selectedIndex as read
 * during this composition. On the first composition it runs once to fill the list. When either key
 * differs on a later composition, the effect restarts and loadList runs again, so saving a new
 * view mode leads to a reload.
 */
@Composable
private fun rememberProfilesState(): ProfilesState{
    val context = LocalContext.current
    // One ProfilesState per composition; loadList() fills it in place instead of replacing it.
    val allProfiles = remember { ProfilesState(context) }
    val localRev = RevisionCounter.getRevision()
    val startProfileIndex = allProfiles.selectedIndex
    LaunchedEffect(localRev, startProfileIndex) {
        allProfiles.loadList(context)
    }
    return allProfiles
}

/**
 * Registers the Profiles route. Opening a profile sends AppEvent.SelectProfile and then navigates
 * to the mutual-fund investments destination, in that order. The consolidate action reaches
 * onEvent as AppEvent.PinShortcut carrying the profile's id.
 */
fun NavGraphBuilder.profilesScreen(
    isAutoPinShortcut: Boolean,
    onNavigationIconClick: () -> Unit = {},
    onNavigate: (Destination) -> Unit,
    onEvent: (AppEvent) -> Unit,
) {
    composable(Destination.Profiles.route) {
        logScreenView("profiles")
        ProfilesScreen(
            isAutoPinShortcut = isAutoPinShortcut,
            onNavigationIconClick = onNavigationIconClick,
            onNavigateToProfile = { profileId ->
                onEvent(AppEvent.SelectProfile(profileId))
                onNavigate(Destination.Investments(AssetType.MutualFunds))
            },
            onNavigateToPinShortcut = { profileId ->
                onEvent(AppEvent.PinShortcut(profileId))
            },
            onNavigate = onNavigate
        )
    }
}

/**
 * Holds the screen's transient state and wires every card and bar callback to it. The refresh,
 * delete and add/edit flags use rememberSaveable, so an open dialog or a pending refresh survives
 * recreation. Edit and delete clear each other's state when they open, so at most one of the two
 * dialogs shows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfilesScreen(
    isAutoPinShortcut: Boolean,
    onNavigationIconClick: () -> Unit,
    onNavigateToProfile: (Long) -> Unit,
    onNavigateToPinShortcut: (Long) -> Unit,
    onNavigate: (Destination) -> Unit,
) {
    val profileState = rememberProfilesState()
    val context = LocalContext.current
    val isWideScreen = LocalWideScreen.current
    val scope = rememberCoroutineScope()
    // Set whenever the screen resumes; triggers a silent refresh
    var resumed by rememberSaveable { mutableStateOf(false) }
    // onPauseOrDispose does nothing. resumed is cleared only by the refresh effect once it
    // finishes.
    LifecycleResumeEffect(Unit) {
        resumed = true
        onPauseOrDispose { }
    }
    var isRefreshing by rememberSaveable { mutableStateOf(false) }
    // The effect starts each time isRefreshing turns true, so a pull and a resume share this one
    // path. A resume-driven refresh is not forced (prices updated in the last five minutes are
    // kept) and shows no toast; a pull forces the update and shows the success text or the
    // failure's message.
    if (isRefreshing) {
        // The effect is keyed on Unit inside the if, so it starts when isRefreshing turns true. It
        // is cancelled if the branch leaves composition, and setting isRefreshing to false at its
        // end removes the branch.
        LaunchedEffect(Unit) {
            val result = BackgroundTasks.updatePrices(
                context = context,
                force = !resumed
            )
            // On success the result's value becomes the toast text. On failure the exception's
            // message is used, and that message may be null.
            val message = result.getOrElse { it.message }
            if (!resumed) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
            // resumed is cleared only after the update, because both force and the toast check
            // read it. Clearing it also re-keys the resume effect below with false, which then
            // does nothing.
            resumed = false
            isRefreshing = false
        }
    }
    // -1L means no delete is pending. Any other id shows the confirmation dialog for that profile.
    var deleteProfileId by rememberSaveable { mutableLongStateOf(-1L) }
    if (deleteProfileId != -1L) {
        DeleteConfirmationDialog(
            profileId = deleteProfileId,
            onDelete = { profileId ->
                deleteProfileId = -1L
                if (profileId != -1L) {
                    // The delete runs in the screen's composition scope, so it is cancelled if the
                    // screen leaves composition before it finishes.
                    scope.launch {
                        profileState.deleteProfile(
                            context = context,
                            profileId = profileId,
                        )
                    }
                }
            }
        )
    }
    // The first value of the pair shows the dialog and the second is the profile it starts with.
    // The add button passes Profile.empty(), and an edit passes the item's id and name.
    var pendingProfile by rememberSaveable { mutableStateOf(false to Profile.empty()) }
    if(pendingProfile.first){
        AddProfileDialog(
            profile = pendingProfile.second,
            onDismiss = { result ->
                pendingProfile = false to Profile.empty()
                if(result != Profile.empty()){
                    scope.launch {
                        profileState.save(
                            context = context,
                            profile = result
                        )
                    }
                }
            }
        )
    }

    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()

    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Profiles"
                    )
                },
                navigationIcon = {
                    if(isAutoPinShortcut) {
                        IconButton(
                            onClick = onNavigationIconClick
                        ){
                            Icon(
                                imageVector = Icons.Default.Menu,
                                contentDescription = null
                            )
                        }
                    }
                },
                actions = {
                    if (!isRefreshing) {
                        TopAppBarMenu(
                            mode = profileState.selectedIndex ?: 0,
                            onSelectMode = { newMode ->
                                profileState.saveSelectedIndex(context = context, index = newMode)
                            },
                            onUnselectAll = {
                                profileState.unselectAll(context = context)
                            }
                        )
                    }
                },
                scrollBehavior = scrollBehavior
            )
        },
        bottomBar = {
            AppNavigationBar(
                currentScreen = Destination.Profiles,
                onNavigate = onNavigate
            )
        },
        floatingActionButton = {
            val useAllNavigationBarInsets = !isWideScreen && LocalEdgeToEdge.current
            FloatingActionButton(
                onClick = {
                    pendingProfile = true to Profile.empty()
                },
                modifier = if (useAllNavigationBarInsets) {
                    Modifier.windowInsetsPadding(WindowInsets.navigationBars)
                } else {
                    Modifier.windowInsetsPadding(
                        WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal)
                    )
                }
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null
                )
            }
        }
    ) { paddings ->
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { isRefreshing = true },
            modifier = Modifier.padding(paddings)
        ) {
            val gridState = rememberLazyGridState()
            // onMove reports adjacent index pairs from the drag. Each pair is persisted by its own
            // coroutine. List indices map to saved positions only in position order (mode 1), so
            // dragging is on only there.
            val dragDropState = rememberGridDragDropState(
                gridState = gridState,
                isEnabled = profileState.selectedIndex == 1,
                onMove = { from, to ->
                    scope.launch {
                        profileState.moveProfile(context = context, from = from, to = to)
                    }
                }
            )

            LazyVerticalGrid(
                // View mode 0 (List) lays the cards out one per row; Grid fits as many as 220dp allows.
                columns = if (profileState.selectedIndex == 0) GridCells.Fixed(1) else GridCells.Adaptive(minSize = 220.dp),
                modifier = Modifier.dragContainer(dragDropState),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                state = gridState
            ) {
                // Items are keyed by profile id, so a card keeps its identity and placement
                // animation as the list reorders. Ids must be unique within profiles, because
                // LazyVerticalGrid rejects duplicate keys.
                itemsIndexed(
                    items = profileState.profiles,
                    key = { _, item -> item.id }
                ) { index, item ->
                    if (item.isConsolidated) {
                        ConsolidatedItem(
                            item = item,
                            modifier = Modifier,
                            onClick = ResetSelectionCallback(onNavigate)
                        )
                    } else {
                        // The drag index is the item's position in profiles, which is the value
                        // that onMove receives and moveProfile persists.
                        DraggableItem(
                            dragDropState = dragDropState,
                            index = index
                        ) { modifier, isDragging ->
                            ProfileItem(
                                item = item,
                                isSelectionMode = isDragging,
                                modifier = modifier,
                                onClick = { onNavigateToProfile(item.id) },
                                onFullScreenClick = ProfileSelectionCallback(onNavigate, item),
                                onConsolidateClick = { onNavigateToPinShortcut(item.id) },
                                onEditClick = {
                                    deleteProfileId = -1L
                                    pendingProfile = true to Profile(item.id, item.name, "")
                                },
                                onDeleteClick = {
                                    deleteProfileId = item.id
                                    pendingProfile = false to Profile.empty()
                                }
                            )
                        }
                    }
                }
            }
        }
    }
    // Runs whenever resumed changes. A true value starts the shared refresh path above by setting
    // isRefreshing.
    LaunchedEffect(resumed) {
        if (resumed) {
            isRefreshing = true
        }
    }
}

/**
 * The state is recreated when gridState or isEnabled changes, so switching view mode builds a
 * fresh GridDragDropState with dragging on or off. onMove is captured only at creation, so a later
 * lambda takes effect only after a key changes. The effect keyed on that state pulls each scroll
 * amount from the state's animatedOffset channel and scrolls the grid by it, until the state
 * changes or the composable leaves.
 */
@Composable
fun rememberGridDragDropState(
    gridState: LazyGridState,
    isEnabled: Boolean,
    onMove: (Int, Int) -> Unit
): GridDragDropState {
    val scope = rememberCoroutineScope()
    val state = remember(gridState, isEnabled) {
        GridDragDropState(isEnabled, gridState, scope, onMove)
    }
    // Scroll the grid while an item is dragged near its edges
    LaunchedEffect(state) {
        while (true) {
            // receive() suspends until a value arrives, so the loop waits idle between drags.
            val diff = state.animatedOffset.receive()
            gridState.scrollBy(diff)
        }
    }
    return state
}

/**
 * Installs the long-press drag detector only when the state is enabled. Otherwise the modifier is
 * returned unchanged. pointerInput is keyed on the state object, so a new state restarts the
 * detector. End and cancel both go to onDragInterrupted. Drag deltas are consumed only while
 * isDragging is true, and are left unconsumed otherwise.
 */
fun Modifier.dragContainer(dragDropState: GridDragDropState): Modifier =
    if (dragDropState.enabled) {
        pointerInput(dragDropState) {
            detectDragGesturesAfterLongPress(
                onDragStart = { offset -> dragDropState.onDragStart(offset) },
                onDragEnd = { dragDropState.onDragInterrupted() },
                onDragCancel = { dragDropState.onDragInterrupted() },
                onDrag = { change, offset ->
                    if (dragDropState.isDragging) {
                        change.consume()
                        dragDropState.onDrag(offset)
                    }
                }
            )
        }
    } else {
        this
    }

/**
 * Picks the item's transform from the shared state. The dragged item follows getDragOffset and the
 * item at targetIndex follows animationState, and both get zIndex 1 so they draw over their
 * neighbours. Other items use animateItem with both fades turned off, so they animate placement
 * only. Offsets are read inside the graphicsLayer block, which runs at layer time rather than
 * during composition.
 */
@Composable
fun LazyGridItemScope.DraggableItem(
    dragDropState: GridDragDropState,
    index: Int,
    modifier: Modifier = Modifier,
    content: @Composable (Modifier, Boolean) -> Unit
) {
    val dragging = index == dragDropState.selectedIndex
    val draggingModifier = if (dragging) {
        Modifier
            .zIndex(1f)
            .graphicsLayer {
                translationX = dragDropState.getDragOffset().x
                translationY = dragDropState.getDragOffset().y
            }
    } else if (index == dragDropState.targetIndex) {
        Modifier
            .zIndex(1f)
            .graphicsLayer {
                translationX = dragDropState.animationState.value.x
                translationY = dragDropState.animationState.value.y
            }
    } else {
        Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null)
    }
    // The caller's modifier comes first and the drag transform is appended after it. The dragging
    // flag is passed on, and the screen uses it to raise the card's elevation.
    content(modifier.then(draggingModifier), dragging)
}
