/*
 * Singleton placeholder for an import with no error. Its type is None, its state is fixed at
 * NoIssueFound, and both texts stay empty because no code here writes them.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import `in`.synoren.myportfolio.ui.preferences.IssueDiagnosis.DiagnosisState
import ui.preferences.CsvImportError

object NoIssueDiagnosis : IssueDiagnosis {

    private val issueType = mutableStateOf(CsvImportError.None)
    override val type get() = issueType.value

    private val stateHolder = mutableStateOf(DiagnosisState.NoIssueFound)
    override val state get() = stateHolder.value

    private val diagnosisHolder = mutableStateOf("")
    override val diagnosis get() = diagnosisHolder.value

    private val briefDiagnosisHolder = mutableStateOf("")
    override val briefDiagnosis get() = briefDiagnosisHolder.value

    /**
     * This does nothing, so callers always read the starting values above.
     */
    override suspend fun diagnose(context: Context) {
        // NOP
    }
}
