/*
 * Edits the saved details of one PPF record, identified by the "po_id" argument, through a form of
 * text fields. The nested Model loads the record from the database when its id is set, then sets
 * savingState, whose observer copies the values into the fields. Focus listeners switch the date
 * and target fields between an editing form and a display form, writing the parsed value back to
 * the model when focus leaves. Saving copies every field into the model, checks the target and
 * runs the database save. The posted resultState then shows a toast and, on success, closes the
 * activity.
 */
package `in`.synoren.myportfolio.ui.ppf

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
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

import java.text.ParseException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import `in`.synoren.myportfolio.R
import app.portfolio.Result
import app.portfolio.getDatabase
import app.license.CrashLogger
import app.format.currencySymbol
import app.format.formatDashDate
import app.format.formatShortDate
import app.format.getApplicationContext
import app.format.getInt
import app.format.getNullableDate
import app.format.getString as getString2
import app.format.numberFormat as inputNumberFormat
import app.format.istZone
import app.format.numberFormat
import app.format.parseLocalDateOrNull
import app.format.toEpochMillis
import app.format.today

import org.joda.time.LocalDate

class PpfSettingsFragment : Fragment() {

    /**
     * Created in onCreate, before any view exists, so every listener and observer set up in
     * onViewCreated can use it.
     */
    private lateinit var model: Model

    // Views
    private lateinit var etBank: EditText
    private lateinit var etAccountNumber: EditText
    private lateinit var etAccountHolderName: EditText
    private lateinit var etAccountOpenDate: EditText
    private lateinit var etNominee: EditText
    private lateinit var etNote: EditText
    private lateinit var etTarget: EditText

    // Number formats for display and for editing
    private val indianNumberFormat = numberFormat(
        fractionDigits = 0
    )

    /**
     * Used while a field has focus, so the user edits a bare number; indianNumberFormat is used
     * for the display form once focus leaves.
     */
    private val plainNumberFormat = inputNumberFormat(
        false,
        0
    )

    /**
     * Scoped to the fragment, so it outlives view recreation and keeps loaded or edited values
     * across configuration changes.
     */
    class Model(application: Application) : AndroidViewModel(application) {

        // Saving state
        var isSaving = false
            // Only Model.save changes it, so the fragment can read it to refuse a second save
            // while one is running.
            private set

        // Observers
        val savingState = MutableLiveData<Boolean>()
        // Receives the outcome of each save; the fragment observes it to report success or
        // failure.
        val resultState = MutableLiveData<Result>()

        // ID setter
        var poId: Long = -1L
            set(id) {
                // -1 is ignored, so that id never triggers a database read.
                if (id == -1L) return
                // Reloads only when the id changes, so onCreate of a recreated fragment, which
                // sets the same id on the retained model, does not read the database again.
                if (field != id) {
                    field = id
                    load()
                }
            }

        var bank: String = ""
        var accountNumber: String = ""
        var accountHolderName: String = ""
        var accountOpenDate: LocalDate? = null
        var nominee: String = ""
        var note: String = ""
        var target: Int = 0
            // Only validateTarget assigns it, so an out-of-range entry never reaches the model or
            // the database.
            private set

        private fun load(): Job = viewModelScope.launch {
            getApplication<Application>().getDatabase().ppf.getProperties(poId).use {
                // Reads the first row only.
                it.moveToFirst()

                bank = it.getString2("ppf_bank")
                accountNumber = it.getString2("ppf_account_number")
                accountHolderName = it.getString2("ppf_account_holder_name")
                accountOpenDate = it.getNullableDate("ppf_account_open_date")
                nominee = it.getString2("ppf_nominee")
                note = it.getString2("ppf_note")
                target = it.getInt("ppf_target")
            }

            // Set only after every field has been read, so the fragment's observer binds a
            // complete record to the views.
            savingState.value = true
        }

        fun validateTarget(value: Int): String? {
            // 0 and anything from 500 to 150000 are accepted; for example 400 returns the error
            // text and leaves the previous target in place, while 150000 is stored.
            if (value == 0 || (500..150000).contains(value)) {
                target = value
                return null
            }

            return getApplicationContext().getString(
                R.string.error_out_of_range,
                "Target",
                "500",
                "1,50,000"
            )
        }

        // isSaving stays true from the start of the launch until the result has been posted.
        fun save(): Job = viewModelScope.launch {
            isSaving = true

            val result = getApplication<Application>().getDatabase().ppf.saveProperties(
                poId,
                bank,
                accountNumber,
                accountHolderName,
                accountOpenDate,
                nominee,
                note,
                target
            )

            resultState.value = result

            isSaving = false
        }
    }

    private fun save() {
        // Ignores repeated taps or IME actions while a save is still in progress.
        if (model.isSaving) return

        // Hide keyboard

        run {
            val service = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)

            // A null service skips only the keyboard step; the save still goes ahead.
            val inputMethodManager = service as InputMethodManager?

            inputMethodManager ?: return@run

            inputMethodManager.hideSoftInputFromWindow(
                requireView().windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS // Do not force hide
            )
        }

        // Copy the entered values into the model

        model.bank = etBank.text.toString()
        model.accountNumber = etAccountNumber.text.toString()
        model.accountHolderName = etAccountHolderName.text.toString()
        // Whatever parseLocalDateOrNull returns for the text, null included, replaces the stored
        // date.
        model.accountOpenDate = etAccountOpenDate.text.toString().parseLocalDateOrNull()
        model.nominee = etNominee.text.toString()
        model.note = etNote.text.toString()

        val targetValidationError = model.validateTarget(parseTarget(etTarget.text.toString()))

        when {
            // Only an empty or null error lets the save run; otherwise the model keeps its old
            // target and the message is shown.
            targetValidationError.isNullOrEmpty() -> model.save()
            else -> {
                Snackbar.make(
                    requireView(), targetValidationError, Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun showDatePicker() {
        // The tag check stops a second picker from stacking on top of one already showing, for
        // example after a double tap.
        if (!isAdded || parentFragmentManager.findFragmentByTag("datePicker") != null) {
            return
        }

        // Hide keyboard
        if (activity != null && view != null) {

            val service = requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE)

            val inputMethodManager = service as InputMethodManager?

            inputMethodManager?.hideSoftInputFromWindow(
                requireView().windowToken,
                0
            )
        }

        // Opens on the date in the field, or today when the field does not parse.
        // DateValidatorPointBackward.now() allows only today and earlier dates.
        val datePicker = MaterialDatePicker.Builder.datePicker()
            .setSelection(
                (etAccountOpenDate.text.toString().parseLocalDateOrNull() ?: today())
                    .toEpochMillis()
            )
            .setCalendarConstraints(
                CalendarConstraints.Builder()
                    .setValidator(DateValidatorPointBackward.now())
                    .build()
            )
            .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
            .build()

        datePicker.addOnPositiveButtonClickListener {
            // The picker gives epoch milliseconds; these are read as a date in istZone.
            val utcLocalDate = LocalDate(it, istZone)

            // Only the field text changes here; the model takes the date when the field loses
            // focus or when save runs.
            etAccountOpenDate.setText(
                if (etAccountOpenDate.hasFocus())
                    utcLocalDate.formatDashDate() else utcLocalDate.formatShortDate()
            )
        }

        datePicker.show(parentFragmentManager, "datePicker")
    }

    /**
     * Blank input means 0. The display format is tried first so grouped text like the one
     * bindModelToViews writes parses, then the plain one. If both fail, the error is logged and 0
     * is returned.
     */
    private fun parseTarget(s: String): Int {
        if (s.isBlank()) {
            return 0
        }

        // Try the display format first, then the plain one
        return try {
            indianNumberFormat.parse(s)?.toInt() ?: 0
        } catch (pe: ParseException) {
            try {
                plainNumberFormat.parse(s)?.toInt() ?: 0
            } catch (pe: ParseException) {
                CrashLogger.logError("ppf.Settings", pe)
                0
            }
        }
    }

    /**
     * A null result is reported as a failure. Only a successful result finishes the host activity.
     */
    private fun showSaveResult(result: Result?) {
        Toast.makeText(
            context,
            if (result?.isSuccess == true)
                R.string.settings_saved else R.string.save_failed,
            Toast.LENGTH_LONG
        ).show()

        if (result?.isSuccess == true && activity != null) {
            requireActivity().finish()
        }
    }

    /**
     * The date and target texts depend on current focus, so a field being edited receives the
     * editing form and the others receive the display form.
     */
    private fun bindModelToViews() {
        etBank.setText(model.bank)
        etAccountNumber.setText(model.accountNumber)
        etAccountHolderName.setText(model.accountHolderName)
        etAccountOpenDate.setText(
            if (etAccountOpenDate.hasFocus())
                model.accountOpenDate?.formatDashDate() else model.accountOpenDate?.formatShortDate()
        )
        etNominee.setText(model.nominee)
        etNote.setText(model.note)
        etTarget.setText(
            when {
                // A target of 0 is shown as an empty field rather than "0".
                model.target == 0 -> ""
                etTarget.hasFocus() -> plainNumberFormat.format(model.target)
                else -> indianNumberFormat.format(model.target)
            }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        model = ViewModelProvider(this)[Model::class.java]

        // The key must match the one newInstance writes.
        model.poId = requireArguments().getLong(
            "po_id"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_ppf_settings,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Configure toolbar

        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setNavigationOnClickListener {
                requireActivity().finish()
            }
            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.action_save -> {
                        // save() performs the same isSaving check, so this guard only avoids the
                        // call.
                        if (!model.isSaving) {
                            save()
                        }

                        true
                    }
                    else -> false
                }
            }
        }

        // Setup data entry views

        etBank = view.findViewById(R.id.et_bank)
        etAccountNumber = view.findViewById(R.id.et_account_number)
        etAccountHolderName = view.findViewById(R.id.et_account_holder_name)
        etAccountOpenDate = view.findViewById(R.id.et_account_open_date)
        etNominee = view.findViewById(R.id.et_nominee)
        etNote = view.findViewById(R.id.et_note)
        etTarget = view.findViewById(R.id.et_target)

        // Gaining focus shows the model date in dash form. Losing focus parses the typed text into
        // the model first, then shows it in short form, so an entry that does not parse clears
        // both.
        etAccountOpenDate.setOnFocusChangeListener { v, hasFocus ->
            (v as EditText).setText(
                if (hasFocus)
                    model.accountOpenDate?.formatDashDate() else {
                    model.accountOpenDate = v.text.toString().parseLocalDateOrNull()

                    model.accountOpenDate?.formatShortDate()
                }
            )
        }

        // Gaining focus shows the bare number for editing. Losing focus validates the typed value:
        // on an error a Snackbar appears and the field falls back to the model's unchanged target
        // in grouped form.
        etTarget.setOnFocusChangeListener { v, hasFocus ->
            (v as EditText).setText(
                if (hasFocus)
                    when {
                        model.target == 0 -> ""
                        else -> plainNumberFormat.format(model.target)
                    }
                else {
                    model.validateTarget(
                        parseTarget(
                            v.text.toString()
                        )
                    )?.let {
                        Snackbar.make(requireView(), it, Snackbar.LENGTH_SHORT).show()
                    }

                    when {
                        model.target == 0 -> ""
                        else -> indianNumberFormat.format(model.target)
                    }
                }
            )
        }

        etTarget.setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener when (actionId) {
                // Pressing Done on the target field saves the whole form, just like the toolbar
                // action.
                EditorInfo.IME_ACTION_DONE -> {
                    save()

                    true
                }
                else -> false
            }
        }

        view.findViewById<TextInputLayout>(R.id.til_account_open_date).setEndIconOnClickListener {
            showDatePicker()
        }

        // Setup currency

        view.findViewById<TextInputLayout>(R.id.til_target)
            .setPrefixText(currencySymbol)

        // Observe model

        // A recreated view keeps its restored field text, so the already loaded value that
        // LiveData replays to the new observer is not bound again.
        var skipReplayedLoad = savedInstanceState != null && model.savingState.value != null

        // The flag is cleared after the first callback, so any later load still binds normally.
        model.savingState.observe(viewLifecycleOwner) {
            if (skipReplayedLoad) {
                skipReplayedLoad = false
                return@observe
            }

            bindModelToViews()
        }

        // Each value posted by Model.save reaches showSaveResult.
        model.resultState.observe(viewLifecycleOwner) {
            showSaveResult(it)
        }
    }

    companion object {
        /**
         * Puts the id under the "po_id" key that onCreate reads; a fragment created without
         * arguments fails in requireArguments.
         */
        fun newInstance(ppfId: Long): PpfSettingsFragment {
            val fragment = PpfSettingsFragment()
            fragment.arguments = Bundle().apply {
                putLong("po_id", ppfId)
            }
            return fragment
        }
    }
}
