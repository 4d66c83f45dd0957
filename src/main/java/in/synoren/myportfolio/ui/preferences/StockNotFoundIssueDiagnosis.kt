/*
 * Singleton diagnosis for imports that failed because a stock was not found, with its values held
 * in Compose state. diagnose first awaits the background list sync, then marks the issue found
 * with a localized explanation. The brief diagnosis is never written.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import `in`.synoren.myportfolio.ui.preferences.IssueDiagnosis.DiagnosisState
import ui.preferences.CsvImportError
import app.license.BackgroundTasks
import app.resources.Strings

object StockNotFoundIssueDiagnosis : IssueDiagnosis {

    private val issueType = mutableStateOf(CsvImportError.StockNotFound)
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
     * The state is not reset before the sync, so on repeat calls it keeps IssueFound from the last
     * run while syncLists suspends.
     */
    override suspend fun diagnose(context: Context) {
        // Stock not found
        BackgroundTasks.syncLists(context)
        setState(DiagnosisState.IssueFound)
        setDiagnosis(context.getString(Strings.stockNotFoundDiagnosis))
    }
}
