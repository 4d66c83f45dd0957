/*
 * Collects a closing date, optional charges and a maturity amount for one deposit in a bottom
 * sheet, checks them and passes a computed closing amount to the nested view model, which writes
 * the closure to the database. The deposit id from the arguments starts the model's load of saved
 * details. The done action stays disabled until that load emits, and submitClose needs those
 * details for cost and profit. The fragment reads the model's isClosing flag to block repeat
 * submits and dismissal while the write runs. The posted result shows a toast and finishes the
 * activity on success.
 */
package app.ui.deposits

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.format.dashDateFormatter
import app.format.istZone
import app.format.parseLocalDateOrDefault
import app.format.parseLocalDateOrNull
import app.format.toEpochMillis
import app.format.today
import app.portfolio.Deposits
import app.portfolio.Result
import app.portfolio.getDatabase
import app.resources.MyActivity
import `in`.synoren.myportfolio.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch
import org.joda.time.LocalDate

class CloseDepositFragment : BottomSheetDialogFragment() {
    companion object {
        /**
         * Bundle key under which detailsLoaded survives recreation.
         */
        private const val INITIALISED = "deposit_initialised"
    }

    /**
     * Set on the first emission of the details LiveData, even a null one; it gates the done action
     * and keeps the date field from being reset to today after recreation.
     */
    private var detailsLoaded: Boolean = false

    private fun showMessage(message: String) {
        Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show()
    }

    private fun submitClose() {
        // Drops repeat submits while an earlier close is still writing.
        if (model.isClosing) return
        val manager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        manager?.hideSoftInputFromWindow(requireView().windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        // Without the loaded record, cost, profit and the cumulative flag are unknown, so nothing
        // is submitted.
        val details = model.detailsLiveData.value ?: return showMessage(
            "Unexpected error occurred. Please try again."
        )

        // The date must parse and must not be after today; the picker greys out future days, but
        // typed text is only checked here.
        val date = etDate.text.toString().parseLocalDateOrNull()
        if (date == null) { showMessage("Invalid date"); return }

        if (date > today()) { showMessage("Date cannot be later than today"); return }

        // Blank or non-numeric charges count as zero rather than being rejected.
        val interest = etCharges.text.toString().toDoubleOrNull() ?: 0.0

        val maturityAmount = etMaturityAmount.text.toString().toDoubleOrNull()
        if (maturityAmount == null) { showMessage("Invalid maturity amount"); return }
        // The bound is inclusive: 100 passes, 99.99 is refused.
        if (maturityAmount < 1e2) { showMessage("Amount should be at least 100"); return }

        // With maturity 1000, charges 20, cost 900 and profit 50, a cumulative deposit gives 120
        // and a non-cumulative one gives 170.
        val closingAmount = if (details.isCumulative) maturityAmount + interest - details.cost
        else maturityAmount + interest - details.cost + details.profit

        model.closeDeposit(date, closingAmount, interest, maturityAmount)
    }

////////////////////////////////////////////////////////////////////////////

    private lateinit var model: CloseDepositModel

    /**
     * Keeps the loaded deposit and the close result across configuration changes. Both LiveData
     * values are set from viewModelScope coroutines, which run on the main thread, as assigning
     * LiveData.value requires.
     */
    class CloseDepositModel(application: Application): AndroidViewModel(application) {
        /**
         * True from the start of closeDeposit's coroutine until its result is posted; the fragment
         * can read it, but only this class writes it.
         */
        var isClosing: Boolean = false
            private set

    ////////////////////////////////////////////////////////////////////////////

        val resultLiveData = MutableLiveData<Result>()

        /**
         * Null until the load finishes, and null again if the database returns no record for the
         * id.
         */
        internal val detailsLiveData = MutableLiveData<Deposits.DepositRecord?>()

        /**
         * -1 until onCreate assigns the argument; every assignment starts a fresh load, so
         * recreating the fragment reloads the details.
         */
        var depositId = -1L
            set(value) {
                field = value
                loadSavedDepositDetails()
            }

        private fun loadSavedDepositDetails() = viewModelScope.launch {
            detailsLiveData.value = getApplication<Application>().getDatabase().deposits
                .getSavedDepositDetails(depositId)
        }

    ////////////////////////////////////////////////////////////////////////////

        fun closeDeposit(
            date: LocalDate,
            closingAmount: Double,
            interestEarned: Double,
            maturityAmount: Double
        ) = viewModelScope.launch {
            // isClosing brackets the database call, and the result is posted before the flag is
            // cleared.
            isClosing = true
            val result = getApplication<Application>().getDatabase().deposits.closeDeposit(
                depositId,
                date,
                closingAmount,
                interestEarned,
                maturityAmount
            )
            resultLiveData.value = result
            isClosing = false
        }
    }

////////////////////////////////////////////////////////////////////////////
///////////////////////////// lifecycle methods ////////////////////////////
////////////////////////////////////////////////////////////////////////////

    init {
        // Without this the fragment's menu callbacks never run, so the done action would not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved flag takes priority; on first creation the field keeps its default of false.
        detailsLoaded = savedInstanceState?.getBoolean(INITIALISED) ?: detailsLoaded

        model = ViewModelProvider(this)[CloseDepositModel::class.java]
        // Assigning the id triggers the details load in the model's setter.
        model.depositId = requireArguments().getLong("deposit_id")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_close_deposit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val myActivity = requireActivity() as MyActivity
        // The sheet's own toolbar becomes the action bar, so its up arrow arrives as
        // android.R.id.home in onOptionsItemSelected.
        myActivity.setSupportActionBar(view.findViewById(R.id.toolbar))
        myActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        myActivity.title = "Close Deposit"

        tilDate = view.findViewById(R.id.til_date)
        tilDate.setEndIconOnClickListener(::onDateIconClicked)

        etDate = view.findViewById(R.id.et_date)
        etCharges = view.findViewById(R.id.et_charges)
        etMaturityAmount = view.findViewById(R.id.et_maturity_amount)
        // The keyboard's done key on the amount field submits the same way as the menu action.
        etMaturityAmount.setOnEditorActionListener(::onAmountEditorAction)

        // Only until details have loaded once: prefill today's date and wait for the details to
        // enable the done action.
        if (!detailsLoaded) {
            etDate.setText(dashDateFormatter.print(today()))
            model.detailsLiveData.observe(
                viewLifecycleOwner,
                FunctionObserverAlt(::markDetailsLoaded)
            )
        }
        // Unlike the details, the result is observed every time a view is created.
        model.resultLiveData.observe(viewLifecycleOwner, FunctionObserverAlt(::onCloseResult))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(INITIALISED, detailsLoaded)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_close_deposit, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Up finishes the whole activity, but not while a close is in progress.
                if (canDismiss()) activity?.finish()
                return true
            }
            R.id.action_done -> {
                if (!model.isClosing) submitClose()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Runs again after markDetailsLoaded calls invalidateOptionsMenu, which is how the action
        // becomes enabled.
        menu.findItem(R.id.action_done).isEnabled = detailsLoaded
    }

////////////////////////////////////////////////////////////////////////////
//////////////////////////////// UI methods ////////////////////////////////
////////////////////////////////////////////////////////////////////////////

    fun canDismiss(): Boolean {
        // The snackbar is shown only when a view exists, since requireView would throw otherwise;
        // the return value alone tells callers whether dismissing is allowed.
        if (model.isClosing && view != null) Snackbar.make(
            requireView(), "Please wait", Snackbar.LENGTH_LONG
        ).show()
        return !model.isClosing
    }

    /**
     * The record itself is unused, so any emission counts as loaded.
     */
    private fun markDetailsLoaded(details: Deposits.DepositRecord?) {
        detailsLoaded = true
        activity?.invalidateOptionsMenu()
    }

    private fun showCloseResult(result: Result) {
        Toast.makeText(
            context,
            if (result.isSuccess) R.string.deposit_closed else R.string.deposit_close_failed,
            Toast.LENGTH_LONG
        ).show()
        // On failure the sheet stays open, so the values can be changed and submitted again.
        if (result.isSuccess) activity?.finish()
    }

    private fun onCloseResult(result: Result) = showCloseResult(result)

    private fun showDatePicker() {
        // The tag lookup stops a second picker opening on repeated taps.
        if (isAdded && parentFragmentManager.findFragmentByTag("datePicker") == null) {
            // Starts at the typed date, or today if the text does not parse, and disables days
            // after today.
            val picker = MaterialDatePicker.Builder.datePicker()
                .setSelection(
                    etDate.text.toString()
                        .parseLocalDateOrDefault(today()).toEpochMillis()
                )
                .setTheme(0)
                .setCalendarConstraints(
                    CalendarConstraints.Builder()
                        .setValidator(DateValidatorPointBackward.now()).build()
                )
                .build()
            picker.addOnPositiveButtonClickListener(::showSelectedDate)
            picker.show(parentFragmentManager, "datePicker")
        }
    }

    private fun showSelectedDate(millis: Long) {
        // Converts the picker's millis to a date in istZone and writes it in the same
        // dashDateFormatter form used to prefill the field.
        etDate.setText(dashDateFormatter.print(LocalDate(millis, istZone)))
    }

    private fun onDateIconClicked(v: View) = showDatePicker()

    /**
     * Returns true only for the done action, consuming it; other actions fall through to default
     * handling.
     */
    private fun onAmountEditorAction(
        view: TextView, actionId: Int, event: KeyEvent?
    ): Boolean =
        if (actionId == EditorInfo.IME_ACTION_DONE) { submitClose(); true } else false

////////////////////////////////////////////////////////////////////////////
/////////////////////////////// UI elements ////////////////////////////////
////////////////////////////////////////////////////////////////////////////

    private lateinit var tilDate: TextInputLayout
    private lateinit var etDate: EditText
    private lateinit var etMaturityAmount: EditText
    private lateinit var etCharges: EditText
}
