/*
 * Holds the Compose state helpers for the main screen and the logic that moves a NavController to
 * a requested Destination. rememberMainState restores a saveable MainState and reloads its
 * profiles whenever the revision counter or the stored sort-order preference changes. Two
 * predicates test whether a back-stack entry has a given route and a matching "page" argument.
 * syncDestination uses them, together with the current route, to choose between skipping
 * navigation, reusing the top entry, or popping back to Home, Profiles or an Investments page
 * first.
 */
package `in`.synoren.myportfolio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController

import app.format.sharedPreferencesFlow
import app.portfolio.RevisionCounter

/**
 * Static local with default true, so readers get true unless a provider overrides it.
 */
val alwaysTrueState: ProvidableCompositionLocal<Boolean> =
    staticCompositionLocalOf { true }

@Composable
internal fun rememberMainState(profileUuid: String): MainState {
    val context = LocalContext.current
    // Remembered so one flow is collected across recompositions, and 0L stands in until its first
    // emission; the value serves only as an effect key.
    val sortOrder by remember {
        sharedPreferencesFlow(context, "pref_portfolio_sort_order")
    }.collectAsState(initial = 0L)
    // The initializer runs only when nothing is restored, so a later change of profileUuid does
    // not replace the existing state.
    val state = rememberSaveable(saver = MainState.saver) { MainState(profileUuid) }
    val revision = RevisionCounter.getRevision()
    // Changing either key cancels any running load and starts a new one.
    LaunchedEffect(revision, sortOrder) { state.loadProfiles(context) }
    return state
}

/**
 * A null entry gives a null route, so the result is false.
 */
fun isPageDestination(backstackEntry: NavBackStackEntry?, page: AssetType) =
    backstackEntry?.destination?.route == Destination.InvestmentDetails().route &&
        backstackEntry.arguments?.getString("page") == page.name

fun matchesPageRoute(backstackEntry: NavBackStackEntry?, page: AssetType) =
    backstackEntry?.destination?.route == Destination.Investments().route &&
        backstackEntry.arguments?.getString("page") == page.name

fun NavController.syncDestination(screen: Destination, isInPortfolio: Boolean) {
    val current = currentDestination?.route
    when (screen) {
        is Destination.Home -> {
            // popUpTo Home inclusive drops any older Home entry, so at most one stays on the
            // stack.
            if (screen.route != current) {
                navigate(screen.path) {
                    popUpTo(Destination.Home().route) { inclusive = true }
                }
            }
        }
        Destination.Profiles -> {
            // Home is popped before Profiles is pushed, so Back from Profiles does not return to
            // the sync screen.
            if (current == Destination.Home().route) {
                popBackStack()
                navigate(screen.path)
            } else if (current != screen.route) {
                navigate(screen.path) {
                    // Inclusive pop replaces an existing Profiles entry instead of stacking a
                    // second one.
                    popUpTo(Destination.Profiles.path) { inclusive = true }
                }
            }
        }
        is Destination.InvestmentsOverview,
        -> {
            if (current != screen.route) {
                navigate(screen.path) {
                    // Non-inclusive, so Profiles stays under the new screen as its Back target.
                    popUpTo(Destination.Profiles.path)
                }
            }
        }
        is Destination.Investments -> {
            if (current != screen.route) {
                navigate(screen.path) {
                    popUpTo(Destination.Profiles.path)
                }
            } else if (!matchesPageRoute(currentBackStackEntry, screen.page)) {
                navigate(screen.path) {
                    launchSingleTop = true
                }
            }
        }
        is Destination.InvestmentDetails -> {
            if (isPageDestination(currentBackStackEntry, screen.page)) {
                // -1L only when there is no entry or argument bundle; for example, if both the
                // current id and screen.id are 7, nothing happens.
                val currentId = currentBackStackEntry?.arguments?.getLong("id") ?: -1L
                if (currentId != screen.id) {
                    navigate(screen.path) {
                        launchSingleTop = true
                    }
                }
            } else {
                navigate(screen.path) {
                    // Coming from elsewhere, the stack is trimmed back to that page's Investments
                    // entry before the details are pushed.
                    popUpTo(Destination.Investments(screen.page).path)
                }
            }
        }
        Destination.ExploreMutualFunds,
        Destination.StockIndices,
        is Destination.MfPerformanceDetails,
        is Destination.MfCompareReturns,
        Destination.SystematicPlans,
        Destination.CompareStocksReturns,
        -> {
            // No route check here; launchSingleTop alone keeps the same destination from stacking
            // on top of itself.
            navigate(screen.path) {
                launchSingleTop = true
            }
        }
        Destination.Reports,
        Destination.Tools,
        -> {
            if (current != screen.route) {
                navigate(screen.path) {
                    // Outside the portfolio flow, the screen is pushed onto the current stack
                    // without popping.
                    if (isInPortfolio) popUpTo(Destination.Profiles.path)
                }
            }
        }
    }
}
