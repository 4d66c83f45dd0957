/*
 * Builds the app's one-activity shell: a modal drawer, a navigation rail on windows at least 600
 * dp wide, and one NavHost holding every screen graph. Navigation requests from the screens go
 * through onNavigate, which skips destinations that have no node in the graph. Profile requests
 * arrive as AppEvent through onEvent and become ProfilesAction for onAction. onAction opens a
 * dialog, switches the selected profile in the main state, or pins a launcher shortcut. The
 * selected profile is read in this composable and passed to the graph builders that need it.
 */
package `in`.synoren.myportfolio.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import `in`.synoren.myportfolio.ui.mutualfunds.mfSystematicPlansScreen
import ui.mutualfunds.schemePerformanceDetailsGraph
import `in`.synoren.myportfolio.R
import `in`.synoren.myportfolio.ui.mutualfunds.exploreMutualFundsScreen
import `in`.synoren.myportfolio.ui.mutualfunds.mfCompareReturnsScreen
import app.nav.compose.currentBackStackEntryAsState
import app.nav.compose.rememberNavController
import app.theme.LocalWideScreen
import app.ui.composables.FinancialCalculatorDialog
import app.ui.composables.MainScreenSingletons
import app.ui.composables.SelectProfileDialog
import `in`.synoren.myportfolio.ui.preferences.ContactUsActivity
import `in`.synoren.myportfolio.ui.preferences.MainPreferencesActivity
import kotlinx.coroutines.launch
import app.stocks.stockIndicesScreen
import `in`.synoren.myportfolio.ui.stocks.compareStocksReturnsScreen

/**
 * The app's screens under one NavHost, started on Home (the start-up sync). Holds the selected
 * profile and handles what the screens ask of the profiles.
 */
@Composable
fun MainScreen(profileUuid: String) {
    val context = LocalContext.current
    // Receives the uuid taken from the launching intent's extra or deep link, which is empty when
    // neither is present.
    val state = rememberMainState(profileUuid)
    val navController = rememberNavController()
    // 600 dp is the width at which the rail appears and LocalWideScreen becomes true. It follows
    // the current configuration, so rotating the device can switch it.
    val isWideScreen = LocalConfiguration.current.screenWidthDp >= 600
    // Remembered on the controller and the state, so the graph builders keep one lambda instance
    // across recompositions. state.profile.id is read when navigation happens, not when the lambda
    // is created.
    val onNavigate: (Destination) -> Unit = remember(navController, state) {
        { destination ->
            // Screens not yet in the graph have no route to land on.
            if (navController.graph.findNode(destination.route) != null) {
                // isInPortfolio is true whenever the selected profile's id is anything but -1.
                navController.syncDestination(destination, isInPortfolio = state.profile.id != -1L)
            }
        }
    }
    // Both dialog flags are saved, so an open dialog reappears after rotation or process
    // recreation.
    var showSwitchProfileDialog by rememberSaveable { mutableStateOf(false) }
    var showFinancialCalculator by rememberSaveable { mutableStateOf(false) }
    // Looking up a PinShortcut id that is not in the profiles list yields null, and then nothing
    // is pinned. SwitchProfile passes the id on to the state unchecked.
    val onAction: (ProfilesAction) -> Unit = remember(state) {
        { action ->
            when (action) {
                // Only raises the flag; the dialog below reads it on the next composition.
                ProfilesAction.ShowSwitchProfileDialog -> showSwitchProfileDialog = true
                is ProfilesAction.SwitchProfile -> state.selectProfileById(action.profileId)
                is ProfilesAction.PinShortcut ->
                    state.profiles.findById(action.profileId)?.let { pinShortcut(context, it) }
                ProfilesAction.OpenFinancialCalculator -> showFinancialCalculator = true
            }
        }
    }
    // Translates the profile screens' events. SelectProfile and PinShortcut map onto
    // ProfilesAction and go through onAction; OpenProfiles is a plain navigation to the profiles
    // screen.
    val onEvent: (AppEvent) -> Unit = remember(onAction, onNavigate) {
        { event ->
            when (event) {
                is AppEvent.SelectProfile -> onAction(ProfilesAction.SwitchProfile(event.profileId))
                is AppEvent.PinShortcut -> onAction(ProfilesAction.PinShortcut(event.profileId))
                AppEvent.OpenProfiles -> onNavigate(Destination.Profiles)
            }
        }
    }
    if (showSwitchProfileDialog) {
        // The current profile is listed too, checked; the dialog reports -1 when dismissed.
        SelectProfileDialog(
            stringResource(R.string.switch_profile),
            state.profile.id,
            showNoProfile = true,
        ) { profileId ->
            showSwitchProfileDialog = false
            // A dismissal (-1) only closes the dialog. Any real id goes through onAction, even the
            // id that is already selected.
            if (profileId != -1L) onAction(ProfilesAction.SwitchProfile(profileId))
        }
    }
    if (showFinancialCalculator) {
        // Dismissing clears the saved flag, which removes the dialog from the composition.
        FinancialCalculatorDialog(onDismissRequest = { showFinancialCalculator = false })
    }
    // Observed as state, so the drawer's and the rail's selection follow every navigation.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Read here, so the graph's screens are rebuilt with the newly selected profile.
    val profile = state.profile
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val coroutineScope = rememberCoroutineScope()
    // The screens' menu icon opens the drawer; a swipe only closes it, so pagers keep their swipes.
    val openDrawer: () -> Unit = { coroutineScope.launch { drawerState.open() } }
    CompositionLocalProvider(LocalWideScreen provides isWideScreen) {
        ModalNavigationDrawer(
            drawerContent = {
                // A closed drawer is laid out off screen; its items stay out of the semantics tree.
                ModalDrawerSheet(drawerState, if (drawerState.isClosed) Modifier.clearAndSetSemantics {} else Modifier) {
                    // onClose launches the close animation without waiting for it, so navigation
                    // starts while the drawer is still sliding shut.
                    AppNavigationDrawer(backStackEntry, { coroutineScope.launch { drawerState.close() } }, onNavigate)
                }
            },
            drawerState = drawerState,
            gesturesEnabled = drawerState.isOpen,
        ) {
            Row {
                // A wide window has a rail in place of the screens' bottom navigation bar.
                val route = backStackEntry?.destination?.route
                // The rail is hidden on Home and also before the first back-stack entry exists,
                // when the route is null.
                if (isWideScreen && route != null && route != Destination.Home().route) {
                    AppNavigationRail(route, onNavigate)
                }
                // The weight gives the NavHost the row's width left over after the rail.
                NavHost(
                    navController = navController,
                    startDestination = Destination.Home().route,
                    modifier = Modifier.weight(1f),
                ) {
                    addHomeGraph(onNavigate)
                    profilesScreen(isAutoPinShortcut = false, onNavigate = onNavigate, onEvent = onEvent)
                    // Reports and tools receive onAction itself, the others only onEvent. So only
                    // these two can open the switch-profile dialog or the financial calculator.
                    reportsScreen(
                        profile = profile,
                        showNavigation = false,
                        onNavigationIconClick = openDrawer,
                        onNavigate = onNavigate,
                        onEvent = onAction,
                    )
                    toolsScreen(onNavigate = onNavigate, onNavigateUp = { navController.navigateUp() }, onEvent = onAction)
                    stockIndicesScreen(onNavigateUp = { navController.navigateUp() })
                    compareStocksReturnsScreen(profile, onNavigateUp = { navController.navigateUp() }, onNavigate = onNavigate)
                    // Takes no profile; its screen reads the profile id from the route argument
                    // instead.
                    investmentsOverviewScreen(onNavigateUp = { navController.navigateUp() })
                    mfSystematicPlansScreen(profile, onNavigateUp = { navController.navigateUp() })
                    // Top-level screens get openDrawer for their navigation icon, while the detail
                    // screens around them are given navigateUp.
                    investmentsLargeScreen(profile, onNavigationIconClick = openDrawer, onNavigate = onNavigate, onEvent = onEvent)
                    investmentDetailsLargeScreen(profile, onNavigationIconClick = openDrawer, onNavigate = onNavigate, onEvent = onEvent)
                    schemePerformanceDetailsGraph(onBack = { navController.navigateUp() }, onNavigate = onNavigate)
                    exploreMutualFundsScreen(
                        navigationIcon = Icons.AutoMirrored.Filled.ArrowBack,
                        onNavigationIconClick = { navController.navigateUp() },
                        onNavigate = onNavigate,
                    )
                    // Like the other compare screen, it receives the selected profile, whose id
                    // becomes the portfolio whose cash flows are compared.
                    mfCompareReturnsScreen(profile = profile, onNavigateUp = { navController.navigateUp() }, onNavigate = onNavigate)
                }
            }
        }
    }
}

/**
 * The drawer's items: Profiles, each asset page in AssetType order, Reports and Tools navigate in
 * the graph; Settings, Subscriptions and Contact us open their activities.
 */
@Composable
private fun AppNavigationDrawer(backStackEntry: NavBackStackEntry?, onClose: () -> Unit, onNavigate: (Destination) -> Unit) {
    // Marks items as selected from the current back-stack entry. Asset entries are matched through
    // matchesPageRoute or isPageDestination for their AssetType page, all others by exact route
    // equality.
    val context = LocalContext.current
    val route = backStackEntry?.destination?.route
    val destinations = listOf(
        MainScreenSingletons.profilesLabel to Destination.Profiles,
        MainScreenSingletons.mutualFundsLabel to Destination.Investments(AssetType.MutualFunds),
        MainScreenSingletons.stocksLabel to Destination.Investments(AssetType.Stocks),
        MainScreenSingletons.sgbLabel to Destination.Investments(AssetType.SGB),
        MainScreenSingletons.ppfLabel to Destination.Investments(AssetType.PPF),
        MainScreenSingletons.depositsLabel to Destination.Investments(AssetType.Deposits),
        MainScreenSingletons.reportsLabel to Destination.Reports,
        MainScreenSingletons.toolsLabel to Destination.Tools,
    )
    // Each click closes the drawer first, then navigates.
    for ((label, destination) in destinations) {
        val selected = if (destination is Destination.Investments) {
            matchesPageRoute(backStackEntry, destination.page) || isPageDestination(backStackEntry, destination.page)
        } else route == destination.route
        NavigationDrawerItem(label = label, selected = selected, onClick = {
            onClose()
            onNavigate(destination)
        })
    }
    HorizontalDivider()
    // These start activities with plain explicit intents outside the nav graph, so none of them is
    // ever shown as selected.
    val activities = listOf(
        MainScreenSingletons.settingsLabel to MainPreferencesActivity::class.java,
        MainScreenSingletons.subscriptionsLabel to SubscriptionsActivity::class.java,
        MainScreenSingletons.contactUsLabel to ContactUsActivity::class.java,
    )
    for ((label, activity) in activities) {
        NavigationDrawerItem(label = label, selected = false, onClick = {
            onClose()
            context.startActivity(Intent(context, activity))
        })
    }
}

/**
 * The items of AppNavigationBar, upright.
 */
@Composable
private fun AppNavigationRail(currentRoute: String, onNavigate: (Destination) -> Unit) {
    // Selection is exact equality between the current route and each item's destination route.
    // Each item's label string also serves as its icon's content description.
    NavigationRail {
        val items: List<Triple<Destination, Painter, Int>> = listOf(
            Triple(Destination.Profiles, rememberVectorPainter(Icons.Filled.Person), R.string.profiles),
            Triple(Destination.Investments(), painterResource(R.drawable.ic_investments), R.string.investments),
            Triple(Destination.Reports, rememberVectorPainter(Icons.AutoMirrored.Filled.ShowChart), R.string.reports),
            Triple(Destination.Tools, rememberVectorPainter(Icons.Filled.Build), R.string.tools),
        )
        for ((destination, icon, label) in items) {
            NavigationRailItem(
                selected = currentRoute == destination.route,
                onClick = { onNavigate(destination) },
                icon = { Icon(painter = icon, contentDescription = stringResource(label)) },
                label = { Text(stringResource(label)) },
            )
        }
    }
}

/**
 * Asks the launcher to pin a shortcut that opens the app on this profile.
 */
private fun pinShortcut(context: Context, profile: Profile) {
    // The link targets Home on the mutual-funds page and carries the profile uuid as the query
    // parameter that MainActivity reads when the extra is absent.
    val uri = Destination.Home(AssetType.MutualFunds).toUri().buildUpon()
        .appendQueryParameter("uuid", profile.uuid).build()
    // The shortcut id is built from the uuid, giving one id per profile.
    val shortcut = ShortcutInfoCompat.Builder(context, "profile_${profile.uuid}")
        .setShortLabel(profile.name)
        .setIntent(MainActivity.createIntent(context, profile.uuid, uri))
        .build()
    // No callback intent is passed, so the app gets no notice of whether the user accepted. The
    // call's boolean result, which is false where pinning is unsupported, is ignored.
    ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
}
