package `in`.synoren.myportfolio.ui.preferences

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import app.resources.MyActivity
import app.screens.navigateToContactUs
import app.theme.AppTheme

class ContactUsActivity: MyActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, so it applies from the first frame.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                val navController = rememberNavController()
                // One nav host holds the contact-us, issue-detection and feedback routes, starting
                // at Home.
                NavHost(
                    navController = navController,
                    startDestination = ContactUsRoute.Home.route,
                    builder = {
                        addContactUsGraph(
                            navigateToContactUs = { navigateToContactUs(navController, it) },
                            exitAll = onBackPressedDispatcher::onBackPressed,
                        )

                        addContactUsIssueDetectionRoute(
                            navigateToContactUs = { navigateToContactUs(navController, it) },
                            exitAll = onBackPressedDispatcher::onBackPressed
                        )

                        addFeedbackDescriptionDestination(
                            navigateToContactUs = { navController.popBackStack() },
                            exitAll = ::finishWithResult
                        )
                    }
                )
            }
        }
    }

    /**
     * Launches the given intent as a new activity, not through setResult, then closes this one.
     */
    private fun finishWithResult(activityResult: Intent) {
        startActivity(activityResult)
        finish()
    }
}
