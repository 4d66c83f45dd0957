/*
 * Builds the contact-us screen frame and navigates to it. ContactUsScaffold wraps caller content
 * with a top bar holding back and menu buttons, a bottom bar and a snackbar host, taking its slot
 * lambdas from ContactUsComposables. navigateToContactUs passes a ContactUsRoute to a private
 * helper that opens its deep-link route.
 */
package `in`.synoren.myportfolio.ui.preferences

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.navigation.NavController

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactUsScaffold(
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },

    drawerEnabled: Boolean = true,
    onBack: () -> Unit,
    onMenuClick: () -> Unit = ::doNothing,

    content: @Composable (PaddingValues) -> Unit
) {
    // Pinned behavior keeps the bar in place, and the nested scroll connection attached below lets
    // it react to content scrolling.
    val scrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = ContactUsComposables.contactUsLambda1,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ContactUsComposables.contactUsLambda2)
                },
                actions = {
                    IconButton(
                        onClick = onMenuClick,
                        enabled = drawerEnabled,
                        content = ContactUsComposables.contactUsLambda3
                    )
                },
                scrollBehavior = scrollBehavior
            )
        },
        bottomBar = ContactUsComposables.contactUsLambda4,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        content = { padding -> content(padding) }
    )
}

private fun doNothing() {}

internal fun NavController.navigateToContactUs(
    contactUsRoute: ContactUsRoute
) = navigateToContactUsRoute(navController = this, route = contactUsRoute)

private fun navigateToContactUsRoute(navController: NavController, route: ContactUsRoute) {
    // launchSingleTop stops a second copy being pushed when this route is already at the top of
    // the back stack.
    navController.navigate(route.deepLinkRoute) {
        launchSingleTop = true
    }
}
