/*
 * Keeps dialog entries on a back stack held in the navigator state and exposes that stack, plus
 * the set of entries still transitioning, as StateFlows that observers can collect. Navigating
 * pushes each given entry in order. Popping hands removal to the state, then marks as complete the
 * in-progress entries that come after the popped one. popEntry and onTransitionComplete are thin
 * wrappers that let callers close an entry without saving state, or finish its transition.
 */
package app.nav.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.FloatingWindow
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigator
import kotlinx.coroutines.flow.StateFlow

@Navigator.Name("dialog")
internal class DialogNavigator :
    Navigator<DialogNavigator.Destination>() {

    override fun navigate(
        entries: List<NavBackStackEntry>,
        navOptions: NavOptions?,
        navigatorExtras: Extras?
    ) {
        entries.forEach { entry ->
            state.push(entry)
        }
    }

    override fun popBackStack(popUpTo: NavBackStackEntry, savedState: Boolean) {
        state.pop(popUpTo, savedState)
        // indexOf follows the set's iteration order and returns -1 when popUpTo is not in the set,
        // in which case every in-progress entry counts as after it and is marked complete.
        val popIndex = state.transitionsInProgress.value.indexOf(popUpTo)
        // Entries after the popped one are marked as done transitioning
        state.transitionsInProgress.value.forEachIndexed { index, entry ->
            if (index > popIndex) {
                onTransitionComplete(entry)
            }
        }
    }

    override fun createDestination(): Destination {
        // The empty content lambda means a destination created this way draws nothing of its own.
        return Destination(this) { }
    }

    fun getBackStack(): StateFlow<List<NavBackStackEntry>> {
        return state.backStack
    }

    fun getTransitionsInProgress(): StateFlow<Set<NavBackStackEntry>> {
        return state.transitionsInProgress
    }

    fun popEntry(entry: NavBackStackEntry) {
        popBackStack(entry, false)
    }

    fun onTransitionComplete(entry: NavBackStackEntry) {
        state.markTransitionComplete(entry)
    }

    companion object

    /**
     * Implementing FloatingWindow marks the destination as one shown over the current destination
     * rather than replacing it; windowProperties defaults to a plain DialogProperties.
     */
    internal class Destination(
        navigator: DialogNavigator,
        val windowProperties: DialogProperties = DialogProperties(),
        val content: @Composable (NavBackStackEntry) -> Unit
    ) : NavDestination(navigator), FloatingWindow
}
