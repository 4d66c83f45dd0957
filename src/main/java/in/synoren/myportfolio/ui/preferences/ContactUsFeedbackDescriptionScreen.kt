/*
 * Shows a feedback form reached through a navigation route whose arguments give the issue type, a
 * feedback code and a URL-encoded assessment text. The private composable holds two saveable
 * strings: the user's description and a block of device, app and database details that a
 * background coroutine fills in. When the scaffold's menu action fires, the input is checked in a
 * fixed order, and each failure shows a snackbar. If every check passes, a mailto intent carrying
 * both strings is passed to onSendEmail, and the caller decides how to launch it.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.ui.common.Space
import app.portfolio.getDatabase
import app.format.autoBackupTime
import app.format.getDefaultPreferences
import app.format.isShareUsageAllowed
import app.format.yesNo
import app.lists.ListSync
import app.ui.composables.SubscriptionsModel
import app.license.PrefsStore
import `in`.synoren.myportfolio.R
import java.net.URLDecoder
import java.util.StringTokenizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The type picks the text field's label, the feedback code tags the email subject, and the
 * assessment is written into the details block.
 */
@Composable
private fun ContactUsFeedbackDescriptionScreen(
    type: ContactIssueType,
    feedbackCode: String,
    assessment: String,
    onBack: () -> Unit,
    onSendEmail: (intent: Intent) -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val snackbarState = remember { SnackbarHostState() }
    // The subscription flag is both a key of the effect below and a line in the report.
    val appState = viewModel<SubscriptionsModel>()
    // The empty string means the details are not loaded yet, and the send check relies on this.
    val contextualInfo = rememberSaveable { mutableStateOf("") }
    // Collects device and app details that are appended to the email body
    LaunchedEffect(appState.subscribed, assessment) {
        // The effect reruns when the flag or the assessment changes, and replaces the earlier
        // text.
        contextualInfo.value = loadContextualInfo(context, appState.subscribed, assessment)
    }
    // Because the state is saveable, the typed text survives configuration changes.
    val description = rememberSaveable { mutableStateOf("") }
    ContactUsScaffold(
        snackbarHostState = snackbarState,
        onBack = onBack,
        content = { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(8.dp)
                    .imePadding(),
                verticalArrangement = Arrangement.Top,
            ) {
                TextField(
                    value = description.value,
                    onValueChange = {
                        // Longer input is ignored
                        if (it.length <= 1536)
                            description.value = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(
                            text = when (type) {
                                ContactIssueType.Issue -> stringResource(R.string.feedback_label_issue)
                                ContactIssueType.Suggestion -> stringResource(R.string.feedback_label_suggestion)
                            }
                        )
                    },
                    minLines = 8,
                )
                // The collected details appear under the field, so the user can see what the email
                // will contain.
                Space(8.dp)
                Text(text = contextualInfo.value)
                // This keeps the last line of text from sitting under the navigation bar.
                Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
            }
        },
        onMenuClick = {
            val intent = when {
                // The branches are tested in order, so an empty field only gets the first message.
                description.value.isEmpty() -> {
                    coroutineScope.launch {
                        snackbarState.showSnackbar("Please describe your issue")
                    }
                    null
                }

                // Both limits must be met. For example, "App crashes" has only 11 characters and
                // is rejected, and a 40-character text with three words passes the length test but
                // fails the token test. StringTokenizer splits on whitespace by default.
                description.value.length < 30 || StringTokenizer(description.value).countTokens() < 5 -> {
                    coroutineScope.launch {
                        snackbarState.showSnackbar("Please describe your issue with more detail")
                    }
                    null
                }

                // Sending is blocked until loadContextualInfo has returned. Its result always
                // contains the header text, so once it is loaded this check passes.
                contextualInfo.value.isEmpty() -> {
                    coroutineScope.launch {
                        snackbarState.showSnackbar("Please wait while important information is being collected")
                    }
                    null
                }

                else -> {
                    // Uri.encode percent-encodes the text, so characters such as '&' and line
                    // breaks in the text cannot break the mailto query.
                    val subject =
                        Uri.encode("Re: MyPortfolio - India [${feedbackCode}]")
                    val body = Uri.encode("${description.value}\n\n\n\n${contextualInfo.value}")
                    // The intent is created with ACTION_PICK and then switched to ACTION_SENDTO,
                    // so the intent that is sent is a SENDTO with mailto data.
                    val intent =
                        Intent(Intent.ACTION_PICK).setData(Uri.parse("mailto:contact@app.example?subject=$subject&body=$body"))
                            .setAction(Intent.ACTION_SENDTO)
                    // resolveActivity returns null when no installed activity can handle the
                    // intent. In that case nothing is passed to onSendEmail.
                    if (intent.resolveActivity(context.packageManager) != null) {
                        intent
                    } else {
                        coroutineScope.launch {
                            snackbarState.showSnackbar("No compatible email application found")
                        }
                        null
                    }
                }
            }
            intent?.apply { onSendEmail(this) }
        },
    )
}

/**
 * The work runs on Dispatchers.Default, away from the main thread. It reads preferences, list
 * versions, Build fields and database counts, and puts them into one text. trimIndent removes the
 * shared leading indent of the template.
 */
private suspend fun loadContextualInfo(context: Context, subscribed: Boolean, assessment: String): String {
    return withContext(Dispatchers.Default) {
        val database = context.getDatabase()
        val sync = ListSync(context)
        val preferences = getDefaultPreferences(context)
        val isShared = preferences.isShareUsageAllowed()
        val androidVersion = Build.VERSION.RELEASE
        val deviceModel = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        val productName = Build.PRODUCT
        val mfVersionString = sync.schemesVersion
        val stockVersionString = sync.stocksVersion
        val indicesVersionString = sync.stockIndicesVersion
        val sgbVersionString = sync.sgbVersion
        // "Never" appears when no auto backup time is stored.
        val autoBackupVersion = PrefsStore(context).autoBackupTime ?: "Never"
        val mfUpdateString = database.mutualFunds.getNavUpdateVersions()
        // Each count is later written as total/with-transactions. For example, "Activated schemes:
        // 120/3" means 120 schemes and 3 with transactions.
        val mfCount = database.mutualFunds.countSchemes()
        val activatedMFs = database.mutualFunds.countSchemesWithTransactions()
        val stockCount = database.stocks.getStockCount()
        val activatedStocks = database.stocks.countStocksWithTransactions()
        val sgbCount = database.sgb.countSgbs()
        val activatedSgbs = database.sgb.countSgbsWithTransactions()
        """
    Important contextual information: -
    Application version: 25.0.3.r (1736)
    Share usage/technical data: ${isShared.yesNo()}
    Android version: $androidVersion
    Device: $manufacturer $deviceModel ($productName)
    Lists versions: $mfVersionString/$stockVersionString/$indicesVersionString/$sgbVersionString
    Last auto backup on: $autoBackupVersion
    MF update version: $mfUpdateString
    Activated schemes: $mfCount/$activatedMFs
    Activated stocks: $stockCount/$activatedStocks
    Activated SGBs: $sgbCount/$activatedSgbs
    Google Play connected: ${subscribed.yesNo()}
    IA: ${assessment.ifBlank { "\u2013" }}
    """.trimIndent()
    }
}

/**
 * The route and its argument list both come from ContactUsRoute.FeedbackDescription.
 */
fun NavGraphBuilder.contactUsFeedbackDescriptionScreen(
    onBack: () -> Unit,
    onSendEmail: (intent: Intent) -> Unit,
) {
    composable(
        ContactUsRoute.FeedbackDescription().route, arguments = ContactUsRoute.FeedbackDescription().navArguments
    ) {
        // A missing type throws. An unknown name also fails, because valueOf throws
        // IllegalArgumentException.
        val type = it.arguments?.getString("feedback_type")
            ?.let { ContactIssueType.valueOf(it) }
            ?: throw IllegalArgumentException("No valid feedback type specified")
        // Without a code, the subject is tagged "Suggestion".
        val feedbackCode = it.arguments?.getString("feedback_code")
            ?: "Suggestion"
        // The assessment arrives URL-encoded and is decoded as UTF-8. A missing value becomes an
        // empty string, which the report shows as an en dash.
        val assessment = URLDecoder.decode(
            it.arguments?.getString("assessment") ?: "",
            "utf-8"
        )
        ContactUsFeedbackDescriptionScreen(type, feedbackCode, assessment, onBack, onSendEmail)
    }
}
