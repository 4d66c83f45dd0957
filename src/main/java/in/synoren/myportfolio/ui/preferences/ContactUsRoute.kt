/*
 * Defines the contact-us destinations. Each one carries a route pattern, the navigation arguments
 * it declares and a deep link URI. Unless a destination overrides it, the deep link reuses the
 * route string under a fixed base.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.net.Uri
import androidx.navigation.NamedNavArgument
import androidx.navigation.navArgument
import java.net.URLEncoder
import ui.preferences.CsvImportError

sealed class ContactUsRoute(
    val route: String,
    val navArguments: List<NamedNavArgument> = emptyList(),
    val deepLinkRoute: String = route,
    val deepLinkUri: Uri = Uri.parse("https://links.example/$deepLinkRoute")
) {
    data object Home : ContactUsRoute(
        route = "cu_home",
    )

    data object IssueDetection : ContactUsRoute(
        route = "cu_issue_detection",
    )

    /**
     * The route keeps placeholders for the graph, while deepLinkRoute fills them with this
     * instance's values. Only the assessment is URL-encoded. For example, assessment "a b" with
     * type Suggestion gives
     * "cu_feedback_description/Suggestion?feedback_code=<code>&assessment=a+b".
     */
    data class FeedbackDescription(
        val feedbackType: ContactIssueType = ContactIssueType.Suggestion,
        val feedbackCode: String = CsvImportError.None.code,
        val assessment: String = "",
    ) : ContactUsRoute(
        route = "cu_feedback_description/{feedback_type}?feedback_code={feedback_code}&assessment={assessment}",
        navArguments = listOf(
            navArgument("feedback_type") { },
            navArgument("feedback_code") { },
            navArgument("assessment") { },
        ),
        deepLinkRoute = "cu_feedback_description/${feedbackType.name}?" +
                "feedback_code=$feedbackCode&assessment=${
                    URLEncoder.encode(
                        assessment,
                        "utf-8"
                    )
                }"
    )
}
