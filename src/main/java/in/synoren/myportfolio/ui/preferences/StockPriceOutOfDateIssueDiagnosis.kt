/*
 * Diagnoses stale stock prices by running checks in order and stopping at the first one that
 * explains the problem. Unlike the singletons, each instance takes its starting state and texts
 * from the constructor and can set a brief diagnosis. diagnose checks the connection, then the
 * content version, and then attempts a price update.
 */
package `in`.synoren.myportfolio.ui.preferences

import android.content.Context
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import `in`.synoren.myportfolio.ui.preferences.IssueDiagnosis.DiagnosisState
import ui.preferences.CsvImportError
import app.resources.Strings
import app.stocks2.StocksLatestPrices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StockPriceOutOfDateIssueDiagnosis(
    state: IssueDiagnosis.DiagnosisState,
    diagnosis: String,
    briefDiagnosis: String
) : IssueDiagnosis {

    private val issueType = mutableStateOf(CsvImportError.StockPriceOutOfDate)
    override val type get() = issueType.value

    private val stateHolder = mutableStateOf(state)
    override val state get() = stateHolder.value
    fun setState(state: DiagnosisState) {
        stateHolder.value = state
    }

    private val diagnosisHolder = mutableStateOf(diagnosis)
    override val diagnosis get() = diagnosisHolder.value
    fun setDiagnosis(diagnosis: String) {
        diagnosisHolder.value = diagnosis
    }

    private val briefDiagnosisHolder = mutableStateOf(briefDiagnosis)
    override val briefDiagnosis get() = briefDiagnosisHolder.value
    fun setBriefDiagnosis(briefDiagnosis: String) {
        briefDiagnosisHolder.value = briefDiagnosis
    }

    override suspend fun diagnose(context: Context) {
        // All writes happen on an IO thread. Each return@withContext leaves only this block, which
        // ends diagnose with the values last set.
        withContext(Dispatchers.IO) {
            setState(DiagnosisState.InProgress)
            setDiagnosis(context.getString(Strings.stockPriceCheckInProgress))

            // The connection check runs only on API 23 and above; older devices go straight to the
            // version check. A non-empty message ends the run as IssueFound.
            if (Build.VERSION.SDK_INT >= 23) {

                val connectionMessage = getConnectionMessage(context)
                if (connectionMessage.isNotEmpty()) {
                    setDiagnosis(connectionMessage)
                    setBriefDiagnosis(connectionMessage)
                    setState(DiagnosisState.IssueFound)
                    return@withContext
                }
            }

            // A non-null pair ends the run: its second part becomes the full text, and its first
            // part becomes the brief one.
            fetchContentVersion(context)?.also { pair ->
                setDiagnosis(pair.second)
                setBriefDiagnosis(pair.first)
                setState(DiagnosisState.IssueFound)
                return@withContext
            }

            if (StocksLatestPrices.update(context, ignoreCache = false, useNetwork = true)) {
                // It worked! No further issues.
                setState(DiagnosisState.NoIssueFound)
                setDiagnosis(context.getString(Strings.stockPriceUpdateSucceeded))
                setBriefDiagnosis(context.getString(Strings.noIssueFound))
            } else {
                setDiagnosis(context.getString(Strings.stockPriceUpdateFailed))
                // On failure, the brief text is the toString form of the pending-updates result.
                setBriefDiagnosis(StocksLatestPrices.pendingUpdates(context, ignoreCache = false).toString())
                setState(DiagnosisState.IssueFound)
            }
        }
    }
}
