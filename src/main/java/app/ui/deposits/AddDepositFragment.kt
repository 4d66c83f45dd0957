/*
 * Shows a form for adding a new deposit or editing a saved one, checks the entered values and
 * hands a DepositRecord to a ViewModel that writes it to the database. onCreate reads the fragment
 * arguments (a poId for a new deposit or a depositId for a saved one) and the deposit type;
 * setting depositId makes the Model start loading that record. onViewCreated wires the fields and
 * fills in defaults. For an edit it then waits for Model.depositDetails to fill the form through
 * populateFields, and only after that is the save action enabled. Text watchers keep the
 * maturity-date and interest helper texts current as fields change. submitDeposit validates in a
 * fixed order before Model.saveDeposit publishes a result, which closes the activity on success.
 */
package app.ui.deposits

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import app.resources.MyActivity
import `in`.synoren.myportfolio.R
import app.portfolio.Result as DbResult
import app.portfolio.Deposits as DepositDao
import app.portfolio.Deposits.DepositRecord
import app.portfolio.DepositTable.DepositType
import app.portfolio.DepositTable.TenureUnit as TenureType
import app.portfolio.getDatabase
import app.finance.DecimalRateLookup
import app.format.currencyFormat as currencyFormatter
import app.format.dashDateFormatter
import app.format.indiaLocale
import app.format.isOnOrAfter
import app.format.istZone
import app.format.parseLocalDate
import app.format.parseLocalDateOrDefault
import app.format.parseLocalDateOrNull
import app.format.toEpochMillis
import app.format.today
import java.text.NumberFormat
import java.util.Currency
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.joda.time.LocalDate
import org.joda.time.Period

/**
 * State survives configuration changes in two places: the Model keeps the loaded record and the
 * saving flag, while onSaveInstanceState keeps depositInitialised, the type and the two dropdown
 * texts.
 */
class AddDepositFragment : Fragment() {

    /**
     * Stays NSC until onCreate replaces it from the arguments or the saved state; it picks the
     * dropdown contents, the defaults, which fields are hidden or disabled, and the title.
     */
    private var depositType = DepositType.NSC
    /**
     * Becomes true exactly when the Model was given a depositId other than -1, as set at the end
     * of onCreate.
     */
    private var isEditing = false

    // Set once the form holds the values to show; enables the save action.
    private var depositInitialised = false
    /**
     * Bundle key under which onSaveInstanceState stores depositInitialised and onCreate reads it
     * back.
     */
    private val INITIALISED_KEY = "deposit_initialised"

    /**
     * Formats the interest helper text with no fraction digits.
     */
    private val numberFormat: NumberFormat = currencyFormatter(fractionDigits = 0)

    /**
     * Scoped to this fragment, so it outlives view and configuration changes, keeping a running
     * save and its loading flag.
     */
    private val viewModel: Model by viewModels()
    private lateinit var tilDate: TextInputLayout
    private lateinit var etDate: EditText
    private lateinit var etAmount: EditText
    private lateinit var tilRoi: TextInputLayout
    private lateinit var etRoi: EditText
    private lateinit var tilCompoundingPeriod: TextInputLayout
    private lateinit var tvCompoundingPeriod: AutoCompleteTextView
    private lateinit var cbCumulative: CheckBox
    private lateinit var tilTenure: TextInputLayout
    private lateinit var etTenure: EditText
    private lateinit var tilTenureType: TextInputLayout
    private lateinit var tvTenureType: AutoCompleteTextView
    private lateinit var cbTaxSaving80C: CheckBox
    private lateinit var etBank: EditText
    private lateinit var etAccountNumber: EditText
    private lateinit var etAccountHolder: EditText
    private lateinit var etNominee: EditText
    private lateinit var etNote: EditText

    /**
     * Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called and the save item appears.
     */
    init {
        setHasOptionsMenu(true)
    }

    // Event handling.
    private fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only the Done key submits; returning false for other actions leaves them to the default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitDeposit()
            return true
        }

        return false
    }

    // Event handling.
    private fun onCumulativeClicked(v: View) {
        updateInterestHelper()
    }

    // Event handling.
    private fun onDateIconClicked(v: View) {
        showDatePicker()
    }

    // Event handling.
    private fun onDepositLoaded(deposit: DepositRecord?) {
        // Called by the depositDetails observer, which onViewCreated registers only for an edit
        // whose form has not been filled yet.
        populateFields(deposit!!)
    }

    // Event handling.
    private fun onSaveResult(result: DbResult?) {
        showSaveResult(result!!)
    }

    /**
     * A long toast reports the outcome either way; only success closes the hosting activity, so
     * after a failure the form stays open with its values.
     */
    private fun showSaveResult(result: DbResult) {
        val t = context
        val txt = if (result.isSuccess) R.string.deposit_saved else R.string.deposit_save_failed
        val len = Toast.LENGTH_LONG
        val toast = Toast.makeText(t, txt, len)
        toast.show()
        if (result.isSuccess) {
            activity?.finish()
        }
    }

    private fun getTitleText() : String {
        // While editing, the type-specific title is used only once depositDetails has a value,
        // because before the load depositType is still the argument or default value;
        // populateFields sets the title again after loading.
        return if (isEditing) {
            if (viewModel.depositDetails.value != null) {
                when (depositType) {
                    DepositType.NSC -> "Edit NSC"
                    DepositType.FD -> "Edit Fixed Deposit"
                    DepositType.RD -> "Edit Recurring Deposit"
                    DepositType.FRSB_2020_TAXABLE -> "Edit FRSB 2020 (Taxable)"
                }
            }
            else {
                "Edit Deposit"
            }
        }
        else {
            when (depositType) {
                DepositType.NSC -> "Add NSC"
                DepositType.FD -> "Add Fixed Deposit"
                DepositType.RD -> "Add Recurring Deposit"
                DepositType.FRSB_2020_TAXABLE -> "Add FRSB 2020 (Taxable)"
            }
        }
    }

    /**
     * Copies a loaded record into the form and re-creates the dropdown adapters, since the
     * record's type can differ from the one the views were set up for. The date is set before the
     * compounding text, so the date watcher's setDefaultCompounding call cannot overwrite the
     * stored period.
     */
    private fun populateFields(deposit: DepositRecord) {
        depositType = deposit.type

        // Same FRSB 2020 setup as in onViewCreated().
        if (depositType == DepositType.FRSB_2020_TAXABLE) {
            // Repeated here because a loaded FRSB 2020 record can arrive in a form that was first
            // set up for another type.
            tilRoi.visibility = View.GONE
            tilCompoundingPeriod.visibility = View.GONE
            cbCumulative.visibility = View.GONE
            tilTenure.isEnabled = false
            tilTenureType.isEnabled = false
        }

        etDate.setText(deposit.dateOpen.toString(dashDateFormatter))
        etAmount.setText(deposit.cost.toString())
        etRoi.setText(deposit.rateOfInterest.toString())

        // NSC uses its own list of compounding periods.
        val specialCase = if (depositType == DepositType.NSC) R.array.nsc_compounding_periods else R.array.compounding_periods
        tvCompoundingPeriod.setAdapter(ArrayAdapter.createFromResource(requireContext(), specialCase, R.layout.dropdown_menu))
        // Rebuilds the dropdown label from the month count, e.g. 1 gives "1 Month" and 6 gives "6
        // Months"; submitDeposit and updateInterestHelper map these labels back to numbers.
        val duration = if (deposit.compoundingDuration == 1)
            "${deposit.compoundingDuration} Month"
        else
            "${deposit.compoundingDuration} Months"
        tvCompoundingPeriod.setText(duration, false)

        // The cumulative and tax-saving boxes can be changed only for FD; for other types they
        // show the stored value but stay disabled.
        cbCumulative.isEnabled = depositType == DepositType.FD
        cbCumulative.isChecked = deposit.isCumulative

        etTenure.setText(deposit.tenure.toString())
        val tenureTypeAdapterId = when (depositType) {
            DepositType.NSC -> R.array.nsc_tenure_types
            DepositType.FD -> R.array.fd_tenure_types
            DepositType.RD -> R.array.rd_tenure_types
            DepositType.FRSB_2020_TAXABLE -> R.array.frsb_tenure_types
        }
        tvTenureType.setAdapter(ArrayAdapter.createFromResource(requireContext(), tenureTypeAdapterId, R.layout.dropdown_menu))
        // Shows the enum name, which must match the dropdown entries for TenureType.valueOf to
        // read it back; passing false keeps the dropdown from filtering.
        tvTenureType.setText(deposit.tenureType.name, false)

        cbTaxSaving80C.isEnabled = depositType == DepositType.FD
        // The record marks tax saving by containing S80C in its tax treatment text.
        cbTaxSaving80C.isChecked = deposit.taxTreatment.contains("S80C")

        etBank.setText(deposit.bank)
        etAccountNumber.setText(deposit.accountNumber)
        etAccountHolder.setText(deposit.accountHolder)
        etNominee.setText(deposit.nominee)
        etNote.setText(deposit.note)

        activity?.title = getTitleText()

        // Save is enabled only here for an edit, so a default-filled form cannot be saved before
        // the record arrives; invalidateOptionsMenu makes onPrepareOptionsMenu run again.
        depositInitialised = true
        activity?.invalidateOptionsMenu()
    }

    /**
     * Runs after onCreate, so depositType and isEditing are already known when the adapters,
     * checkboxes and defaults are chosen.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val a = requireActivity() as MyActivity
        val t = view.findViewById<Toolbar>(R.id.toolbar)
        a.setSupportActionBar(t)
        val s = a.supportActionBar
        s?.setDisplayHomeAsUpEnabled(true)
        a.title = getTitleText()

        tilDate = view.findViewById(R.id.til_date)
        tilDate.setEndIconOnClickListener { v -> onDateIconClicked(v) }

        // Currency symbol of the app's locale.
        val currency: Currency = Currency.getInstance(indiaLocale)

        val tilAmount = view.findViewById<TextInputLayout>(R.id.til_amount)
        tilAmount.prefixText = currency.symbol

        tilRoi = view.findViewById(R.id.til_roi)
        tilTenure = view.findViewById(R.id.til_tenure)
        tilTenureType = view.findViewById(R.id.til_tenure_type)
        tilCompoundingPeriod = view.findViewById(R.id.til_compounding_period)
        etDate = view.findViewById(R.id.et_date)
        // A date change may reset the NSC compounding period and moves the maturity date; interest
        // is refreshed only indirectly, through the compounding watcher, when
        // setDefaultCompounding changes that text.
        etDate.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                setDefaultCompounding()
                updateMaturityHelper()
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
        })

        etAmount = view.findViewById(R.id.et_amount)
        // Amount, rate and compounding period affect only the interest text, while tenure and
        // tenure type below affect both helpers.
        etAmount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateInterestHelper()
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
        })

        etRoi = view.findViewById(R.id.et_roi)
        etRoi.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateInterestHelper()
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
        })

        tvCompoundingPeriod = view.findViewById(R.id.tv_compounding_period)
        val c = if (depositType == DepositType.NSC) R.array.nsc_compounding_periods else R.array.compounding_periods
        // Kept so the default period can be picked by index further down.
        val stringArray = resources.getStringArray(c)
        tvCompoundingPeriod.setAdapter(ArrayAdapter.createFromResource(requireContext(), c, R.layout.dropdown_menu))
        tvCompoundingPeriod.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateInterestHelper()
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
        })

        cbCumulative = view.findViewById(R.id.cb_cumulative)
        // Initial enabled state before any record is loaded; populateFields sets it again.
        cbCumulative.isEnabled = depositType == DepositType.FD
        cbCumulative.setOnClickListener { v -> onCumulativeClicked(v) }

        etTenure = view.findViewById(R.id.et_tenure)
        etTenure.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateMaturityHelper()
                updateInterestHelper()
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
        })

        tvTenureType = view.findViewById(R.id.tv_tenure_type)
        // Each type offers its own tenure units; populateFields repeats the same mapping.
        val e = when (depositType) {
            DepositType.NSC -> R.array.nsc_tenure_types
            DepositType.FD -> R.array.fd_tenure_types
            DepositType.RD -> R.array.rd_tenure_types
            DepositType.FRSB_2020_TAXABLE -> R.array.frsb_tenure_types
        }
        val e_stringArray = resources.getStringArray(e)
        tvTenureType.setAdapter(ArrayAdapter.createFromResource(requireContext(), e, R.layout.dropdown_menu))
        tvTenureType.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                updateMaturityHelper()
                updateInterestHelper()
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
        })

        cbTaxSaving80C = view.findViewById(R.id.cb_tax_saving_80c)
        cbTaxSaving80C.isEnabled = depositType == DepositType.FD
        // New NSC and FRSB 2020 deposits start ticked, FD and RD start unticked.
        cbTaxSaving80C.isChecked = depositType == DepositType.NSC || depositType == DepositType.FRSB_2020_TAXABLE

        etBank = view.findViewById(R.id.et_bank)
        etAccountNumber = view.findViewById(R.id.et_account_number)
        etAccountHolder = view.findViewById(R.id.et_account_holder)
        etNominee = view.findViewById(R.id.et_nominee)
        etNote = view.findViewById(R.id.et_note)
        // Pressing Done on the note field submits the form.
        etNote.setOnEditorActionListener { tv, action, event -> onEditorAction(tv, action, event) }

        // Restores the two dropdown texts stored by onSaveInstanceState; passing false sets the
        // text without filtering the list.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("deposit_compounding_duration")) {
                tvCompoundingPeriod.setText(
                    savedInstanceState.getString("deposit_compounding_duration"),
                    false
                )
            }
            if (savedInstanceState.containsKey("deposit_tenure_type")) {
                tvTenureType.setText(
                    savedInstanceState.getString("deposit_tenure_type"),
                    false
                )
            }
        }

        // Fill in the defaults unless the form was already filled in before.
        if (!depositInitialised) {
            // A fresh form gets today's date, a tenure of 5 (7 for FRSB 2020) and a ticked
            // cumulative box except for FRSB 2020.
            val today = today()
            etDate.setText(today.toString(dashDateFormatter))

            // Default compounding period for the deposit type.
            when (depositType) {
                // NSC, FD and RD take the second entry of their compounding list and FRSB 2020 the
                // first; for NSC this overrides whatever the date watcher chose when etDate was
                // set above, which for today's date is the same index.
                DepositType.NSC, DepositType.FD -> tvCompoundingPeriod.setText(stringArray[1], false)
                DepositType.RD -> tvCompoundingPeriod.setText(stringArray[1], false)
                DepositType.FRSB_2020_TAXABLE -> tvCompoundingPeriod.setText(stringArray[0], false)
            }

            cbCumulative.isChecked = depositType != DepositType.FRSB_2020_TAXABLE

            etTenure.setText(if (depositType == DepositType.FRSB_2020_TAXABLE) "7" else "5")

            // Picks the third tenure unit, or the last one when the list is shorter: a three-entry
            // list gives index 2, a one-entry list index 0.
            val tenureTypeIndex = 2.coerceAtMost(e_stringArray.size - 1)
            tvTenureType.setText(e_stringArray[tenureTypeIndex], false)
        }
        else {
            depositInitialised = true
        }

        // A saved deposit being edited is filled in once it is loaded.
        if (!depositInitialised && isEditing) {
            // A LiveData observer receives the current value on becoming active, so a record
            // loaded before this call still fills the form.
            viewModel.depositDetails.observe(viewLifecycleOwner, { deposit -> onDepositLoaded(deposit) })
        }
        else {
            depositInitialised = true
        }

        // FRSB 2020 gets no rate, compounding or cumulative input, and its tenure fields are
        // disabled, keeping the defaults set above.
        if (depositType == DepositType.FRSB_2020_TAXABLE) {
            tilRoi.visibility = View.GONE
            tilCompoundingPeriod.visibility = View.GONE
            cbCumulative.visibility = View.GONE
            tilTenure.isEnabled = false
            tilTenureType.isEnabled = false
        }

        // Bound to the view lifecycle; as LiveData keeps its last value, a recreated view receives
        // the latest result again.
        viewModel.saveResult.observe(viewLifecycleOwner, { result -> onSaveResult(result) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Restore whether the form was already filled in.
        depositInitialised = savedInstanceState?.getBoolean(INITIALISED_KEY) ?: depositInitialised

        // requireArguments throws if the fragment was created without arguments.
        val bundle = requireArguments()

        // A poId means a new deposit and is checked before deposit_id; at least one of the two
        // must be present.
        if (bundle.containsKey("deposit_po_id")) {
            viewModel.poId = bundle.getLong("deposit_po_id")
        }
        else if (bundle.containsKey("deposit_id")) {
            // The Model's setter also starts loadSavedDepositDetails, so the record begins loading
            // here on every onCreate, including after recreation.
            viewModel.depositId = bundle.getLong("deposit_id")
        }
        else {
            throw IllegalArgumentException("Improper arguments supplied")
        }

        if (bundle.containsKey("deposit_type")) {
            depositType = bundle.getSerializable("deposit_type") as DepositType
        }
        // A type from the saved state overrides the argument, keeping the type of a record loaded
        // earlier.
        savedInstanceState?.getSerializable("deposit_type")?.let { depositType = it as DepositType }

        // With a poId argument depositId keeps its -1 default, so the form is in add mode.
        isEditing = viewModel.depositId != -1L
    }

    /**
     * Stores the flag, the type and the two dropdown texts so that onCreate and onViewCreated can
     * restore them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(INITIALISED_KEY, depositInitialised)
        outState.putSerializable("deposit_type", depositType)
        outState.putString("deposit_compounding_duration", tvCompoundingPeriod.text.toString())
        outState.putString("deposit_tenure_type", tvTenureType.text.toString())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_add_deposit, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.add_deposit, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Disabled while depositInitialised is false, i.e. while an edited record is still
        // loading.
        menu.findItem(R.id.action_save).isEnabled = depositInitialised
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up navigation finishes the activity unless a save is running; the item is consumed
            // either way.
            if (canNavigateBack()) {
                activity?.finish()
            }
            return true
        }
        if (item.itemId == R.id.action_save) {
            // Ignored while saving, so repeated taps cannot start a second save.
            if (!viewModel.isLoading) {
                submitDeposit()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showDatePicker()
    {
        // isAdded stops a late icon click on a detached fragment from reaching
        // parentFragmentManager, which would throw.
        if (isAdded) {
            // Open the picker at the entered date, or at today if it cannot be parsed, unless it is
            // already showing.
            val fm = parentFragmentManager
            if (fm.findFragmentByTag("datePicker") == null) {
                val epochMillis = etDate.text.toString().parseLocalDateOrDefault(today())
                    .toEpochMillis()

                // The opening date cannot be in the future.
                val constraintsBuilder = CalendarConstraints.Builder()
                    .setValidator(DateValidatorPointBackward.now())

                val datePicker = MaterialDatePicker.Builder.datePicker()
                    .setSelection(epochMillis)
                    .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
                    .setCalendarConstraints(constraintsBuilder.build())
                    .build()
                // The picker hands back the chosen day as epoch milliseconds, which
                // updateDateField turns into text.
                datePicker.addOnPositiveButtonClickListener { selection -> updateDateField(selection) }
                datePicker.show(fm, "datePicker")
            }
        }
    }

    /**
     * Converts the picked instant to a date in istZone and writes it in the dash format, which
     * fires the date watcher.
     */
    private fun updateDateField(selection: Long) {
        val text = LocalDate(selection, istZone).toString(dashDateFormatter)
        etDate.setText(text)
    }

    /**
     * Shows as the rate's helper text the value DepositDao.interest returns minus the amount paid
     * in.
     */
    private fun updateInterestHelper() {
        // Any unparsable input leaves the helper text empty.
        var interest = Double.NaN
        try {
            // Every input must parse for any interest to show; a blank amount throws
            // NumberFormatException, a subclass of the caught IllegalArgumentException.
            val cost = etAmount.text.toString().toInt()
            val startDate = etDate.text.toString().parseLocalDate()
            var duration = etTenure.text.toString().toInt()
            val maturity = when (TenureType.valueOf(tvTenureType.text.toString())) {
                TenureType.Days -> startDate.plusDays(duration)
                TenureType.Months -> startDate.plusMonths(duration)
                TenureType.Years -> startDate.plusYears(duration)
            }
            // Converts duration to months for the RD deduction: 2 Years becomes 24, 18 Months
            // stays 18, and any Days tenure becomes 0.
            when (TenureType.valueOf(tvTenureType.text.toString())) {
                TenureType.Days -> duration = 0
                TenureType.Months -> {}
                TenureType.Years -> duration *= 12
            }
            val roi = etRoi.text.toString().toDouble()
            // Same labels as in submitDeposit; any other text throws IllegalArgumentException,
            // which is caught below and clears the helper.
            val compoundingFrequency = when (tvCompoundingPeriod.text.toString()) {
                "12 Months" -> 12
                "6 Months" -> 6
                "3 Months" -> 3
                "1 Month" -> 1
                else -> throw IllegalArgumentException()
            }
            val isCumulative = cbCumulative.isChecked
            // Rates above 25 leave interest NaN, matching the upper limit submitDeposit accepts.
            if (roi <= 25.0) {
                // For RD the amount paid in is cost per month times the months, e.g. 1000 over 5
                // Years subtracts 60000; other types subtract cost once.
                interest = DepositDao.interest(
                    depositType,
                    cost,
                    startDate,
                    maturity,
                    roi,
                    compoundingFrequency,
                    isCumulative,
                    true
                ) - if (depositType == DepositType.RD) cost * duration else cost
            }
        } catch (e: IllegalArgumentException) {}
        tilRoi.helperText = if (interest.isNaN()) "" else "Interest: " + numberFormat.format(interest)
    }

    /**
     * Shows the opening date plus the tenure as the maturity date under the date field, or clears
     * it when the date, tenure or unit cannot be read.
     */
    private fun updateMaturityHelper() {
        var maturity: LocalDate? = null
        try {
            val startDate = etDate.text.toString().parseLocalDate()
            val duration = etTenure.text.toString().toInt()
            maturity = when (TenureType.valueOf(tvTenureType.text.toString())) {
                TenureType.Days -> startDate.plusDays(duration)
                TenureType.Months -> startDate.plusMonths(duration)
                TenureType.Years -> startDate.plusYears(duration)
            }
        } catch (e: IllegalArgumentException) { }
        tilDate.helperText = if (maturity == null) "" else "Matures on: " + maturity.toString(dashDateFormatter)
    }

    /**
     * Validates in a fixed order and stops at the first failure with a snackbar, then builds a
     * DepositRecord carrying both of the Model's ids.
     */
    private fun submitDeposit() {
        // Makes this a no-op while a save is running, which also covers the Done-key path.
        if (viewModel.isLoading)
            return

        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(requireView().windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        // Stop at the first error found.
        val date = etDate.text.toString().parseLocalDateOrNull()
        if (date == null) {
            showError("Invalid date")
            return
        }
        // Rejects typed future dates, the same limit the picker applies.
        if (date.isAfter(today())) {
            showError("Date cannot be later than today")
            return
        }

        val amount = etAmount.text.toString().toIntOrNull()
        if (amount == null) {
            showError("Invalid amount")
            return
        }
        // E.g. 99 is rejected and 100 accepted; a non-whole value such as 100.5 fails toIntOrNull
        // and reports an invalid amount.
        if (amount < 100) {
            showError("Amount should be at least 100")
            return
        }

        val roi: Double = when (depositType) {
            DepositType.NSC -> {
                val enteredRate = etRoi.text.toString().toDoubleOrNull()
                // For NSC an empty or unparsable rate falls back to the rate looked up for the
                // opening date; an error is shown only if that is null too.
                val rate = enteredRate ?: DecimalRateLookup(date).rate?.toDouble()
                if (rate == null) {
                    showError("Invalid Rate of Interest")
                    return
                }
                // NSC needs 1 to 25 inclusive, FD and RD 0 to 25 inclusive.
                if (rate < 1 || rate > 25) {
                    showError("Rate of interest should be within 1 and 25")
                    return
                }
                rate
            }
            DepositType.FD, DepositType.RD -> {
                val rate = etRoi.text.toString().toDoubleOrNull()
                if (rate == null) {
                    showError("Invalid Rate of Interest")
                    return
                }
                if (rate < 0 || rate > 25) {
                    showError("Rate of interest should be within 0 and 25")
                    return
                }
                rate
            }
            DepositType.FRSB_2020_TAXABLE -> {
                // FRSB 2020 hides the rate field, so 0.0 is stored.
                0.0
            }
        }

        // Any other text throws IllegalStateException out of this method.
        val compoundingDuration = when (tvCompoundingPeriod.text.toString()) {
            "12 Months" -> 12
            "6 Months" -> 6
            "3 Months" -> 3
            "1 Month" -> 1
            else -> throw IllegalStateException("Invalid value of compounding period: ${tvCompoundingPeriod.text}")
        }
        val cumulative = cbCumulative.isChecked
        val tenure = etTenure.text.toString().toIntOrNull()
        if (tenure == null) {
            showError("Invalid tenure")
            return
        }
        // This will internally throw exception if the tenure type is not valid.
        val tenureType = TenureType.valueOf(tvTenureType.text.toString())
        val freezedPeriod = when (tenureType) {
            TenureType.Days -> Period.days(tenure)
            TenureType.Months -> Period.months(tenure)
            TenureType.Years -> Period.years(tenure)
        }
        // Compares end dates instead of counting units, so months and days are measured against 12
        // calendar years: 144 months ends exactly on the limit and passes, while 145 months or
        // 4400 days runs past it and is rejected.
        if (date.plus(freezedPeriod).isAfter(date.plus(Period.years(12)))) {
            showError("Maximum tenure can be 12 years")
            return
        }

        val bank = etBank.text.toString()
        val accountNumber = etAccountNumber.text.toString()
        val accountHolder = etAccountHolder.text.toString()
        val nominee = etNominee.text.toString()
        val note = etNote.text.toString()

        // NSC and FRSB 2020 (Taxable) both have 80C benefit by default.
        val taxSaving = if (cbTaxSaving80C.isChecked) "S80C" else ""

        // The entered amount is passed twice, as the fourth and fifth arguments.
        val deposit = DepositRecord(
            viewModel.depositId,
            viewModel.poId,
            depositType,
            amount,
            amount,
            roi,
            compoundingDuration,
            cumulative,
            tenure,
            tenureType,
            date,
            taxSaving,
            bank,
            accountNumber,
            accountHolder,
            nominee,
            note
        )

        // The outcome arrives through saveResult and is handled by onSaveResult.
        viewModel.saveDeposit(deposit)
    }

    private fun showError(message: String) {
        Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Acts only for NSC with a readable date: from the cutoff date onward the second NSC
     * compounding entry is chosen, before it the first, so the day before the cutoff picks index 0
     * and the cutoff day index 1.
     */
    private fun setDefaultCompounding() {
        val date = etDate.text.toString().parseLocalDateOrNull()
        if (date == null || depositType != DepositType.NSC)
            return

        val compoundingArray = resources.getStringArray(R.array.nsc_compounding_periods)

        if (date.isOnOrAfter(LocalDate(2016, 4, 1))) {
            tvCompoundingPeriod.setText(compoundingArray[1], false)
        }
        else {
            tvCompoundingPeriod.setText(compoundingArray[0], false)
        }
    }

    /**
     * Returns false and shows a snackbar while a save is running; the Up item checks it before
     * finishing.
     */
    fun canNavigateBack(): Boolean {
        if (viewModel.isLoading) {
            view?.let { v -> Snackbar.make(v, "Please wait", Snackbar.LENGTH_LONG).show() }
            return false
        }

        return true
    }

    // Loads and saves the deposit in the background and publishes the results.
    class Model(application: Application) : AndroidViewModel(application) {
        /**
         * Backing value for isLoading, which only this class can change.
         */
        private var loading = false
        val saveResult = MutableLiveData<DbResult>()

        // Saved deposit being edited.
        internal val depositDetails = MutableLiveData<DepositRecord>()

        /**
         * -1 means unset; onCreate sets exactly one of poId and depositId from the arguments.
         */
        var poId = -1L
        var depositId = -1L
            set(depositId) {
                field = depositId
                loadSavedDepositDetails()
            }

        var isLoading: Boolean
            get() = loading
            private set(value) {
                loading = value
            }

        /**
         * Runs on viewModelScope, so it is cancelled when the Model is cleared; whatever
         * getSavedDepositDetails returns is posted to depositDetails.
         */
        private fun loadSavedDepositDetails(): Job = viewModelScope.launch {
            val deposit = getApplication<Application>().getDatabase()
                .deposits
                .getSavedDepositDetails(depositId)
            depositDetails.value = deposit
        }

        /**
         * Sets isLoading before the database work and clears it after publishing, so the fragment
         * refuses new submits and back navigation in between.
         */
        internal fun saveDeposit(deposits: DepositRecord): Job = viewModelScope.launch {
            isLoading = true

            val database = getApplication<Application>().getDatabase()
            val result = database.deposits.saveDeposit(deposits)
            // Deposit values are refreshed only after a successful insert.
            if (result.isSuccess) {
                database.deposits.recalculateAll()
            }
            saveResult.value = result

            isLoading = false
        }
    }
}
