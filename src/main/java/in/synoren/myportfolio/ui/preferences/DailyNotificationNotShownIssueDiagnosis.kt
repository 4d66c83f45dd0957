/*
 * Works out, in a fixed order, why the daily notification might not appear. Progress and outcome
 * are published through Compose state so an observing UI recomposes. Each check that explains the
 * missing notification stops the run. A disabled setting or blocked notifications are reported as
 * NoIssueFound, and only unscheduled background work is reported as IssueFound. The whole run
 * happens on Dispatchers.Default.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.format.getDefaultPreferences
import app.format.laEnabled
import app.format.isDailyNotificationEnabled
import app.license.PrefsStore
import app.resources.Strings
import `in`.synoren.myportfolio.service.BackgroundUpdateWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.preferences.CsvImportError

internal class DailyNotificationNotShownIssueDiagnosis(
    state: IssueDiagnosis.DiagnosisState,
    diagnosis: String,
    briefDiagnosis: String
) : IssueDiagnosis {
    override val type by mutableStateOf(CsvImportError.DailyNotificationNotShown)
    /**
     * The constructor values only seed these states, so a caller can show an earlier result before
     * diagnose runs again.
     */
    override var state by mutableStateOf(state)
    override var diagnosis by mutableStateOf(diagnosis)
    override var briefDiagnosis by mutableStateOf(briefDiagnosis)

    /**
     * These state writes happen on a Default dispatcher thread, not the main thread.
     */
    override suspend fun diagnose(context: Context) = withContext(Dispatchers.Default) {
        // briefDiagnosis is not reset here. Every path that ends the run sets it.
        state = IssueDiagnosis.DiagnosisState.InProgress
        diagnosis = context.getString(Strings.diagnosisInProgress)
        // When laEnabled is true, the run stops at once with the no-subscription message and skips
        // every later check.
        if (PrefsStore(context).laEnabled) {
            diagnosis = context.getString(Strings.diagnosisNoSubscription)
            briefDiagnosis = "No subscription detected."
            state = IssueDiagnosis.DiagnosisState.NoIssueFound
            return@withContext
        }
        if (!getDefaultPreferences(context).isDailyNotificationEnabled()) {
            diagnosis = context.getString(Strings.diagnosisDailyNotificationDisabled)
            briefDiagnosis = "Feature disabled."
            state = IssueDiagnosis.DiagnosisState.NoIssueFound
            return@withContext
        }
        // areNotificationsEnabled needs API 24. If the system service is missing, this check is
        // skipped rather than treated as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            if (notificationManager != null
                && !notificationManager.areNotificationsEnabled()
            ) {
                diagnosis = context.getString(Strings.diagnosisNotificationsDisabled)
                briefDiagnosis = "Notifications disabled."
                state = IssueDiagnosis.DiagnosisState.NoIssueFound
                return@withContext
            }
        }
        // Notification channels only exist from API 26, so older devices skip straight to the
        // scheduling check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (BackgroundUpdateWorker.isChannelBlocked(context)) {
                diagnosis = context.getString(
                    Strings.diagnosisNotificationChannelDisabled,
                    context.getString(Strings.notificationChannelName)
                )
                briefDiagnosis = "Notification channel disabled."
                state = IssueDiagnosis.DiagnosisState.NoIssueFound
                return@withContext
            }
        }
        // Reaching this point means no user-facing switch blocks the notification. Missing
        // scheduled work is then the only result reported as a real issue.
        if (!BackgroundUpdateWorker.isWorkScheduled(context)) {
            diagnosis = context.getString(Strings.diagnosisBackgroundUpdateNotScheduled)
            briefDiagnosis = "Background update not scheduled."
            state = IssueDiagnosis.DiagnosisState.IssueFound
            return@withContext
        }
        // Here the state is set before the texts, whereas the early exits set the texts first.
        state = IssueDiagnosis.DiagnosisState.NoIssueFound
        diagnosis = context.getString(Strings.diagnosisDailyNotificationOk)
        briefDiagnosis = context.getString(Strings.noIssueFound)
    }
}
