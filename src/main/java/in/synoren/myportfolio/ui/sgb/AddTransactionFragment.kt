/*
 * A form screen for entering a new purchase or sale of a bond, or for editing an existing one. The
 * fragment reads the task and ids from its arguments and hands them to the nested Model. The
 * Model's property setters start coroutine loads, which publish the transaction record and the
 * bond details through LiveData; the fragment observes these and fills its fields. Text watchers
 * keep the amount and charges consistent with units and price. Submitting checks the fields and
 * asks the Model to save; the result comes back through stockLiveData, shows a toast and closes
 * the activity on success.
 */
package `in`.synoren.myportfolio.ui.sgb

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.FilterQueryProvider
import android.widget.SimpleCursorAdapter
import android.widget.SimpleCursorAdapter.CursorToStringConverter
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import app.format.dashDateFormatter
import app.format.istZone
import app.format.longDateFormatter
import app.format.numberFormat
import app.format.parseLocalDateOrDefault
import app.format.parseLocalDateOrNull
import app.format.roundHalfUp
import app.format.toEpochMillis
import app.format.today
import app.resources.MyActivity
import androidx.core.view.ViewCompat
import `in`.synoren.myportfolio.R
import app.portfolio.Result
import app.portfolio.SgbTransactionDao
import app.portfolio.TransactionRepository
import app.portfolio.getDatabase

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.joda.time.LocalDate

import java.math.BigDecimal

/**
 * Save stays disabled until bond details have loaded, because sgbSelected is only set by
 * fillSgbDetails and onPrepareOptionsMenu reads it.
 */
class AddTransactionFragment : Fragment() {
    private lateinit var model : Model
    /**
     * Becomes true once bond details are shown; this is what enables the save menu item.
     */
    private var sgbSelected = false
    private lateinit var tilStock : TextInputLayout
    private lateinit var tilDate : TextInputLayout
    private lateinit var tilCharges : TextInputLayout
    private lateinit var tilPrice : TextInputLayout
    private lateinit var tilUnits : TextInputLayout
    private lateinit var actvSgb : AutoCompleteTextView
    private lateinit var etDate : EditText
    private lateinit var etAmount : EditText
    private lateinit var etCharges : EditText
    private lateinit var etPrice : EditText
    private lateinit var etUnits : EditText

    private val initialisedKey = "sgb_initialised"
    /**
     * Chooses the title, the sign of charges in the amount, whether the bond can be changed, and
     * the transaction type that is saved.
     */
    private var task = Task.NewPurchase
    private val numberFormat = numberFormat(grouping = false, fractionDigits = 2)

    init {
        // Without this flag the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not
        // be called.
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Takes the flag from saved state when that state has the key; otherwise it keeps the
        // current value, which starts as false.
        sgbSelected = savedInstanceState?.getBoolean(initialisedKey) ?: sgbSelected

        // The Model is scoped to this fragment, so it outlives configuration changes along with
        // its loaded data and save job.
        model = ViewModelProvider(this)[Model::class.java]
        task = requireArguments().getSerializable("in.synoren.myportfolio.extra.task") as Task
        // Ids are pushed into the Model only on first creation, because each setter starts a
        // database load and the retained Model already holds them after a recreation.
        if (savedInstanceState == null) {
            val bundle = requireArguments()
            model.portfolioId = bundle.getLong("in.synoren.myportfolio.extra.portfolio_id", -1L)

            val transactionId = bundle.getLong("in.synoren.myportfolio.extra.transaction_id", -1L)
            // An edit supplies a transaction id, and its load sets stockId itself. Otherwise
            // stockId is set from the arguments, and -1 there makes the Model look up the latest
            // bond.
            if (transactionId != -1L) {
                model.transactionId = transactionId
            } else {
                model.stockId = bundle.getLong("in.synoren.myportfolio.extra.stock_id", -1L)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View {
        return inflater.inflate(R.layout.fragment_add_transaction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val appCompatActivity = (requireActivity() as MyActivity)

        appCompatActivity.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))

        appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tilStock = ViewCompat.requireViewById(view, R.id.til_sgb)
        tilDate = ViewCompat.requireViewById(view, R.id.til_date)
        tilDate.setEndIconOnClickListener {
            showDatePicker()
        }
        tilUnits = ViewCompat.requireViewById(view, R.id.til_units)
        tilPrice = ViewCompat.requireViewById(view, R.id.til_price)
        tilCharges = ViewCompat.requireViewById(view, R.id.til_charges)

        // The adapter starts with no cursor. The filter provider supplies one per typed
        // constraint, and the adapter binds the sgb_name column into text1 of each suggestion row.
        val adapter = SimpleCursorAdapter(
            context,
            R.layout.item_sgb_suggestion,
            null, arrayOf(
                "sgb_name"
            ), intArrayOf(
                android.R.id.text1
            ), 0
        )

        adapter.filterQueryProvider =
            FilterQueryProvider { constraint ->
                with(requireContext().getDatabase().sgb) {
                    // Runs on the filter's worker thread for each change in the typed text; the
                    // returned cursor replaces the adapter's current one.
                    searchSgbs(constraint.toString())
                }
            }
        adapter.cursorToStringConverter =
            CursorToStringConverter {
                // Supplies the text placed in the field when a suggestion is picked.
                it.getString(it.getColumnIndexOrThrow("sgb_name"))
            }

        actvSgb = ViewCompat.requireViewById(view, R.id.actv_sgb)

        // When editing, the bond is fixed by the loaded transaction, so the field is disabled and
        // gets no suggestions.
        if (task == Task.EditPurchase || task == Task.EditSale) {
            actvSgb.isEnabled = false
        }
        else {
            actvSgb.setAdapter(adapter)
            // The id passed here is the row id of the chosen cursor row. Assigning it to stockId
            // makes the Model load that bond's details.
            actvSgb.setOnItemClickListener { _, _, _, id ->
                model.stockId = id
            }
            actvSgb.isEnabled = true
        }

        etDate = ViewCompat.requireViewById(view, R.id.et_date)

        // Focused field shows the editable format, otherwise the long format
        etDate.setOnFocusChangeListener { view, hasFocus ->
            val dateString = (view as EditText).text.toString()
            // Only text that parses is reformatted; unparsable input is left as typed so the user
            // can correct it.
            val date = dateString.parseLocalDateOrNull()
            if (date != null) {
                val formatter =
                    if (hasFocus) dashDateFormatter
                    else longDateFormatter
                view.setText(formatter.print(date))
            }
        }

        etUnits = ViewCompat.requireViewById(view, R.id.et_units)
        etUnits.addTextChangedListener(unitsWatcher)

        etPrice = ViewCompat.requireViewById(view, R.id.et_price)
        etPrice.addTextChangedListener(priceWatcher)

        etCharges = ViewCompat.requireViewById(view, R.id.et_charges)
        etCharges.addTextChangedListener(chargesWatcher)

        // Pressing Done on the charges field submits the form, just as the save action does.
        etCharges.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitTransaction()
                return@setOnEditorActionListener true
            }
            else {
                false
            }
        }

        etAmount = ViewCompat.requireViewById(view, R.id.et_amount)
        etAmount.addTextChangedListener(amountWatcher)

        // Observers are tied to the view lifecycle, so they stop with the view and re-deliver the
        // current values when the view is recreated.
        model.detailsLiveData.observe(viewLifecycleOwner) {
            sgbDetails -> fillSgbDetails(sgbDetails)
        }

        model.transactionLiveData.observe(viewLifecycleOwner) {
            transaction -> fillTransaction(transaction)
        }

        model.stockLiveData.observe(viewLifecycleOwner) {
            // Receives the outcome of Model.saveTransaction.
            result -> showSaveResult(result)
        }
    }

    /**
     * Passing null to changeCursor also closes the last suggestion cursor, so it is not held once
     * the view is gone.
     */
    override fun onDestroyView() {
        (actvSgb.adapter as? SimpleCursorAdapter)?.changeCursor(null)
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Exhaustive over Task, so adding a task forces a title choice here.
        val titleId = when (task) {
            Task.NewPurchase -> R.string.new_purchase
            Task.EditPurchase -> R.string.edit_purchase
            Task.NewSale -> R.string.new_sale
            Task.EditSale -> R.string.edit_sale
        }

        activity?.setTitle(titleId)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.add_transaction, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up navigation is consumed even while a save is running; isIdle then only shows a
                // notice and the screen stays open.
                if (isIdle()) closeScreen()
                true
            }
            R.id.action_save -> {
                submitTransaction()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Runs again after fillSgbDetails calls invalidateOptionsMenu, which is how save becomes
        // enabled.
        menu.findItem(R.id.action_save).isEnabled = sgbSelected
    }

    private fun closeScreen() {
        activity?.finish()
    }

    /**
     * Each of the four watchers reports only which field changed; all derivation happens in
     * recalculate after the text has changed.
     */
    private val unitsWatcher = object : TextWatcher {
        override fun onTextChanged(
            charSequence: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
            recalculate(EditField.Units)
        }
    }

    private val priceWatcher = object : TextWatcher{
        override fun onTextChanged(
            charSequence: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun afterTextChanged(editable: Editable) {
            recalculate(EditField.Price)
        }
    }

    private val amountWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            recalculate(EditField.Amount)
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            charSequence: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
        }
    }

    private val chargesWatcher = object : TextWatcher {
        override fun afterTextChanged(editable: Editable) {
            recalculate(EditField.Charges)
        }

        override fun beforeTextChanged(
            charSequence: CharSequence,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(
            charSequence: CharSequence,
            start: Int,
            before: Int,
            count: Int
        ) {
        }
    }

    /**
     * Will be true if the fragment is idling without any ongoing save job
     */
    fun isIdle(): Boolean {
        // The notice needs a view, so nothing is shown when this is called after the view is
        // destroyed.
        if (model.saving) {
            if (view != null) {
                Snackbar.make(requireView(), "Please wait", Snackbar.LENGTH_LONG).show()
            }
        }
        return !model.saving
    }

    /**
     * Derives the amount from units, price and charges, or the charges from the amount
     */
    private fun recalculate(field: EditField) {
        // Blank or unparsable fields count as zero, so a partly filled form still produces a
        // value.
        val units = (etUnits.text.toString().toIntOrNull() ?: 0)
        val price = (etPrice.text.toString().toDoubleOrNull() ?: 0.0)
        val amount = (etAmount.text.toString().toDoubleOrNull() ?: 0.0)
        val charges = (etCharges.text.toString().toDoubleOrNull() ?: 0.0)

        // Example, purchase: 10 units at 5000.5 with charges 20 gives an amount of 50025. For a
        // sale the charges are subtracted. Editing the amount works the other way: a purchase
        // amount of 50100 with 10 units at 5000 gives charges of 100, while a sale gives units
        // times price minus amount.
        when (field) {
            EditField.Units, EditField.Price, EditField.Charges -> {
                val amountLong: BigDecimal =
                    when(task) {
                        Task.NewPurchase, Task.EditPurchase ->
                            (units * price + charges).roundHalfUp(2)
                        Task.NewSale, Task.EditSale ->
                            (units * price - charges).roundHalfUp(2)
                    }
                val amountValue = amountLong.toDouble()

                // The watcher is detached during the write, because otherwise setting the amount
                // would recalculate the charges, which would recalculate the amount again, and so
                // on without end.
                etAmount.removeTextChangedListener(amountWatcher)
                // A zero result clears the field rather than showing zero.
                etAmount.setText(if (amountValue == 0.0) "" else numberFormat.format(amountValue))
                etAmount.addTextChangedListener(amountWatcher)
            }
            EditField.Amount -> {
                val chargesBigDecimal: BigDecimal =
                    when(task) {
                        Task.NewPurchase, Task.EditPurchase ->
                            (amount - (units * price)).roundHalfUp(2)
                        Task.NewSale, Task.EditSale ->
                            ((units * price) - amount).roundHalfUp(2)
                    }
                val chargesValue = chargesBigDecimal.toDouble()

                // Same guard as for the amount: without it, the charges watcher would rewrite the
                // amount that the user is typing.
                etCharges.removeTextChangedListener(chargesWatcher)
                etCharges.setText(if (chargesValue == 0.0) "" else numberFormat.format(chargesValue))
                etCharges.addTextChangedListener(chargesWatcher)
            }
        }
    }

    private fun showDatePicker() {
        // The isAdded check is needed because parentFragmentManager throws when the fragment is
        // not attached. The tag lookup stops a second picker from opening on repeated taps.
        if (isAdded) {
            val fragmentManager = parentFragmentManager
            if (fragmentManager.findFragmentByTag("datePicker") == null) {
                // The picker opens on the date already typed, or on today when there is none. The
                // backward validator blocks future dates.
                val picker = MaterialDatePicker.Builder.datePicker()
                    .setSelection(
                        etDate.text.toString().parseLocalDateOrDefault(today()).toEpochMillis()
                    )
                    .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
                    .setCalendarConstraints(CalendarConstraints.Builder().setValidator(DateValidatorPointBackward.now()).build())
                    .build()

                picker.addOnPositiveButtonClickListener {
                    // The selection is converted into a local date in istZone before it is printed
                    // in the editable dash format.
                    etDate.setText(
                        dashDateFormatter
                            .print(LocalDate(it, istZone))
                    )
                }

                picker.show(fragmentManager, "datePicker")
            }
        }
    }

    private fun showSaveResult(result: Result) {
        // New tasks report saved or not saved, and edit tasks report updated or not updated. Only
        // a successful result closes the screen.
        val messageId = when(task) {
            Task.NewPurchase, Task.NewSale ->
                if (result.isSuccess) R.string.transaction_saved else R.string.transaction_not_saved
            Task.EditPurchase, Task.EditSale ->
                if (result.isSuccess) R.string.transaction_updated else R.string.transaction_not_updated
        }
        val shouldClose = result.isSuccess
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show()
        if (shouldClose) closeScreen()
    }

    /**
     * Each setText fires that field's watcher. Charges are set last, so the amount ends up
     * recomputed from the loaded units, price and charges.
     */
    private fun fillTransaction(transaction: TransactionRepository.TransactionRecord) {
        // The format matches the date field's focus rule: the dash format while it is focused, the
        // long format otherwise.
        val formatter =
            if (etDate.hasFocus()) dashDateFormatter
            else longDateFormatter
        etDate.setText(formatter.print(transaction.date))
        etUnits.setText(transaction.units.toString())
        etPrice.setText(numberFormat.format(transaction.price))
        etAmount.setText(numberFormat.format(transaction.amount))
        etCharges.setText(numberFormat.format(transaction.charges))
    }

    /**
     * Called for new and edit tasks alike. Only the new tasks prefill values; edits keep the
     * fields filled from the transaction.
     */
    private fun fillSgbDetails(sgbDetails: TransactionRepository.SgbInfo) {
        sgbSelected = true
        actvSgb.setText(sgbDetails.name, false)

        // A new purchase starts at the bond's start date and price. A new sale starts at today's
        // date.
        if (task == Task.NewPurchase) {
            val formatter =
                if (etDate.hasFocus()) dashDateFormatter
                else longDateFormatter
            etDate.setText(formatter.print(sgbDetails.startDate))
            etPrice.setText(numberFormat.format(sgbDetails.price))
        }
        else if (task == Task.NewSale) {
            val formatter =
                if (etDate.hasFocus()) dashDateFormatter
                else longDateFormatter
            etDate.setText(formatter.print(today()))
        }

        // Re-runs onPrepareOptionsMenu so that save becomes enabled now that sgbSelected is true.
        activity?.invalidateOptionsMenu()
    }

    private fun submitTransaction() {
        // Ignores repeated submits from Done or the save action while a save is running.
        if (model.saving) return
        val imm =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(requireView().windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        // No details means no bond has been resolved yet. Save is disabled in that state, so this
        // returns without a message.
        val sgbDetails = model.detailsLiveData.value ?: return

        val dateString = etDate.text.toString()
        // Checks run in order, and only the first failing one is reported.
        val date = dateString.parseLocalDateOrNull() ?: run {
            showMessage("Invalid date")
            return
        }

        // The start and end dates themselves are allowed; only dates outside that range are
        // rejected.
        if (date.isBefore(sgbDetails.startDate)
            || date.isAfter(sgbDetails.endDate)
        ) {
            val format = dashDateFormatter
            showMessage(
                "Date should be within " + format.print(sgbDetails.startDate) +
                    " and " + format.print(sgbDetails.endDate)
            )
            return
        }

        val units = etUnits.text.toString().toIntOrNull() ?: run {
            showMessage("Invalid number of units")
            return
        }

        // The limit is inclusive at both ends: 1 and 4000 are accepted, while 0 and 4001 are
        // rejected.
        if (units !in 1..4000) {
            showMessage("Number of units should be within 1 and 4000")
            return
        }

        val price = etPrice.text.toString().toDoubleOrNull() ?: run {
            showMessage("Invalid price")
            return
        }

        if (price < 1 || price > 100000) {
            showMessage("Incomprehensible price")
            return
        }

        val amount = etAmount.text.toString().toDoubleOrNull() ?: run {
            showMessage("Invalid amount")
            return
        }

        // Rejects amounts below 1, which also covers the case where large charges make a sale's
        // amount negative.
        if (amount < 1.0) {
            showMessage("Invalid amount")
            return
        }

        // Blank or unparsable charges are saved as zero rather than rejected.
        val charges = etCharges.text.toString().toDoubleOrNull() ?: 0.0

        // The record carries the Model's transactionId, which stays -1 for new tasks, and the
        // portfolio id taken from the arguments or the loaded transaction.
        model.saveTransaction(
            TransactionRepository.TransactionRecord(
                model.transactionId,
                sgbDetails.id,
                model.portfolioId,
                when (task) {
                    Task.NewPurchase, Task.EditPurchase ->
                        SgbTransactionDao.SgbTransactionType.Purchase
                    Task.NewSale, Task.EditSale ->
                        SgbTransactionDao.SgbTransactionType.Sale
                },
                date,
                amount,
                charges,
                units,
                price
            )
        )
    }

    private fun showMessage(messageString: String) {
        Snackbar
            .make(
                requireView(),
                messageString,
                Snackbar.LENGTH_LONG
            )
            .show()
    }

    /**
     * Holds the ids and the loaded data across view recreation. Assigning an id is what starts the
     * matching load, so the order in which the fragment sets them decides what gets fetched.
     */
    class Model(application: Application) : AndroidViewModel(application) {
        /**
         * Only saveTransaction changes this, and the fragment reads it to block duplicate saves
         * and navigation during a save.
         */
        var saving = false
            private set
        /**
         * Carries the save outcome, despite its name.
         */
        val stockLiveData = MutableLiveData<Result>()
        val detailsLiveData = MutableLiveData<TransactionRepository.SgbInfo>()
        val transactionLiveData = MutableLiveData<TransactionRepository.TransactionRecord>()

        var transactionId = -1L
            set(transactionId) {
                field = transactionId
                // -1 means no transaction, so nothing is loaded for new tasks.
                if (field != -1L) {
                    loadTransactionDetails()
                }
            }

        var stockId = -1L
            set(stockId) {
                field = stockId
                // Without a bond id, the latest bond is looked up; its id is assigned back through
                // this same setter, which then loads its details.
                if (field == -1L) {
                    initialiseWithLatestSgb()
                }
                else {
                    loadSgbDetails()
                }
            }

        var portfolioId = -1L

        private fun loadTransactionDetails(): Job {
            // viewModelScope runs on the main thread, so LiveData values can be assigned directly
            // rather than posted.
            return viewModelScope.launch {
                val repository = getApplication<Application>().getDatabase().sgb
                val transaction = repository.getTransaction(transactionId)
                // Published before stockId is set, so the fields fill from the record before the
                // bond details arrive.
                transactionLiveData.value = transaction
                // Going through the setter starts loadSgbDetails for the transaction's bond.
                stockId = transaction.sgbId
                portfolioId = transaction.portfolioId
            }
        }

        private fun loadSgbDetails(): Job {
            return viewModelScope.launch {
                val repository = getApplication<Application>().getDatabase().sgb
                detailsLiveData.value = repository.getSgbInfo(stockId)
            }
        }

        private fun initialiseWithLatestSgb(): Job {
            return viewModelScope.launch {
                val repository = getApplication<Application>().getDatabase().sgb
                stockId = repository.getLatestSgbId()
            }
        }

        fun saveTransaction(transaction : TransactionRepository.TransactionRecord): Job {
            return viewModelScope.launch {
                // The flag is true only while this coroutine waits on the repository. It is
                // cleared after the result has been published.
                saving = true
                val repository = getApplication<Application>().getDatabase().sgb
                stockLiveData.value = repository.saveTransaction(transaction)
                saving = false
            }
        }
    }

    /**
     * Passed in through the fragment arguments, so it must stay Serializable as enums are.
     */
    enum class Task {
        NewPurchase, EditPurchase, NewSale, EditSale
    }

    /**
     * Tells recalculate which field the user changed. Amount derives charges, and every other
     * field derives the amount.
     */
    private enum class EditField {
        Amount, Charges, Price, Units
    }

    companion object
}
