/*
 * Builds the contact-us home screen and registers it in a navigation graph under the Home route.
 * The screen shows two centred buttons. One asks the caller to open issue detection, and the other
 * opens a feedback description with default values. Navigation and going back are left entirely to
 * the callbacks that the graph builder passes in.
 */
package `in`.synoren.myportfolio.ui.preferences

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.ui.common.Space

@Composable
private fun ContactUsHomeScreen(
    onBack: () -> Unit,
    onNavigate: (route: ContactUsRoute) -> Unit,
) {
    ContactUsScaffold(onBack = onBack) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .padding(8.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The button only reports the chosen route through onNavigate. The host decides how to
            // move there.
            SystemDefaultButton(onClick = { onNavigate(ContactUsRoute.IssueDetection) }) {
                ContactUsHomeScreenComposables.reportIssueButtonContent(this)
            }
            Space(16.dp)
            // With no arguments, FeedbackDescription falls back to the Suggestion type, the None
            // code and an empty assessment.
            SystemDefaultButton(onClick = { onNavigate(ContactUsRoute.FeedbackDescription()) }) {
                ContactUsHomeScreenComposables.suggestIdeaButtonContent(this)
            }
        }
    }
}

fun NavGraphBuilder.contactUsHomeScreen(
    onBack: () -> Unit,
    onNavigate: (route: ContactUsRoute) -> Unit,
) {
    // Only the plain Home route pattern is registered here. Home declares no arguments or deep
    // links.
    composable(
        route = ContactUsRoute.Home.route,
    ) {
        ContactUsHomeScreen(onBack = onBack, onNavigate = onNavigate)
    }
}
