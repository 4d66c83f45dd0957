/*
 * A form screen for one transaction: a type dropdown, a date field with a calendar picker, and an
 * amount field. Each input is handed to the nested TransactionModel, whose update and validate
 * methods store the value and return an error message, or null when the input is accepted. The
 * fragment joins those messages into one Snackbar, or calls save, which inserts the row on
 * viewModelScope and publishes a Result through LiveData. The observer shows that message and
 * finishes the activity on success. The model must be created in onCreate before onViewCreated
 * reads it, and its saving flag blocks repeat saves and back navigation while an insert runs.
 */
package app.ppf

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import java.text.NumberFormat
import java.text.ParseException
import java.util.Currency
import app.resources.Ids
import app.resources.Layouts
import app.resources.Arrays2 as StringArrays
import app.license.CrashLogger
import app.portfolio.PpfTransactionDao.PpfTransactionType
import app.portfolio.Result
import app.portfolio.getDatabase
import app.format.formatDashDate
import app.format.formatOrBlank
import app.format.formatShortDate
import app.format.istZone
import app.format.toEpochMillis
import app.format.today
import app.format.indiaLocale
import app.format.numberFormat
import app.format.parseLocalDateOrNull
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.joda.time.LocalDate

class AddTransactionFragment : Fragment() {

    private lateinit var model: TransactionModel

    private lateinit var tvTransactionType: AutoCompleteTextView
    private lateinit var etDate: EditText
    private lateinit var etAmount: EditText

    /**
     * groupingFormat is tried first when parsing; plainFormat is only the fallback when it throws
     * ParseException.
     */
    private val groupingFormat: NumberFormat = numberFormat(grouping = true, fractionDigits = 0)
    private val plainFormat: NumberFormat = numberFormat(grouping = false, fractionDigits = 0)

    private fun closeScreen() {
        activity?.finish()
    }

    /**
     * All three checks always run, so every error is reported at once. For example, an unknown
     * type, date "32-13-2020" and amount "0" give a three-line Snackbar. Returns early while a
     * save is in progress.
     */
    private fun saveTransaction() {
        if (model.isSaving) return
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
                ?.hideSoftInputFromWindow(requireView().windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        // orEmpty turns a null (valid) result into "", so an empty message later means no errors.
        var message = model.updateTransactionType(tvTransactionType.text.toString()).orEmpty()
        model.updateDate(etDate.text.toString())?.let {
            message = if (message.isEmpty()) it else message + "\n" + it
        }
        model.validateAmount(parseAmount(etAmount.text.toString()))?.let {
            message = if (message.isEmpty()) it else message + "\n" + it
        }
        if (message.isEmpty()) model.save() else
            Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Returns without acting when the fragment is detached or a picker tagged "datePicker" is
     * already showing, so repeated taps open only one dialog.
     */
    private fun showDatePicker() {
        if (!isAdded) return
        if (parentFragmentManager.findFragmentByTag("datePicker") != null) return
        if (activity != null && view != null) {
            (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
                    ?.hideSoftInputFromWindow(requireView().windowToken, 0)
        }
        MaterialDatePicker.Builder.datePicker()
                .setSelection(model.date.toEpochMillis())
                .setCalendarConstraints(CalendarConstraints.Builder().setValidator(DateValidatorPointBackward.now()).build())
                .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
                .build().also { datePicker ->
                    datePicker.addOnPositiveButtonClickListener { selection ->
                        val result = LocalDate(selection, istZone)
                        // The picked date is formatted to dash form and passed through updateDate,
                        // so it goes through the same parser as typed text.
                        model.updateDate(result.formatDashDate())?.let {
                            Snackbar.make(requireView(), it, Snackbar.LENGTH_SHORT).show()
                        }
                        // Shows dash form while focused and short form otherwise, matching the
                        // focus listener in onViewCreated.
                        etDate.setText(
                                if (etDate.hasFocus()) model.date.formatDashDate()
                                else model.date.formatShortDate()
                        )
                    }
                    datePicker.show(parentFragmentManager, "datePicker")
                }
    }

    /**
     * Blank input gives 0, and so does text that neither format can parse. That 0 then surfaces as
     * the "cannot be 0" error from validateAmount. NumberFormat.parse reads only a leading number,
     * so "500abc" yields 500 without an exception. toInt drops any fractional part.
     */
    private fun parseAmount(amount: String): Int {
        return if (amount.isBlank()) 0 else {
            try {
                groupingFormat.parse(amount)?.toInt() ?: 0
            } catch (e: ParseException) {
                try {
                    plainFormat.parse(amount)?.toInt() ?: 0
                } catch (e: ParseException) {
                    CrashLogger.logTrace("ppf.AdTr", e)
                    0
                }
            }
        }
    }

    /**
     * A failure with a live view goes to a Snackbar. Success, or a failure with no view, uses a
     * Toast, which does not depend on the fragment's view and is shown just before the activity
     * finishes.
     */
    private fun showResult(result: Result) {
        if (view != null && !result.isSuccess) {
            Snackbar.make(requireView(), result.message, Snackbar.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
        }
        if (result.isSuccess) activity?.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this).get(TransactionModel::class.java)
        // requireArguments throws when the fragment has no arguments. A missing "tip_po_id" key
        // leaves poId at -1.
        model.poId = requireArguments().getLong("tip_po_id", -1L)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(Layouts.addTransactionFragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(Ids.toolbar).apply {
            // Navigation closes the screen only when canSubmit reports no save in progress.
            setNavigationOnClickListener { if (canSubmit()) closeScreen() }
            setOnMenuItemClickListener {
                if (it.itemId == Ids.save) {
                    if (!model.isSaving) saveTransaction()
                    true
                } else false
            }
        }
        val transactionTypes = resources.getStringArray(StringArrays.transactionTypes)
        // Restores the dropdown from the model after re-creation: Withdrawal maps to array index
        // 1, and any other type maps to index 0.
        val selectedType = if (model.transactionType == PpfTransactionType.Withdrawal) 1 else 0
        tvTransactionType = view.findViewById<AutoCompleteTextView>(Ids.transactionType).apply {
            setAdapter(ArrayAdapter.createFromResource(requireContext(), StringArrays.transactionTypes, Layouts.dropdownItem))
            // Passing false sets the text without filtering or popping up the dropdown list.
            setText(transactionTypes[selectedType], false)
            // The return value is ignored here. saveTransaction re-validates whatever text the
            // field holds.
            setOnItemClickListener { _, _, i, _ ->
                model.updateTransactionType(transactionTypes[i])
            }
        }
        view.findViewById<TextInputLayout>(Ids.dateLayout).apply {
            setEndIconOnClickListener { showDatePicker() }
        }
        etDate = view.findViewById<EditText>(Ids.date).apply {
            // Gaining focus shows the editable dash form. Losing focus parses the text, warns on
            // failure, and redisplays model.date, so invalid text reverts to the last accepted
            // date.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    setText(model.date.formatDashDate())
                } else {
                    model.updateDate(text.toString())?.let {
                        Snackbar.make(requireView(), it, Snackbar.LENGTH_SHORT).show()
                    }
                    setText(model.date.formatShortDate())
                }
            }
        }
        etDate.setText(
                if (etDate.hasFocus()) model.date.formatDashDate()
                else model.date.formatShortDate()
        )
        view.findViewById<TextInputLayout>(Ids.amountLayout)?.apply {
            prefixText = Currency.getInstance(indiaLocale).symbol
        }
        etAmount = view.findViewById<EditText>(Ids.amount).apply {
            setText(model.amount.formatOrBlank(!hasFocus()))
            setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    // Leaving the field stores the parsed amount in the model, even when it is
                    // zero, and warns if it is zero.
                    model.validateAmount(parseAmount(text.toString()))?.let {
                        Snackbar.make(requireView(), it, Snackbar.LENGTH_SHORT).show()
                    }
                }
                setText(model.amount.formatOrBlank(!hasFocus))
            }
            // The keyboard's Done action submits the form directly.
            setOnEditorActionListener { _, i, _ ->
                if (i == EditorInfo.IME_ACTION_DONE) {
                    saveTransaction()
                    true
                } else false
            }
        }
        // Tied to viewLifecycleOwner, so delivery stops when the view is destroyed. A re-created
        // view receives the last stored Result again.
        model.result.observe(viewLifecycleOwner) { showResult(it) }
    }

    /**
     * Returns false while an insert is running and shows "Please wait" if a view exists.
     */
    fun canSubmit(): Boolean {
        if (model.isSaving && view != null) {
            Snackbar.make(requireView(), "Please wait", Snackbar.LENGTH_LONG).show()
        }
        return !model.isSaving
    }

    /**
     * Survives configuration changes and holds the last accepted form values. The private setters
     * mean only its update and validate methods change them.
     */
    class TransactionModel(application: Application) : AndroidViewModel(application) {

        var poId = -1L

        var transactionType = PpfTransactionType.Deposit
            private set

        var date: LocalDate = today()
            private set

        var amount: Int = 0
            private set

        val result = MutableLiveData<Result>()

        private var saving = false
        val isSaving: Boolean
            get() = saving

        /**
         * The match is exact and case-sensitive. Any other string keeps the previous type and
         * returns an error.
         */
        fun updateTransactionType(transactionType: String): String? {
            return if (transactionType == "Deposit") {
                this.transactionType = PpfTransactionType.Deposit
                null
            } else if (transactionType == "Withdrawal") {
                this.transactionType = PpfTransactionType.Withdrawal
                null
            } else "Invalid transaction type"
        }

        /**
         * On a parse failure the previous date is kept and the expected format is returned as the
         * message.
         */
        fun updateDate(date: String): String? {
            val d = date.parseLocalDateOrNull()
            return if (d != null) {
                this.date = d
                null
            } else "Please input a valid date (dd-mm-yyyy)"
        }

        fun validateAmount(amount: Int): String? {
            this.amount = amount
            return if (amount == 0) "Amount cannot be 0 (zero)." else null
        }

        /**
         * The isSaving check inside the coroutine stops a second launched save from inserting
         * again while the first is still pending.
         */
        fun save(): Job {
            return viewModelScope.launch {
                if (isSaving) return@launch
                saving = true
                val transaction = getApplication<Application>().getDatabase()
                        .ppf
                        .insertTransaction(poId, transactionType, date, amount)
                // viewModelScope runs on the main thread, so setting value directly is allowed.
                // This triggers the fragment's showResult.
                result.value = transaction
                // The flag is cleared only after the Result is published, so canSubmit keeps
                // blocking until then.
                saving = false
            }
        }
    }
}
