/*
 * Contract for an asynchronous diagnosis that exposes its type, progress state, full result text
 * and short result text.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.Context
import ui.preferences.CsvImportError

interface IssueDiagnosis {
    enum class DiagnosisState {
        InProgress,
        NoIssueFound,
        IssueFound,
    }

    val type: CsvImportError
    val state: DiagnosisState
    val diagnosis: String
    val briefDiagnosis: String

    suspend fun diagnose(context: Context)
}
