/*
 * Adds a destination to a navigation graph under a route, built from the ComposableNavigator that
 * the graph builder's provider holds and carrying the given composable content. The route,
 * arguments, deep links and four transition lambdas are set on that destination inside apply,
 * before addDestination registers it.
 */
package app.nav.compose

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraphBuilder

/**
 * Pop transitions default to the enter and exit lambdas passed in the same call, so a caller who
 * gives only enterTransition gets the same animation when the destination is popped back to; any
 * lambda left null stays null on the destination.
 */
fun NavGraphBuilder.dialog(
    route: String,
    arguments: List<NamedNavArgument> = emptyList(),
    deepLinks: List<NavDeepLink> = emptyList(),
    enterTransition: (AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition)? = null,
    exitTransition: (AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition)? = null,
    popEnterTransition: (AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition)? = enterTransition,
    popExitTransition: (AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition)? = exitTransition,
    content: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit
) {
    addDestination(
        ComposableNavigator.Destination(
            provider[ComposableNavigator::class],
            content
        ).apply {
            this.route = route
            // Each NamedNavArgument destructures into its name and its NavArgument, and
            // addArgument registers the pair on the destination; an empty list adds nothing.
            arguments.forEach { (argumentName, argument) ->
                addArgument(argumentName, argument)
            }
            deepLinks.forEach { deepLink ->
                addDeepLink(deepLink)
            }

            // Apply the specified transitions
            this.enterTransition = enterTransition
            this.exitTransition = exitTransition
            this.popEnterTransition = popEnterTransition
            this.popExitTransition = popExitTransition
        }
    )
}
