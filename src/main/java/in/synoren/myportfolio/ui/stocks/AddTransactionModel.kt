/*
 * Holds the form state for adding or editing a stock purchase, sale, bonus issue or dividend, and
 * writes it to the stocks database. Each editable field is read from and mirrored into the
 * SavedStateHandle under a fixed key, so values survive recreation. Assigning a real transactionId
 * loads that row into the fields, and that assignment of stockId in turn loads the stock's name.
 * saveTransaction chooses the database call from task and publishes its Result through result.
 */
package `in`.synoren.myportfolio.ui.stocks

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import app.format.formatIsoDate
import app.format.getDate
import app.format.getDouble
import app.format.getLong
import app.format.getString
import app.format.today
import app.license.AssetType
import app.license.BackgroundTasks
import app.portfolio.Result
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

class AddTransactionModel(application: Application, private val savedState: SavedStateHandle) : AndroidViewModel(application) {
    // Set while a save is running, so a second save is ignored
    private var updating = savedState.get<Boolean>("in.synoren.myportfolio.extra.updating_db") ?: false
    private fun setUpdating(x: Boolean) {
        updating = x
        savedState["in.synoren.myportfolio.extra.updating_db"] = x
    }
    val isUpdating: Boolean
        get() = updating

    /**
     * Property initialisers read saved values directly without running the setters, so
     * constructing the model never starts loadStockDetails or loadTransaction; only a later
     * assignment does. Missing keys fall back to NewPurchase, -1 ids, an empty name, today and
     * zero amounts.
     */
    var task = savedState.get<AddTransactionFragment.Task>("in.synoren.myportfolio.extra.task")
                ?: AddTransactionFragment.Task.NewPurchase
        set(value) {
            field = value
            savedState.set("in.synoren.myportfolio.extra.task", value)
        }

    var poId = savedState.get<Long>("po_id") ?: -1L
        set(value) {
            field = value
            savedState.set("po_id", value)
        }

    var stockId = savedState.get<Long>("st_id") ?: -1L
        set(value) {
            field = value
            savedState.set("st_id", value)
            // -1 is the no-stock marker used throughout; any other value starts an asynchronous
            // name lookup.
            if (value != -1L)
                loadStockDetails()
        }

    var stockName = savedState.get<String>("st_name") ?: ""
        set(value) {
            field = value
            savedState.set("st_name", value)
        }

    var transactionDate = savedState.get<LocalDate>("ts_date") ?: today()
        set(value) {
            field = value
            savedState.set("ts_date", value)
        }

    var units = savedState.get<Double>("ts_units") ?: 0.0
        set(value) {
            field = value
            savedState.set("ts_units", value)
        }

    var price = savedState.get<Double>("ts_price") ?: 0.0
        set(value) {
            field = value
            savedState.set("ts_price", value)
        }

    var charges = savedState.get<Double>("ts_charges") ?: 0.0
        set(value) {
            field = value
            savedState.set("ts_charges", value)
        }

    var amount = savedState.get<Double>("ts_amount") ?: 0.0
        set(value) {
            field = value
            savedState.set("ts_amount", value)
        }

    /**
     * Stays false until a load finds its row, and is kept in saved state, so it is not reset when
     * the model is recreated.
     */
    val initialised = savedState.getLiveData("in.synoren.myportfolio.extra.initialised", false)

    fun saveTransaction() = viewModelScope.launch {
        if (isUpdating)
            return@launch

        setUpdating(true)

        val db = getApplication<Application>().getDatabase().stocks
        val dt = transactionDate.formatIsoDate()
        // The when is an expression, so it must cover every Task, and a new Task value needs a
        // branch here. Argument order differs between calls: for example, addSale takes units
        // first while addPurchase takes amount first.
        val result = when (task) {
            AddTransactionFragment.Task.NewPurchase -> db.addPurchase(poId, stockId, dt, amount,
                    charges, price, units)
            AddTransactionFragment.Task.EditPurchase -> db.updatePurchase(transactionId, dt, amount, charges, price, units)
            AddTransactionFragment.Task.NewSale -> db.addSale(poId, stockId, dt, units, price, charges, amount)
            AddTransactionFragment.Task.EditSale -> db.updateSale(transactionId, dt, amount, charges, price, units)
            AddTransactionFragment.Task.NewBonusIssue -> db.addBonus(poId, stockId, dt, units)
            AddTransactionFragment.Task.EditBonusIssue -> db.updateBonus(transactionId, dt, units)
            AddTransactionFragment.Task.NewDividend -> db.addDividend(poId, stockId, dt, amount)
            AddTransactionFragment.Task.EditDividend -> db.updateDividend(transactionId, dt, amount)
        }

        if (task == AddTransactionFragment.Task.NewPurchase && result.isSuccess)
            BackgroundTasks.updatePricesAsync(getApplication(), AssetType.Stocks, true)

        // The qualified name selects the LiveData property, because the local val result shadows
        // it here.
        this@AddTransactionModel.result.value = result
        setUpdating(false)
    }

    private fun loadStockDetails() = viewModelScope.launch {
        val stockName = withContext(Dispatchers.IO) {
            val cursor = getApplication<Application>().getDatabase().stocks.getStockById(stockId)
            cursor.use {
                if (it.moveToFirst())
                    it.getString("st_name")
                else
                    null
            }
        }

        // If the stock row is missing, the previous name is kept, yet initialised is still set to
        // true.
        stockName?.let { this@AddTransactionModel.stockName = it }
        initialised.value = true
    }

    private fun loadTransaction() = viewModelScope.launch {
        val cursor = getApplication<Application>().getDatabase().stocks.getTransactionDetails(transactionId)
        cursor.use {
            // If no row matches, the fields stay as they were and this load does not set
            // initialised.
            if (cursor.moveToFirst()) {
                poId = cursor.getLong("ts_po_id")
                // Assigning stockId here also launches loadStockDetails, which fills stockName and
                // sets initialised a second time.
                stockId = cursor.getLong("st_id")
                transactionDate = cursor.getDate("ts_date")
                units = cursor.getDouble("ts_units")
                price = cursor.getDouble("ts_price")
                charges = cursor.getDouble("ts_charges")
                amount = cursor.getDouble("ts_amount")
                initialised.value = true
            }
        }
    }

    val result = MutableLiveData<Result>()

    /**
     * Any value other than -1 loads that transaction into the form; edit intents supply it under
     * ts_id.
     */
    var transactionId = savedState.get<Long>("ts_id") ?: -1L
        set(value) {
            field = value
            savedState.set("ts_id", value)
            if (value != -1L)
                loadTransaction()
        }
}
