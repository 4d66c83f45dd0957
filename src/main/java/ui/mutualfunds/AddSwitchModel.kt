/*
 * Collects the fields of a switch from one mutual fund scheme into another and records it.
 * Assigning a source or target scheme id other than -1 loads that scheme's name and code, and the
 * source's units in hand, from the database, then sets loading to true. addSwitch sends every
 * field to the database in one call and publishes the outcome in switchResultLiveData.
 */
package ui.mutualfunds

import app.nav.NavViewModel.MutualFundScheme
import app.format.formatIsoDate
import app.format.getApplicationContext
import app.format.getDouble
import app.format.getString
import app.format.today
import app.license.AssetType
import app.license.BackgroundTasks
import app.portfolio.Result
import app.portfolio.getDatabase
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.joda.time.LocalDate

class AddSwitchModel(application: Application) : AndroidViewModel(application) {
    var sourceOption: MutualFundScheme? = null
    var targetOption: MutualFundScheme? = null
    var unitsInHand = 0.0
    var switchUnits = 0.0
    var switchAmount = 0.0
    var switchFee = 0.0
    var switchValue = 0.0
    var exitLoad = 0.0
    var taxRate = 0.0
    var isSwitchAll = false
    var isSellAll = false
    var isProcessing = false
    /**
     * The source lookup reads this value, so it must be assigned before sourceSchemeId; -1 means
     * unset.
     */
    var sourceFolioId = -1L
    /**
     * -1 means no scheme is chosen and skips the lookup; any other value starts a fresh load each
     * time it is assigned.
     */
    var sourceSchemeId = -1L
        set(value) {
            field = value
            if (value != -1L) loadSourceSchemeDetails()
        }
    var sourceSchemeName: String=""
    var sourceSchemeCode: String=""
    var targetSchemeId = -1L
        set(value) {
            field = value
            if (value != -1L) loadTargetSchemeDetails()
        }
    var targetSchemeName: String =""
    var targetSchemeCode: String =""
    var switchDate: LocalDate = today()
    val loading = MutableLiveData<Boolean>()
    val switchResultLiveData = MutableLiveData<Result>()
    private fun loadSourceSchemeDetails() = viewModelScope.launch {
        getApplication<Application>().getDatabase().mutualFunds.queryUnitsInHand(sourceFolioId, sourceSchemeId).use {
            if (it.moveToFirst()) {
                sourceSchemeName = it.getString("sc_name")
                sourceSchemeCode = it.getString("sc_code")
                // Like the name and code, this keeps its previous value when the query returns no
                // row.
                unitsInHand = it.getDouble("sc_v_units_in_hand")
            }
        }
        // This is set even when no row was found, so observers refresh either way.
        loading.value = true
    }

    private fun loadTargetSchemeDetails() = viewModelScope.launch {
        getApplication<Application>().getDatabase().mutualFunds.getSchemeName(targetSchemeId).use {
            if (it.moveToFirst()) {
                targetSchemeName = it.getString("sc_name")
                targetSchemeCode = it.getString("sc_code")
            }
        }
        loading.value = true
    }

    fun addSwitch() = viewModelScope.launch {
        // Ignore repeated submissions while a switch is being saved
        if(isProcessing) return@launch
        isProcessing = true
        val result = getApplication<Application>().getDatabase().mutualFunds.addSwitch(sourceFolioId, sourceSchemeId, switchDate.formatIsoDate(), unitsInHand, switchUnits, switchAmount, switchFee, targetSchemeId, switchValue, exitLoad, taxRate)
        // Refresh mutual fund prices once the switch has been recorded
        if(result.isSuccess) BackgroundTasks.updatePrices(getApplicationContext(), AssetType.MutualFunds, true)

        // A failed save is published as well, so observers need to check isSuccess; the value is
        // posted before isProcessing is cleared.
        switchResultLiveData.value = result
        isProcessing = false
    }
}
