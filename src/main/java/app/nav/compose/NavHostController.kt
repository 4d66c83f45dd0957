/*
 * Creates and remembers a NavHostController through rememberSaveable, so its back stack survives
 * configuration changes and saved-state restoration. Every controller, whether fresh or restored,
 * has the graph, compose and dialog navigators registered. Extra navigators passed by the caller
 * act as rememberSaveable keys, so passing different ones builds a new controller, and they are
 * added to its provider on each composition.
 */
package app.nav.compose

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NavHostController
import androidx.navigation.Navigator
import androidx.navigation.compose.ComposeNavigator

@Composable
internal fun rememberNavController(
    vararg navigators: Navigator<out NavDestination>
): NavHostController {
    val context = LocalContext.current
    val navController = rememberSaveable(
        *navigators,
        saver = navControllerSaver(context)
    ) {
        createNavController(context)
    }

    // This loop runs on every recomposition, not only at creation, so the caller's navigators are
    // added again each time; the provider keys navigators by name, so a same-named one replaces
    // the earlier one.
    for (navigator in navigators) {
        navController.navigatorProvider.addNavigator(navigator)
    }

    return navController
}

@Composable
internal fun NavController.currentBackStackEntryAsState(): State<NavBackStackEntry?> {
    // The state holds null until the flow yields its first entry, so readers must handle a missing
    // current entry.
    return currentBackStackEntryFlow.collectAsState(initial = null)
}

private fun createNavController(context: Context): NavHostController =
    NavHostController(context).apply {
        navigatorProvider.addNavigator(NavGraphNavigator(navigatorProvider))
        navigatorProvider.addNavigator(ComposeNavigator())
        navigatorProvider.addNavigator(DialogNavigator())
    }

/**
 * Saving stores the controller's saveState bundle. Restoring builds a new controller with the
 * three default navigators first, so restoreState can rebuild the back stack against them; the
 * caller's extra navigators are added only afterwards, by rememberNavController.
 */
private fun navControllerSaver(
    context: Context
): Saver<NavHostController, *> = Saver(
    save = { it.saveState() },
    restore = {
        createNavController(context).apply {
            restoreState(it)
        }
    }
)
