/*
 * Diagnoses a widget that is not updating, exposing type, state and texts as Compose state that
 * diagnose rewrites as it runs. On the IO dispatcher, diagnose sets InProgress, then checks
 * laEnabled in PrefsStore. Only when laEnabled is false does it check whether
 * BackgroundUpdateWorker has work scheduled. Only an unscheduled background update yields
 * IssueFound; both other outcomes end in NoIssueFound.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.format.laEnabled
import app.license.PrefsStore
import app.resources.Strings
import `in`.synoren.myportfolio.service.BackgroundUpdateWorker
import `in`.synoren.myportfolio.ui.preferences.IssueDiagnosis.DiagnosisState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.preferences.CsvImportError

class WidgetNotUpdatingIssueDiagnosis(
    state: DiagnosisState, diagnosis: String, briefDiagnosis: String
) : IssueDiagnosis {

    override val type by mutableStateOf(CsvImportError.WidgetNotUpdating)
    override var state by mutableStateOf(state)
    override var diagnosis by mutableStateOf(diagnosis)
    override var briefDiagnosis by mutableStateOf(briefDiagnosis)

    override suspend fun diagnose(context: Context) {
        withContext(Dispatchers.IO) {
            // InProgress is set before any check, so anything observing state sees progress while
            // PrefsStore and the work schedule are read.
            state = DiagnosisState.InProgress
            diagnosis = context.getString(Strings.diagnosisInProgress)

            // Check whether there is a subscription.
            val store = PrefsStore(context)
            if (store.laEnabled) {
                diagnosis = context.getString(Strings.widgetNotUpdatingNoSubscription)
                briefDiagnosis = "No subscription detected."
                state = DiagnosisState.NoIssueFound
            } else {
                // The background schedule is checked only when laEnabled is false.
                if (BackgroundUpdateWorker.isWorkScheduled(context)) {
                    state = DiagnosisState.NoIssueFound
                    diagnosis = context.getString(Strings.noIssueFound)
                    // In this branch, briefDiagnosis repeats the full noIssueFound text.
                    briefDiagnosis = diagnosis
                } else {
                    // Trace: laEnabled false with no scheduled work gives IssueFound with the
                    // backgroundUpdateNotScheduled text.
                    diagnosis = context.getString(Strings.backgroundUpdateNotScheduled)
                    briefDiagnosis = "Background update not scheduled."
                    state = DiagnosisState.IssueFound
                }
            }
        }
    }
}
