/*
 * Lets the user pick an issue from a dropdown, shows an automatic diagnosis for it, and then moves
 * on to the feedback description route. rememberIssueDiagnosis builds a diagnosis holder for the
 * selected issue. It keeps the holder across recreation through a list saver and starts its
 * diagnose step while the holder is still in progress. The screen reads the holder's state and
 * text to choose the icon and the progress bar, and to decide whether the scaffold is enabled.
 * fetchContentVersion and getConnectionMessage turn a content-version request and the device's
 * connectivity into user-facing error text, and contactUsIssueDetectionScreen registers the screen
 * in the navigation graph.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.format.getClient
import app.format.json
import app.license.CrashLogger
import app.resources.Strings
import app.mutualfunds.DatabaseVersionFetcher
import app.ui.common.MpCard
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import kotlinx.serialization.SerializationException
import okhttp3.CacheControl
import okhttp3.Request
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import ui.preferences.CsvImportError as Issue

/**
 * Returns the diagnosis holder for one issue, creating it, restoring it after recreation, and
 * starting its diagnosis when it has not finished yet.
 */
@Composable
private fun rememberIssueDiagnosis(issue: Issue): IssueDiagnosis {
    val context = LocalContext.current
    // Saves the four fields in a fixed order, and restore reads them back by the same indices.
    // Issues without a check come back as their shared objects and ignore the saved state, while
    // the others are rebuilt from the saved state and text, so a finished diagnosis survives
    // recreation.
    val diagnosisSaver = listSaver<IssueDiagnosis, Any>(
        save = { listOf(it.type, it.state, it.diagnosis, it.briefDiagnosis) },
        restore = {
            val issueType = it[0] as Issue
            val state = it[1] as IssueDiagnosis.DiagnosisState
            val diagnosis = it[2] as String
            val briefDiagnosis = it[3] as String
            when (issueType) {
                Issue.None -> NoIssueDiagnosis
                Issue.MutualFundNotFound -> MutualFundNotFoundIssueDiagnosis
                Issue.MutualFundNavOutOfDate -> MutualFundNavOutOfDateIssueDiagnosis(
                    state,
                    diagnosis,
                    briefDiagnosis
                )

                Issue.StockNotFound -> StockNotFoundIssueDiagnosis
                Issue.StockPriceOutOfDate -> StockPriceOutOfDateIssueDiagnosis(
                    state,
                    diagnosis,
                    briefDiagnosis
                )

                Issue.DailyNotificationNotShown -> DailyNotificationNotShownIssueDiagnosis(
                    state,
                    diagnosis,
                    briefDiagnosis
                )

                Issue.WidgetNotUpdating -> WidgetNotUpdatingIssueDiagnosis(
                    state,
                    diagnosis,
                    briefDiagnosis
                )

                Issue.SubscriptionNotApplying -> SubscriptionNotApplyingIssueDiagnosis(
                    state,
                    diagnosis,
                    briefDiagnosis
                )

                Issue.Other -> OtherIssueDiagnosis
            }
        }
    )
    // Keyed on the issue, so picking another issue drops the old holder and builds a new one.
    // Issues that have a check start InProgress with empty diagnosis text.
    val diagnosisDataHolder = rememberSaveable(issue, saver = diagnosisSaver) {
        when (issue) {
            Issue.None -> NoIssueDiagnosis
            Issue.MutualFundNotFound -> MutualFundNotFoundIssueDiagnosis
            Issue.MutualFundNavOutOfDate -> MutualFundNavOutOfDateIssueDiagnosis(IssueDiagnosis.DiagnosisState.InProgress, "", "")
            Issue.StockNotFound -> StockNotFoundIssueDiagnosis
            Issue.StockPriceOutOfDate -> StockPriceOutOfDateIssueDiagnosis(IssueDiagnosis.DiagnosisState.InProgress, "", "")
            Issue.DailyNotificationNotShown -> DailyNotificationNotShownIssueDiagnosis(IssueDiagnosis.DiagnosisState.InProgress, "", "")
            Issue.WidgetNotUpdating -> WidgetNotUpdatingIssueDiagnosis(IssueDiagnosis.DiagnosisState.InProgress, "", "")
            Issue.SubscriptionNotApplying -> SubscriptionNotApplyingIssueDiagnosis(IssueDiagnosis.DiagnosisState.InProgress, "", "")
            Issue.Other -> OtherIssueDiagnosis
        }
    }
    // Recreation restarts this effect, and the state check stops a holder that was restored with a
    // finished state from being diagnosed a second time.
    LaunchedEffect(issue) {
        if (diagnosisDataHolder.state == IssueDiagnosis.DiagnosisState.InProgress) {
            diagnosisDataHolder.diagnose(context)
        }
    }
    return diagnosisDataHolder
}

/**
 * Hosts the issue dropdown and the diagnosis card, and forwards the chosen issue and its brief
 * diagnosis to the feedback route.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ContactUsIssueDetectionScreen(
    onBack: () -> Unit,
    onNavigate: (ContactUsRoute) -> Unit,
) {
    val issues = Issue.entries
    val options = issues.map { it.message }
    // Starts at None, so the field shows the select prompt and no diagnosis card is drawn.
    var selectedIssue by rememberSaveable { mutableStateOf(Issue.None) }

    val diagnosisDataHolder = rememberIssueDiagnosis(selectedIssue)

    var isDropDownExpanded by remember { mutableStateOf(false) }

    // True once the holder has left InProgress. It is passed as drawerEnabled, so the scaffold is
    // enabled only after the diagnosis ends.
    val noIssueFound = diagnosisDataHolder.state != IssueDiagnosis.DiagnosisState.InProgress
    // The lambda reads briefDiagnosis when it is clicked, so the latest text is sent. For example,
    // with StockPriceOutOfDate selected it navigates to FeedbackDescription with that issue's code
    // and the holder's current brief text.
    val onClickNext = remember(onNavigate, selectedIssue, diagnosisDataHolder) {
        {
            // Flushes pending crash reports before leaving, so reports tied to this issue are sent
            // alongside the feedback.
            Firebase.crashlytics.sendUnsentReports()
            onNavigate(
                ContactUsRoute.FeedbackDescription(
                    feedbackType = ContactIssueType.Issue,
                    feedbackCode = selectedIssue.code,
                    assessment = diagnosisDataHolder.briefDiagnosis,
                )
            )
        }
    }
    ContactUsScaffold(
        drawerEnabled = noIssueFound,
        onBack = onBack,
        onMenuClick = onClickNext,
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ExposedDropdownMenuBox(
                expanded = isDropDownExpanded,
                onExpandedChange = { isDropDownExpanded = it },
                modifier = Modifier.padding(8.dp)
            ) {
                // The read-only field acts as the menu anchor. It shows the prompt string while
                // None is selected and the issue's message otherwise.
                OutlinedTextField(
                    value = if (selectedIssue == Issue.None) stringResource(Strings.selectAnIssue) else selectedIssue.message,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Issue") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isDropDownExpanded) },
                    singleLine = true,
                    colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                )
                ExposedDropdownMenu(
                    expanded = isDropDownExpanded,
                    onDismissRequest = { isDropDownExpanded = false },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Options and issues share indices, so issues[index] maps a tapped row back to
                    // its entry. Index 0 is skipped, so the first declared entry is never offered
                    // in the menu.
                    options.forEachIndexed { index, option ->
                        if (index != 0) {
                            DropdownMenuItem(
                                text = { Text(option) },
                                onClick = {
                                    selectedIssue = issues[index]
                                    isDropDownExpanded = false
                                }
                            )
                        }
                    }
                }
            }
            // The diagnosis card appears only after a real issue has been picked.
            if (selectedIssue != Issue.None) {
                MpCard(
                    modifier = Modifier
                        .padding(16.dp)
                        .fillMaxWidth(),
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Initial holders have empty text, so the icon and text stay hidden until
                        // diagnose fills in a result.
                        if (diagnosisDataHolder.diagnosis.isNotEmpty()) {
                            // The error icon shows only when a check found a problem.
                            // MutualFundNotFound, StockNotFound and Other always get the check
                            // icon, even when their state is IssueFound.
                            if (diagnosisDataHolder.state == IssueDiagnosis.DiagnosisState.IssueFound && selectedIssue != Issue.MutualFundNotFound && selectedIssue != Issue.StockNotFound && selectedIssue != Issue.Other) {
                                Icon(
                                    imageVector = Icons.Default.Error,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.error,
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Default.CheckCircle,
                                    contentDescription = null,
                                )
                            }
                            Text(text = diagnosisDataHolder.diagnosis, textAlign = TextAlign.Center)
                        }
                        // The bar shows while diagnosing, next to any text already produced.
                        if (diagnosisDataHolder.state == IssueDiagnosis.DiagnosisState.InProgress) {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns null when the content version was fetched and parsed. On failure it returns a pair of a
 * fixed English message and a localized message. attempt counts retries, and callers leave it at
 * 0.
 */
fun fetchContentVersion(
    context: Context,
    attempt: Int = 0
): kotlin.Pair<String, String>? {
    val dbClient = getClient(context)
    // Empty, so the header loop in the builder adds nothing.
    val headers = emptyMap<String, String>()
    val url = "https://content.example/api/mutual_funds/db_content_version_v1.php"
    var errorValue: Throwable? = null

    try {
        // FORCE_NETWORK skips the HTTP cache, so a cached reply cannot mask a server or network
        // fault.
        val request = Request.Builder()
            .apply { headers.forEach { (name, value) -> addHeader(name, value) } }
            .cacheControl(CacheControl.FORCE_NETWORK)
            .url(url)
            .build()
        // Runs synchronously through the Firebase Performance wrapper, so callers must stay off
        // the main thread. use closes the response on every path.
        FirebasePerfOkHttpClient.execute(dbClient.newCall(request)).use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected response (${response.code})")
            // A missing body becomes an IOException, so it is handled the same way as a
            // non-success status by the IOException catch.
            val responseBody = response.body ?: throw IOException("Invalid response")

            // The result is decoded only to prove that the body parses. A malformed body throws
            // SerializationException, which is the only error that reaches the retry.
            val fetchedData =
                json.decodeFromString<DatabaseVersionFetcher.DatabaseContentVersion>(responseBody.string())
            if (fetchedData == null) {
                errorValue = IOException("Couldn't get $url")
            }
        }
    } catch (e: UnknownHostException) {
        // UnknownHostException is an IOException. It is logged and stored here, and later it hits
        // the IOException branch, so it yields the networkError text.
        CrashLogger.logError("cl.co", IOException("Couldn't get $url", e))
        errorValue = e
    } catch (cause: IOException) {
        CrashLogger.logError("cl.co", IOException("Couldn't get $url", cause))
        errorValue = cause
    } catch (e: SerializationException) {
        CrashLogger.logError("cl.co", SerializationException("Couldn't parse response from $url", e))
        errorValue = e
    }

    // Order matters: ConnectException is an IOException and must be tested first.
    // UnknownHostException falls through to the network-error message. Only a SerializationException
    // reaches the retry branch.
    return when {
        errorValue == null -> null

        errorValue is ConnectException -> {
            "Could not connect to the server." to context.getString(Strings.couldNotConnectToServer)
        }

        errorValue is IOException -> {
            "Could not connect to the server." to context.getString(Strings.networkError)
        }

        // Any other failure is retried once before reporting a server error.
        attempt == 0 -> {
            // Example: the first parse fails with attempt 0, so the function calls itself with 1.
            // If that call succeeds it returns null, and if it fails again it returns the
            // internalServerError pair. Network failures are never retried.
            fetchContentVersion(context, 1)
        }

        else -> {
            "Internal server error." to context.getString(Strings.internalServerError)
        }
    }
}

/**
 * Returns an empty string when the active network reports internet capability, and otherwise
 * returns a localized explanation.
 */
internal fun getConnectionMessage(context: Context): String {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    val hasNetworkConnectivity = connectivityManager?.let { manager ->
        val network = manager.activeNetwork
        // Returns null when there is no active network, and that null carries through to the
        // noNetwork case.
        val capabilities = manager.getNetworkCapabilities(network)
        // NET_CAPABILITY_INTERNET means the network is set up to reach the internet. It does not
        // mean that access was validated.
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // Three-way result: true gives an empty message, false means a network without internet, and
    // null means either no connectivity manager or no active network.
    return when (hasNetworkConnectivity) {
        true -> ""
        false -> context.getString(Strings.networkWithoutInternet)
        null -> context.getString(Strings.noNetwork)
    }
}

/**
 * Adds the screen at the IssueDetection route and passes both callbacks through unchanged.
 */
fun NavGraphBuilder.contactUsIssueDetectionScreen(
    onBack: () -> Unit,
    onNavigate: (ContactUsRoute) -> Unit,
) {
    composable(ContactUsRoute.IssueDetection.route) {
        ContactUsIssueDetectionScreen(
            onBack = onBack,
            onNavigate = onNavigate,
        )
    }
}
