/*
 * Runs a diagnosis for a subscription that is not applying, holding its type, state and texts in
 * Compose state so that readers update as diagnose changes them. On the IO dispatcher, diagnose
 * marks the state InProgress and then reads laEnabled from PrefsStore. Both branches end in
 * NoIssueFound.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.format.laEnabled
import app.license.PrefsStore
import app.resources.Strings
import `in`.synoren.myportfolio.ui.preferences.IssueDiagnosis.DiagnosisState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.preferences.CsvImportError

class SubscriptionNotApplyingIssueDiagnosis(
    state: DiagnosisState, diagnosis: String, briefDiagnosis: String
) : IssueDiagnosis {

    /**
     * Declared as a val, so type is fixed at CsvImportError.SubscriptionNotApplying.
     */
    override val type by mutableStateOf(CsvImportError.SubscriptionNotApplying)
    override var state by mutableStateOf(state)
    override var diagnosis by mutableStateOf(diagnosis)
    override var briefDiagnosis by mutableStateOf(briefDiagnosis)

    override suspend fun diagnose(context: Context) {
        withContext(Dispatchers.IO) {
            state = DiagnosisState.InProgress
            diagnosis = context.getString(Strings.diagnosisInProgress)

            // Check whether there is a subscription.
            val store = PrefsStore(context)
            // When laEnabled is true, the text reports no subscription and a brief diagnosis is
            // set. Otherwise, briefDiagnosis keeps its constructor value.
            if (store.laEnabled) {
                diagnosis = context.getString(Strings.subscriptionNotApplyingNoSubscription)
                briefDiagnosis = "No subscription detected."
                state = DiagnosisState.NoIssueFound
            } else {
                state = DiagnosisState.NoIssueFound
                diagnosis = context.getString(Strings.noIssueFound)
            }
        }
    }
}
