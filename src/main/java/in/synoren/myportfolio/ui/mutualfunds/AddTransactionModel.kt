/*
 * Keeps the state of a mutual fund transaction form across process death by writing most form
 * fields into a SavedStateHandle, loads scheme or transaction details from the database when an id
 * is assigned, and saves the form with one database call chosen by the task. Assigning
 * transactionId launches loadTransaction, which assigns schemeId and so launches loadSchemeDetails
 * as a second coroutine. saveTransaction publishes its outcome in saveResult, and updatingDb makes
 * it drop saves that overlap a write in progress.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import `in`.synoren.myportfolio.ui.mutualfunds.AddTransactionFragment.Task
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.format.getApplicationContext
import app.format.getDate
import app.format.getDouble
import app.format.getLong
import app.format.getString
import app.format.today
import app.license.AssetType
import app.license.BackgroundTasks
import app.portfolio.Result
import app.portfolio.getDatabase
import app.nav.NavViewModel
import `in`.synoren.myportfolio.ui.Destination
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.joda.time.LocalDate

class AddTransactionModel(application: Application, private val savedState: SavedStateHandle) : AndroidViewModel(application) {
    /**
     * Falls back to NewInvestment when nothing was saved; the setter writes through so a recreated
     * model keeps the same task.
     */
    var task = savedState.get<Task>("in.synoren.myportfolio.extra.task") ?: Task.NewInvestment
        set(value) {
            field = value
            savedState["in.synoren.myportfolio.extra.task"] = value
        }

    /**
     * -1 marks an id that has not been set; ids read back from saved state go through the
     * initialiser, not the setter, so restoring them loads nothing.
     */
    var portfolioId: Long = savedState.get<Long>("po_id") ?: -1L
        set(value) {
            field = value
            savedState["po_id"] = value
        }

    var schemeId: Long = (savedState.get<Long>("sc_id") ?: -1L)
        set(value) {
            field = value
            savedState["sc_id"] = value
            // Assigning -1 skips the load, but assigning the same real id again reloads the
            // scheme.
            if (value != -1L) {
                loadSchemeDetails()
            }
        }

    var transactionId = savedState.get<Long>("tr_id") ?: -1L
        set(value) {
            field = value
            savedState["tr_id"] = value
            // The loaded row sets schemeId, so the scheme name and code are filled in by a later
            // coroutine, not by this one.
            if (value != -1L) {
                loadTransaction()
            }
        }

    var schemeName = savedState.get<String>("sc_name") ?: ""
        set(value) {
            field = value
            savedState["sc_name"] = value
        }

    var schemeCode = savedState.get<String>("sc_code") ?: ""
        set(value) {
            field = value
            savedState["sc_code"] = value
        }

    var transactionDate = savedState.get<LocalDate>("tr_date") ?: today()
        set(value) {
            field = value
            savedState["tr_date"] = value
        }

    var units: Double = savedState.get<Double>("tr_units") ?: 0.0
        set(value) {
            field = value
            savedState["tr_units"] = value
        }

    var nav: Double = savedState.get<Double>("tr_nav") ?: 0.0
        set(value) {
            field = value
            savedState["tr_nav"] = value
        }

    var charges: Double = savedState.get<Double>("tr_charges") ?: 0.0
        set(value) {
            field = value
            savedState["tr_charges"] = value
        }

    var amount: Double = savedState.get<Double>("tr_amount") ?: 0.0
        set(value) {
            field = value
            savedState["tr_amount"] = value
        }

    /**
     * Backed by saved state, so once true it stays true after recreation, when the property
     * initialisers restore the fields without running any load.
     */
    val initialised: MutableLiveData<Boolean> = savedState.getLiveData("in.synoren.myportfolio.extra.initialised", false)

    var updatingDb = savedState.get<Boolean>("in.synoren.myportfolio.extra.updating_db") ?: false
        private set(value) {
            field = value
            savedState["in.synoren.myportfolio.extra.updating_db"] = value
        }

    /**
     * Held only in memory, unlike the form fields, so a result is not restored with the rest of
     * the state.
     */
    val saveResult = MutableLiveData<Result>()

    /**
     * Not saved; it becomes true only when loadTransaction finds a row.
     */
    var transactionLoaded: Boolean = false

    var destination: Destination? = null

    /** The NAVs loaded for the scheme and date, kept for the NAV picker. */
    var scheme: NavViewModel.MutualFundScheme? = null

    private fun loadSchemeDetails(): Job = viewModelScope.launch {
        val database = getApplication<Application>().getDatabase().mutualFunds
        // use closes the cursor; when no row matches, schemeName and schemeCode keep their earlier
        // values but initialised is still set to true.
        database.getSchemeName(schemeId).use { cursor ->
            if (cursor.moveToFirst()) {
                schemeName = cursor.getString("sc_name")
                schemeCode = cursor.getString("sc_code")
            }
        }
        initialised.value = true
    }

    private fun loadTransaction(): Job = viewModelScope.launch {
        val database = getApplication<Application>().getDatabase().mutualFunds
        // When no row matches, this coroutine leaves initialised and transactionLoaded unchanged.
        database.loadTransactionsCursor(transactionId).use { cursor ->
            if (cursor.moveToFirst()) {
                // Each assignment goes through its setter, so every loaded value is also written
                // to saved state.
                portfolioId = cursor.getLong("tr_po_id")
                schemeId = cursor.getLong("sc_id")
                transactionDate = cursor.getDate("tr_date")
                units = cursor.getDouble("tr_units")
                nav = cursor.getDouble("tr_nav")
                charges = cursor.getDouble("tr_charges")
                amount = cursor.getDouble("tr_amount")
                transactionLoaded = true
                initialised.value = true
            }
        }
    }

    fun saveTransaction(): Job = viewModelScope.launch {
        // Ignore repeated saves while a write is still in progress
        if (updatingDb) {
            return@launch
        }
        // Set before the database call, so a second save launched while this one is still running
        // returns early at the check above.
        updatingDb = true
        val database = getApplication<Application>().getDatabase().mutualFunds
        val result = when (task) {
            Task.NewInvestment -> {
                val result = database.addInvestment(
                    portfolioId,
                    schemeId,
                    transactionDate,
                    amount,
                    charges,
                    nav,
                    units
                )
                // Only a successful new investment starts a price refresh; edits, redemptions and
                // dividends never do.
                if (result.isSuccess) {
                    BackgroundTasks.updatePricesAsync(
                        getApplicationContext(),
                        AssetType.MutualFunds,
                        true
                    )
                }
                result
            }

            Task.EditInvestment -> {
                database.updateInvestment(
                    transactionId,
                    transactionDate,
                    amount,
                    charges,
                    nav,
                    units
                )
            }

            Task.NewRedemption -> {
                // The argument order here is units, nav, charges, amount, the reverse of the
                // investment calls, so keep it matched to each method when changing the fields.
                database.addRedemption(
                    portfolioId,
                    schemeId,
                    transactionDate,
                    units,
                    nav,
                    charges,
                    amount
                )
            }

            Task.EditRedemption -> {
                database.updateRedemption(
                    transactionId,
                    transactionDate,
                    amount,
                    charges,
                    nav,
                    units
                )
            }

            Task.NewDividendReinvestment -> {
                // Only units and nav are passed; amount and charges are not stored for a
                // reinvestment.
                database.addDividendReinvestment(
                    portfolioId,
                    schemeId,
                    transactionDate,
                    units,
                    nav
                )
            }

            Task.EditDividendReinvestment -> {
                database.updateDividendReinvestment(transactionId, transactionDate, nav, units, true)
            }

            Task.NewDividendPayout -> {
                // A payout stores only its amount; units, nav and charges are ignored.
                database.addDividendPayout(portfolioId, schemeId, transactionDate, amount)
            }

            Task.EditDividendPayout -> {
                database.updateDividendPayout(transactionId, transactionDate, amount)
            }
        }
        // The result is published before updatingDb is cleared, so an observer reacting to it
        // still sees a write in progress.
        saveResult.value = result
        updatingDb = false
    }
}
