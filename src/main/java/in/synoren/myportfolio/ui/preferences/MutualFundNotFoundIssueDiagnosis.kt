/*
 * Singleton diagnosis for CSV imports that failed because a mutual fund was not found. Its type,
 * state and texts are held in Compose state, so readers of them recompose when they change. The
 * state starts as InProgress, and the brief diagnosis stays empty.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import `in`.synoren.myportfolio.ui.preferences.IssueDiagnosis.DiagnosisState
import ui.preferences.CsvImportError
import app.license.BackgroundTasks
import app.resources.Strings

object MutualFundNotFoundIssueDiagnosis : IssueDiagnosis {

    private val issueType = mutableStateOf(CsvImportError.MutualFundNotFound)
    override val type get() = issueType.value

    private val stateHolder = mutableStateOf(DiagnosisState.InProgress)
    override val state get() = stateHolder.value
    fun setState(state: DiagnosisState) {
        stateHolder.value = state
    }

    private val diagnosisHolder = mutableStateOf("")
    override val diagnosis get() = diagnosisHolder.value
    fun setDiagnosis(diagnosis: String) {
        diagnosisHolder.value = diagnosis
    }

    private val briefDiagnosisHolder = mutableStateOf("")
    override val briefDiagnosis get() = briefDiagnosisHolder.value

    /**
     * Because this is an object, all callers share one state. diagnose never resets that state to
     * InProgress, so a second call shows the earlier result until the sync returns.
     */
    override suspend fun diagnose(context: Context) {
        // Mutual fund not found
        BackgroundTasks.syncLists(context)
        // This is set only after syncLists returns, so the state stays InProgress while the sync
        // suspends.
        setState(DiagnosisState.IssueFound)
        setDiagnosis(context.getString(Strings.mutualFundNotFoundDiagnosis))
    }
}
