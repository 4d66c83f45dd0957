/*
 * Hosts a Compose navigation graph for a three-screen contact flow: home, issue detection and
 * feedback description. The first two screens move forward through navigateToContactUs and leave
 * the activity through the back dispatcher. The feedback screen pops back to the previous screen
 * and hands its email intent to finishWithResult.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import app.resources.MyActivity
import app.theme.AppTheme

class ContactUsActivity: MyActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                val navController = rememberNavController()
                // The graph starts at ContactUsRoute.Home, and the builder calls below register
                // each of the other destinations.
                NavHost(
                    navController = navController,
                    startDestination = ContactUsRoute.Home.route,
                    builder = {
                        contactUsHomeScreen(
                            onNavigate = { navController.navigateToContactUs(it) },
                            onBack = onBackPressedDispatcher::onBackPressed,
                        )

                        contactUsIssueDetectionScreen(
                            onNavigate = { navController.navigateToContactUs(it) },
                            onBack = onBackPressedDispatcher::onBackPressed
                        )

                        contactUsFeedbackDescriptionScreen(
                            onBack = { navController.popBackStack() },
                            onSendEmail = ::finishWithResult
                        )
                    }
                )
            }
        }
    }

    /**
     * Launches the given intent as a new activity, then finishes, so this activity does not remain
     * once the email is handed off.
     */
    private fun finishWithResult(activityResult: Intent) {
        startActivity(activityResult)
        finish()
    }
}
