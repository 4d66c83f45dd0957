/*
 * Checks why mutual fund NAVs may be stale. The checks run in order: connectivity, then content
 * version, then a forced update, then held schemes still lacking that version. The first failing
 * check sets IssueFound with its message and stops. Otherwise the run ends with NoIssueFound.
 * State is held in Compose state so observers recompose, and the work runs on Dispatchers.Default.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.mutualfunds.DatabaseVersionFetcher
import app.mutualfunds.LatestNav
import app.portfolio.getDatabase
import app.resources.Strings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.preferences.CsvImportError

internal class MutualFundNavOutOfDateIssueDiagnosis(
    state: IssueDiagnosis.DiagnosisState,
    diagnosis: String,
    briefDiagnosis: String
) : IssueDiagnosis {
    override val type by mutableStateOf(CsvImportError.MutualFundNavOutOfDate)
    override var state by mutableStateOf(state)
    override var diagnosis by mutableStateOf(diagnosis)
    override var briefDiagnosis by mutableStateOf(briefDiagnosis)

    override suspend fun diagnose(context: Context) = withContext(Dispatchers.Default) {
        // briefDiagnosis is not reset here. Every path that ends the run sets it.
        state = IssueDiagnosis.DiagnosisState.InProgress
        diagnosis = context.getString(Strings.diagnosisInProgress)
        // The connectivity check runs only on API 23 and later. A non-empty message means a
        // problem, and that same text fills both the full and the brief result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getConnectionMessage(context).let {
                if (it.isNotEmpty()) {
                    diagnosis = it
                    briefDiagnosis = it
                    state = IssueDiagnosis.DiagnosisState.IssueFound
                    return@withContext
                }
            }
        }
        (fetchContentVersion(context = context)).let {
            if (it != null) {
                diagnosis = it.second
                briefDiagnosis = it.first
                state = IssueDiagnosis.DiagnosisState.IssueFound
                return@withContext
            }
        }
        // The check only continues when the forced update reports failure. In that case the
        // content version is fetched again to tell server trouble apart from stale data.
        if (!LatestNav.updateAll(context, true)) {
            val contentVersion = DatabaseVersionFetcher.fetchDatabaseContentVersion(context, true)
            // -1L is the value treated as "server unreachable". Any other value is used as the
            // version to compare holdings against.
            if (contentVersion == -1L) {
                diagnosis = context.getString(Strings.diagnosisServerUnreachable)
                briefDiagnosis = "Could not connect to server."
                state = IssueDiagnosis.DiagnosisState.IssueFound
                return@withContext
            }
            // Scheme codes that have holdings but lack this version count as stale. The brief text
            // is the list's default toString, bracketed and comma-separated.
            val schemes = context.getDatabase().mutualFunds.getSchemeCodesWithHoldings(contentVersion, null)
            if (schemes.isNotEmpty()) {
                diagnosis = context.getString(Strings.diagnosisNavOutOfDate)
                briefDiagnosis = schemes.toString()
                state = IssueDiagnosis.DiagnosisState.IssueFound
                return@withContext
            }
        }
        // Reached when the update succeeded or when no held scheme lags behind the fetched
        // version.
        state = IssueDiagnosis.DiagnosisState.NoIssueFound
        diagnosis = context.getString(Strings.diagnosisNavUpToDate)
        briefDiagnosis = context.getString(Strings.noIssueFound)
    }
}
