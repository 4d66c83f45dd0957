/*
 * Runs a form that turns a number of units in a source mutual fund scheme into units of a target
 * scheme, recomputing the dependent numbers as the user types. Schemes come from database-backed
 * suggestions. NAVs for the chosen date are requested from NavViewModel and arrive through
 * LiveData, with a picker dialog when several exist. Each numeric EditText parses into
 * AddSwitchModel through a TextWatcher, and refreshField derives the other fields while their
 * watchers are detached. Saving validates everything, then focuses the first invalid field or
 * calls addSwitch; a successful result finishes the activity.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import `in`.synoren.myportfolio.R
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import app.portfolio.Result
import app.portfolio.getDatabase
import app.nav.NavViewModel
import app.nav.NavViewModel.MutualFundScheme
import org.joda.time.LocalDate
import app.format.istZone
import app.format.numberFormat
import app.format.formatDashDate
import app.format.formatDecimal
import app.format.formatShortDate
import app.format.getString
import app.format.joinWithSeparator
import app.format.parseLocalDateOrDefault
import app.format.parseLocalDateOrNull
import app.format.roundHalfUp
import app.format.toEpochMillis
import app.format.today
import ui.mutualfunds.AddSwitchModel

/**
 * Implements OptionsDialogFragment.OptionListener so the NAV picker dialogs can report the chosen
 * row back through onOptionSelected.
 */
class MutualFundCalculatorFragment : Fragment(), OptionsDialogFragment.OptionListener {

    /**
     * These views are looked up in onViewCreated, so touching any lateinit field before then
     * throws UninitializedPropertyAccessException. The layouts carry validation errors and the
     * EditTexts hold the values.
     */
    private lateinit var tilSourceScheme: TextInputLayout
    private lateinit var tilTargetScheme: TextInputLayout
    private lateinit var tilSourceUnits: TextInputLayout
    private lateinit var tilTargetUnits: TextInputLayout
    private lateinit var tilSourceAmount: TextInputLayout

    private lateinit var actvSourceScheme: AutoCompleteTextView
    private lateinit var actvTargetScheme: AutoCompleteTextView

    private lateinit var tilDate: TextInputLayout
    private lateinit var tilSourceNav: TextInputLayout
    private lateinit var tilTargetNav: TextInputLayout

    private lateinit var etDate: EditText
    private lateinit var etSourceAmount: EditText
    private lateinit var etSourceCharges: EditText
    private lateinit var etSourceNav: EditText
    private lateinit var etSourceUnits: EditText
    private lateinit var etTargetCharges: EditText
    private lateinit var etTargetNav: EditText
    private lateinit var etTargetUnits: EditText

    /**
     * Both models come from ViewModelProvider(this) in onCreate, so their values outlive view
     * recreation. AddSwitchModel holds the entered numbers, ids and date, plus the isSwitchAll and
     * isSellAll flags that decide whether a loaded NAV may overwrite the field.
     */
    private lateinit var model: AddSwitchModel
    private lateinit var navModel: NavViewModel

    // ------------------------------------------------------------------------
    // Load NAV for source scheme
    // ------------------------------------------------------------------------
    private fun fetchSourceNav(forcePicker: Boolean = false) {
        // With no source scheme code nothing is requested, so sourceNavLiveData does not fire and
        // the NAV field keeps its value. forcePicker is passed through unchanged.
        if (model.sourceSchemeCode.isEmpty())
            return
        navModel.loadSourceNav(model.sourceSchemeCode, model.switchDate, forcePicker)
    }

    // ------------------------------------------------------------------------
    // Load NAV for target scheme
    // ------------------------------------------------------------------------
    private fun fetchTargetNav(forcePicker: Boolean = false) {
        // Same guard and pass-through as fetchSourceNav, for the target side.
        if (model.targetSchemeCode.isEmpty())
            return
        navModel.loadTargetNav(model.targetSchemeCode, model.switchDate, forcePicker)
    }

    // ------------------------------------------------------------------------
    // Apply selected source NAV
    // ------------------------------------------------------------------------

    private fun applySourceNav(position: Int, userAction: Boolean) {
        // position indexes sourceOption.navs, so no loaded scheme or an index outside the list
        // makes this a no-op.
        val option = model.sourceOption?.navs?.getOrNull(position) ?: return
        // isSwitchAll marks a source NAV the user picked or typed, and an automatic load
        // (userAction false) must not replace it. Date changes clear the flag so the next load
        // applies again.
        if (!userAction && model.isSwitchAll) {
            return
        }
        // Each nav entry pairs a date string (first) with a value (second). The value becomes
        // switchUnits, which the source NAV field shows and refreshField multiplies with
        // unitsInHand.
        model.switchUnits = option.second.toDouble()
        // setText runs sourceNavWatcher, which finds switchUnits already equal to the parsed text,
        // leaves the flag alone and recomputes the amount and target units.
        etSourceNav.setText(
            formatDecimal(
                value = model.switchUnits,
                addGrouping = !etSourceNav.hasFocus(),
                decimalPlaces = 4
            )
        )
        if (userAction) {
            model.isSwitchAll = true
        }
    }

    // ------------------------------------------------------------------------
    // Apply selected target NAV
    // ------------------------------------------------------------------------

    private fun applyTargetNav(position: Int, userAction: Boolean) {
        // Mirror of applySourceNav for the target side: the NAV value is stored in model.exitLoad,
        // and isSellAll protects a value the user chose from automatic reloads.
        val option = model.targetOption?.navs?.getOrNull(position) ?: return
        if (!userAction && model.isSellAll) {
            return
        }
        model.exitLoad = option.second.toDouble()
        etTargetNav.setText(
            formatDecimal(
                value = model.exitLoad,
                addGrouping = !etTargetNav.hasFocus(),
                decimalPlaces = 4
            )
        )
        if (userAction) {
            model.isSellAll = true
        }
    }

    // ------------------------------------------------------------------------
    // React to changes in source scheme NAV history
    // ------------------------------------------------------------------------

    private fun onSourceNavLoaded(scheme: MutualFundScheme?) {
        // A failed or empty load clears the field. That setText runs sourceNavWatcher, which
        // parses the empty text as 0.0, so switchUnits becomes 0.0 and validateSourceNav will
        // report it.
        if (scheme == null || scheme.navs.isEmpty()) {
            etSourceNav.setText("")
            Toast.makeText(context, "Couldn't load NAV", Toast.LENGTH_SHORT).show()
        } else {
            // Stored before the branch because showSourceNavPicker and applySourceNav both read
            // sourceOption rather than the scheme argument.
            model.sourceOption = scheme
            // With several NAVs the user must choose, and the choice returns through
            // onOptionSelected with tag 0.
            if (scheme.hasMultipleNavs()) {
                showSourceNavPicker()
            } else {
                // userAction is true when the loaded scheme's code differs from the model's
                // current source code, so a mismatch overrides isSwitchAll. A matching code counts
                // as an automatic reload.
                applySourceNav(0, model.sourceOption?.code != model.sourceSchemeCode)
            }
        }
    }

    // ------------------------------------------------------------------------
    // React to changes in target scheme NAV history
    // ------------------------------------------------------------------------

    private fun onTargetNavLoaded(scheme: MutualFundScheme?) {
        // Same handling as onSourceNavLoaded for the target side; the picker's choice returns with
        // tag 1.
        if (scheme == null || scheme.navs.isEmpty()) {
            etTargetNav.setText("")
            Toast.makeText(context, "Couldn't load NAV", Toast.LENGTH_SHORT).show()
        } else {
            model.targetOption = scheme
            if (scheme.hasMultipleNavs()) {
                showTargetNavPicker()
            } else {
                applyTargetNav(0, model.targetOption?.code != model.targetSchemeCode)
            }
        }
    }

    // ------------------------------------------------------------------------
    // Show a dialog to choose source NAV
    // ------------------------------------------------------------------------

    private fun showSourceNavPicker() {
        // NAV results can arrive while the fragment is not attached, and parentFragmentManager and
        // resources would throw then.
        if (!isAdded)
            return
        val fm = parentFragmentManager
        // A picker already showing under this tag is not stacked a second time, for example when a
        // LiveData value is delivered again.
        if (fm.findFragmentByTag("sourceNavPicker") != null)
            return
        val mf = model.sourceOption ?: return
        val values = arrayOfNulls<CharSequence>(mf.navs.size)
        var index = 0
        for (nav in mf.navs)
            // Labels come from the nav_on_date string with the value and the parsed date. They
            // keep the order of navs, so the chosen index can go straight into applySourceNav.
            values[index++] = resources.getString(R.string.nav_on_date, nav.second, nav.first.parseLocalDateOrNull())
        val dialog = OptionsDialogFragment.newInstance(values)
        // Request code 0 marks the source picker. onOptionSelected sends tag 0 to the source side
        // and any other tag to the target side.
        dialog.setTargetFragment(this, 0)
        with (fm.beginTransaction()) {
            add(dialog, "sourceNavPicker")
            commit()
        }
    }

    // ------------------------------------------------------------------------
    // Show a dialog to choose target NAV
    // ------------------------------------------------------------------------

    private fun showTargetNavPicker() {
        if (!isAdded)
            return
        val fm = parentFragmentManager
        if (fm.findFragmentByTag("targetNavPicker") != null)
            return
        val mf = model.targetOption ?: return
        val values = arrayOfNulls<CharSequence>(mf.navs.size)
        var index = 0
        for (nav in mf.navs)
            values[index++] = resources.getString(R.string.nav_on_date, nav.second, nav.first.parseLocalDateOrNull())
        val dialog = OptionsDialogFragment.newInstance(values)
        // Request code 1 marks the target picker, which onOptionSelected sends to applyTargetNav.
        dialog.setTargetFragment(this, 1)
        with (fm.beginTransaction()) {
            add(dialog, "targetNavPicker")
            commit()
        }
    }

    // ------------------------------------------------------------------------
    // Validators
    // ------------------------------------------------------------------------

    private fun validateSourceScheme(): Boolean {
        // -1 is the default when the fragment arguments lack sc_id, so it stands for no scheme
        // chosen.
        if (model.sourceSchemeId != -1L) {
            tilSourceScheme.error = null
            return true
        }
        tilSourceScheme.error = "Please select a scheme from list"
        return false
    }

    private fun validateTargetScheme(): Boolean {
        // In this fragment targetSchemeId is set only from a picked suggestion, so typed text
        // alone does not pass.
        if (model.targetSchemeId != -1L) {
            tilTargetScheme.error = null
            return true
        }
        tilTargetScheme.error = "Please select a scheme from list"
        return false
    }

    private fun validateDate(): Boolean {
        // Reads the text on screen, not model.switchDate, so an edit still pending in the focused
        // field is checked. A parseable date is stored even when it is in the future, but the
        // error below still blocks the save.
        val date = etDate.text.toString().parseLocalDateOrNull()
        if (date != null) {
            model.switchDate = date
        }
        when {
            date == null -> {
                tilDate.error = "Please input a valid date (dd-mm-yyyy)"
                return false
            }
            date.isAfter(today()) -> {
                tilDate.error = "Date cannot be later than today"
                return false
            }
            else -> {
                tilDate.error = null
                return true
            }
        }
    }

    private fun validateSourceUnits(): Boolean {
        // The validators test model values the watchers have already parsed, not the text. Text
        // that would not parse has become 0.0 and fails here, and negative values fail too.
        if (model.unitsInHand <= 0.0) {
            tilSourceUnits.error = "Value can't be empty or zero"
            return false
        }
        tilSourceUnits.error = null
        return true
    }

    private fun validateSourceNav(): Boolean {
        // switchUnits is the value written by the source NAV field.
        if (model.switchUnits <= 0.0) {
            tilSourceNav.error = "Value can't be empty or zero"
            return false
        }
        tilSourceNav.error = null
        return true
    }

    private fun validateSourceAmount(): Boolean {
        // switchFee is the value behind the source amount field.
        if (model.switchFee <= 0.0) {
            tilSourceAmount.error = "Value can't be empty or zero"
            return false
        }
        tilSourceAmount.error = null
        return true
    }

    private fun validateTargetNav(): Boolean {
        // exitLoad backs the target NAV field; a zero there also makes refreshField set the target
        // units to 0.0.
        if (model.exitLoad <= 0.0) {
            tilTargetNav.error = "Value can't be empty or zero"
            return false
        }
        tilTargetNav.error = null
        return true
    }

    private fun validateTargetUnits(): Boolean {
        // switchValue backs the target units field.
        if (model.switchValue <= 0.0) {
            tilTargetUnits.error = "Value can't be empty or zero"
            return false
        }
        tilTargetUnits.error = null
        return true
    }

    private fun focusFirstInvalid() {
        // Without a view or context the keyboard cannot be hidden and no field can be focused, so
        // the save attempt is dropped.
        val t = view ?: return
        val ctx = context ?: return
        // While a save is processing, further requests from the menu or the Done key are ignored.
        if (model.isProcessing) {
            return
        }
        (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(t.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS)
        // Every validator runs with no early exit, so all failing fields show their errors at
        // once; firstInvalid keeps only the first failure in this top-to-bottom order.
        var allValid = true
        var firstInvalid: View? = null
        if (!validateDate()) {
            allValid = false
            firstInvalid = etDate
        }
        if (!validateSourceScheme()) {
            allValid = false
            if (firstInvalid == null)
                firstInvalid = actvSourceScheme
        }
        if (!validateSourceNav()) {
            allValid = false
            if (firstInvalid == null)
                firstInvalid = etSourceNav
        }
        if (!validateSourceUnits()) {
            allValid = false
            if (firstInvalid == null)
                firstInvalid = etSourceUnits
        }
        if (!validateSourceAmount()) {
            allValid = false
            if (firstInvalid == null) {
                firstInvalid = etSourceAmount
            }
        }
        if (!validateTargetScheme()) {
            allValid = false
            if (firstInvalid == null)
                firstInvalid = actvTargetScheme
        }
        if (!validateTargetNav()) {
            allValid = false
            if (firstInvalid == null)
                firstInvalid = etTargetNav
        }
        if (!validateTargetUnits()) {
            allValid = false
            if (firstInvalid == null) {
                firstInvalid = etTargetUnits
            }
        }
        // Only a fully valid form reaches model.addSwitch, whose outcome arrives later through
        // switchResultLiveData and onSaveResult. The two charges fields have no validator, so zero
        // charges pass.
        if (!allValid) {
            firstInvalid?.requestFocus()
        } else {
            model.addSwitch()
        }
    }

    private fun showDatePicker() {
        // Same attach and duplicate-tag guards as the NAV pickers.
        if (!isAdded)
            return
        val fm = parentFragmentManager
        if (fm.findFragmentByTag("datePicker") != null)
            return
        with (MaterialDatePicker.Builder.datePicker()) {
            // Opens on the date shown in the field, or on today when the text does not parse.
            val selectedDate = etDate.text.toString().parseLocalDateOrDefault(today())
            setSelection(selectedDate.toEpochMillis())
            setInputMode(0)
            val dialog = build()
            // The picker returns epoch millis, which are converted to a date in
            // DateFormats.istZone. As on the focus path, a new date clears isSwitchAll and
            // isSellAll.
            dialog.addOnPositiveButtonClickListener { date ->
                val selectedLocalDate = LocalDate(date, istZone)
                if (!selectedLocalDate.isEqual(model.switchDate)) {
                    model.isSwitchAll = false
                    model.isSellAll = false
                }
                model.switchDate = selectedLocalDate
                // Both NAVs are requested for the new date before the text changes. etDate has no
                // TextWatcher, so the setText below only changes what is shown.
                fetchSourceNav()
                fetchTargetNav()
                when {
                    etDate.hasFocus() -> etDate.setText(selectedLocalDate.formatDashDate())
                    else -> etDate.setText(selectedLocalDate.formatShortDate())
                }
            }
            dialog.show(fm, "datePicker")
        }
    }

    /**
     * Tries the grouping format first and the plain one second. Text neither can parse, including
     * empty text when both throw ParseException, becomes 0.0. Serves the two-decimal fields:
     * source amount, source charges and target charges.
     */
    private fun parseAmount(value: String): Double {
        var parsed: Number? = null
        try {
            parsed = groupedAmountFormat.parse(value)
        } catch (ignore: java.text.ParseException) {
            try {
                // No grouping
                parsed = plainAmountFormat.parse(value)
            } catch (ignored: java.text.ParseException) {
                // No action
            }
        }
        return parsed?.toDouble() ?: 0.0   // Default to 0.0 if parsing fails
    }

    /**
     * Same two-step parse as parseAmount but with the four-decimal formats. Serves both NAV fields
     * and both units fields.
     */
    private fun parseNav(value: String): Double {
        var parsed: Number? = null
        try {
            parsed = groupedNavFormat.parse(value)
        } catch (ignore: java.text.ParseException) {
            try {
                // No grouping
                parsed = plainNavFormat.parse(value)
            } catch (ignored: java.text.ParseException) {
                // No action
            }
        }
        return parsed?.toDouble() ?: 0.0    // Default to 0.0 if parsing fails
    }

    /**
     * Property initializers run at construction in declaration order, so these exist before any
     * watcher can call the parse methods. The amount pair passes 2 and the NAV pair 4 as the last
     * argument, matching the decimal places the fields are written with.
     */
    private val groupedAmountFormat = numberFormat(true, 0, 2)
    private val plainAmountFormat = numberFormat(false, 0, 2)
    private val groupedNavFormat = numberFormat(true, 0, 4)
    private val plainNavFormat = numberFormat(false, 0, 4)

    // ------------------------------------------------------------------------
    // Show result of save operation
    // ------------------------------------------------------------------------

    private fun showSaveResult(result: Result) {
        val resId: Int
        val success: Boolean
        if (result.isSuccess) {
            resId = R.string.switch_saved
            success = true
        } else {
            resId = R.string.switch_not_saved
            success = false
        }
        // On failure the form stays open with its values so the user can try again.
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show()
        if (success) {
            activity?.finish()
        }
    }

    // ------------------------------------------------------------------------
    // React to input item selection
    // ------------------------------------------------------------------------

    override fun onOptionSelected(item: Int, tag: Int) {
        // tag carries the request code the picker was built with. The index is applied as a user
        // action, so it also sets isSwitchAll or isSellAll.
        when (tag) {
            0 -> applySourceNav(item, true)
            else -> applyTargetNav(item, true)
        }
    }

    // ------------------------------------------------------------------------
    // Show the current date
    // ------------------------------------------------------------------------

    private fun refreshDateUI() {
        // Dash format while the field is focused for editing, short format otherwise, the same
        // pair onDateFocusChanged switches between.
        when {
            etDate.hasFocus() -> etDate.setText(model.switchDate.formatDashDate())
            else -> etDate.setText(model.switchDate.formatShortDate())
        }
    }

    // ------------------------------------------------------------------------
    // Refresh fields based on current model values
    // ------------------------------------------------------------------------

    private fun refreshField(field: InputField) {
        // Recomputes the fields that depend on the edited one. Before each write, the written
        // field's own watcher is detached, because setText would otherwise run that watcher and
        // start another recomputation that overwrites the value just derived.
        when (field) {
            // Picking a scheme changes no number, so nothing is recomputed.
            InputField.SourceScheme, InputField.TargetScheme -> {}
            InputField.SourceAmount -> {
                // Source charges = units × NAV − amount, rounded to 2 places: 100 units at 25.5
                // with an amount of 2540.00 gives 2550 − 2540 = 10.00.
                model.switchAmount = (model.unitsInHand * model.switchUnits - model.switchFee).roundHalfUp(2).toDouble()
                etSourceCharges.removeTextChangedListener(sourceChargesWatcher)
                etSourceCharges.setText(formatDecimal(value = model.switchAmount, addGrouping = !etSourceCharges.hasFocus(), decimalPlaces = 2))
                etSourceCharges.addTextChangedListener(sourceChargesWatcher)
                // Target units = (amount − target charges) / target NAV, rounded to 3 places:
                // (2540.00 − 0.13) / 12.7 = 199.98976… → 199.990. A target NAV of 0.0 yields 0.0
                // instead of a division by zero.
                model.switchValue = when {
                    model.exitLoad != 0.0 -> ((model.switchFee - model.taxRate) / model.exitLoad).roundHalfUp(3).toDouble()
                    else -> 0.0
                }
                etTargetUnits.removeTextChangedListener(targetUnitsWatcher)
                etTargetUnits.setText(formatDecimal(value = model.switchValue, addGrouping = !etTargetUnits.hasFocus(), decimalPlaces = 4))
                etTargetUnits.addTextChangedListener(targetUnitsWatcher)
            }
            InputField.SourceNav, InputField.SourceCharges, InputField.SourceUnits -> {
                // Here the amount is the derived value, units × NAV − charges, for example 100 ×
                // 25.5 − 10.00 = 2540.00. The target units then follow from the same formula as in
                // the branch above.
                model.switchFee = (model.unitsInHand * model.switchUnits - model.switchAmount).roundHalfUp(2).toDouble()
                etSourceAmount.removeTextChangedListener(sourceAmountWatcher)
                etSourceAmount.setText(formatDecimal(value = model.switchFee, addGrouping = !etSourceAmount.hasFocus(), decimalPlaces = 2))
                etSourceAmount.addTextChangedListener(sourceAmountWatcher)
                model.switchValue = when {
                    model.exitLoad != 0.0 -> ((model.switchFee - model.taxRate) / model.exitLoad).roundHalfUp(3).toDouble()
                    else -> 0.0
                }
                etTargetUnits.removeTextChangedListener(targetUnitsWatcher)
                etTargetUnits.setText(formatDecimal(value = model.switchValue, addGrouping = !etTargetUnits.hasFocus(), decimalPlaces = 4))
                etTargetUnits.addTextChangedListener(targetUnitsWatcher)
            }
            InputField.TargetNav, InputField.TargetCharges -> {
                // Target charges are computed from the amount for dates after 30 June 2020
                if (model.switchDate.isAfter(LocalDate(2020, 6, 30))) {
                    model.taxRate = (model.switchFee * 0.00005).roundHalfUp(2).toDouble()
                    etTargetCharges.removeTextChangedListener(targetChargesWatcher)
                    etTargetCharges.setText(formatDecimal(value = model.taxRate, addGrouping = !etTargetCharges.hasFocus(), decimalPlaces = 2))
                    etTargetCharges.addTextChangedListener(targetChargesWatcher)
                }
                // Target units use the charges as just updated, or as typed before the cutoff.
                model.switchValue = when {
                    model.exitLoad != 0.0 -> ((model.switchFee - model.taxRate) / model.exitLoad).roundHalfUp(3).toDouble()
                    else -> 0.0
                }
                etTargetUnits.removeTextChangedListener(targetUnitsWatcher)
                etTargetUnits.setText(formatDecimal(value = model.switchValue, addGrouping = !etTargetUnits.hasFocus(), decimalPlaces = 4))
                etTargetUnits.addTextChangedListener(targetUnitsWatcher)
            }
            InputField.TargetUnits -> {
                // Editing units back-solves the target charges: 2540.00 − 199.99 × 12.7 = 2540.00
                // − 2539.873 = 0.127 → 0.13. Neither the amount nor the NAV changes.
                model.taxRate = (model.switchFee - model.switchValue * model.exitLoad).roundHalfUp(2).toDouble()
                etTargetCharges.removeTextChangedListener(targetChargesWatcher)
                etTargetCharges.setText(formatDecimal(value = model.taxRate, addGrouping = !etTargetCharges.hasFocus(), decimalPlaces = 2))
                etTargetCharges.addTextChangedListener(targetChargesWatcher)
            }
        }
    }

    /**
     * Writes every model value back into its view and refetches both NAVs. The numeric setText
     * calls run with the watchers attached, so each one re-parses its text and runs its
     * refreshField branch in turn. When the stored values already fit the formulas, those
     * recomputations give the same numbers back.
     */
    fun refreshAllFields() {
        // Passing false skips filtering, so restoring the name does not open the suggestion list.
        actvSourceScheme.setText(model.sourceSchemeName, false)
        fetchSourceNav()

        actvTargetScheme.setText(model.targetSchemeName, false)
        fetchTargetNav()

        refreshDateUI()

        etSourceAmount.setText(formatDecimal(value = model.switchFee, addGrouping = !etSourceAmount.hasFocus(), decimalPlaces = 2))
        etSourceCharges.setText(formatDecimal(value = model.switchAmount, addGrouping = !etSourceCharges.hasFocus(), decimalPlaces = 2))
        etSourceNav.setText(formatDecimal(value = model.switchUnits, addGrouping = !etSourceNav.hasFocus(), decimalPlaces = 4))
        etSourceUnits.setText(formatDecimal(value = model.unitsInHand, addGrouping = !etSourceUnits.hasFocus(), decimalPlaces = 4))
        etTargetCharges.setText(formatDecimal(value = model.taxRate, addGrouping = !etTargetCharges.hasFocus(), decimalPlaces = 2))
        etTargetNav.setText(formatDecimal(value = model.exitLoad, addGrouping = !etTargetNav.hasFocus(), decimalPlaces = 4))
        etTargetUnits.setText(formatDecimal(value = model.switchValue, addGrouping = !etTargetUnits.hasFocus(), decimalPlaces = 4))
    }

    /**
     * Returns whether no save is in progress, and shows a Please wait snackbar when one is.
     */
    fun checkNotBusy(): Boolean {
        if (model.isProcessing) {
            view?.let {
                Snackbar.make(it, "Please wait", Snackbar.LENGTH_LONG).show()
            }
        }
        return !model.isProcessing
    }

    // ------------------------------------------------------------------------
    // OnCreate method
    // ------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this)[AddSwitchModel::class.java]
        navModel = ViewModelProvider(this)[NavViewModel::class.java]
        // Arguments are read only on first creation; after recreation the ViewModel already holds
        // the ids. A missing bundle fails at once with IllegalArgumentException, and a missing key
        // falls back to -1, which validateSourceScheme treats as no scheme.
        if (savedInstanceState == null) {
            arguments?.let {
                model.sourceFolioId = it.getLong("po_id", -1)
                model.sourceSchemeId = it.getLong("sc_id", -1)
            } ?: throw IllegalArgumentException("No arguments supplied")
        }
    }

    // ------------------------------------------------------------------------
    // OnCreateView method
    // ------------------------------------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_add_switch, container, false)
    }

    // ------------------------------------------------------------------------
    // OnViewCreated method
    // ------------------------------------------------------------------------

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar: MaterialToolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onNavigationClicked() }
        toolbar.setOnMenuItemClickListener { onMenuItemSelected(it) }

        // Source scheme
        tilSourceScheme = view.findViewById(R.id.til_source_scheme)
        tilSourceScheme.error = null
        // The from/to mapping points all three views at sc_name. bindSourceSchemeRow returns true
        // for every view, though, so the adapter's default text binding is never used and rows are
        // built from column positions.
        val ai = SimpleCursorAdapter(context, R.layout.item_scheme_suggestion,
            null, arrayOf("sc_name", "sc_name", "sc_name"),
            intArrayOf(R.id.scheme_name, R.id.scheme_indicator, R.id.scheme_details), 0)
        // SimpleCursorAdapter runs the filter query on its filtering worker thread, so
        // searchSchemes does not block typing. The converter supplies the text placed in the field
        // when a row is picked.
        ai.setFilterQueryProvider { constraint -> querySourceSchemes(constraint) }
        ai.setCursorToStringConverter { c -> getSourceSchemeName(c) }
        ai.viewBinder = SimpleCursorAdapter.ViewBinder { v, c, i -> bindSourceSchemeRow(v, c, i) }
        actvSourceScheme = view.findViewById(R.id.actv_source_scheme)
        actvSourceScheme.setAdapter(ai)
        actvSourceScheme.onItemClickListener = AdapterView.OnItemClickListener { p, v, pos, id -> onSourceSchemeSelected(p, v, pos, id) }

        // Target scheme
        tilTargetScheme = view.findViewById(R.id.til_target_scheme)
        tilTargetScheme.error = null
        // Built like the source adapter. Both use getSourceSchemeName because both read the same
        // sc_name column.
        val bi = SimpleCursorAdapter(context, R.layout.item_scheme_suggestion,
            null, arrayOf("sc_name", "sc_name", "sc_name"),
            intArrayOf(R.id.scheme_name, R.id.scheme_indicator, R.id.scheme_details), 0)
        bi.setFilterQueryProvider { constraint -> queryTargetSchemes(constraint) }
        bi.setCursorToStringConverter { c -> getSourceSchemeName(c) }
        bi.viewBinder = SimpleCursorAdapter.ViewBinder { v, c, i -> bindTargetSchemeRow(v, c, i) }
        actvTargetScheme = view.findViewById(R.id.actv_target_scheme)
        actvTargetScheme.setAdapter(bi)
        actvTargetScheme.onItemClickListener = AdapterView.OnItemClickListener { p, v, pos, id -> onTargetSchemeSelected(p, v, pos, id) }

        tilDate = view.findViewById(R.id.til_date)
        tilDate.setEndIconOnClickListener { onDateIconClicked(it) }
        tilDate.error = null
        etDate = view.findViewById(R.id.et_date)
        // Starts in short format because the field starts unfocused.
        etDate.setText(model.switchDate.formatShortDate())
        etDate.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onDateFocusChanged(v, hasFocus) }

        tilSourceUnits = view.findViewById(R.id.til_source_units)
        tilSourceUnits.error = null
        etSourceUnits = view.findViewById(R.id.et_source_units)
        // Focus changes rewrite the text with or without grouping. Because the watcher stays
        // attached, that rewrite is parsed again and recomputes the dependent fields.
        etSourceUnits.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onSourceUnitsFocusChanged(v, hasFocus) }
        etSourceUnits.addTextChangedListener(sourceUnitsWatcher)

        tilTargetUnits = view.findViewById(R.id.til_target_units)
        tilTargetUnits.error = null
        etTargetUnits = view.findViewById(R.id.et_target_units)
        etTargetUnits.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onTargetUnitsFocusChanged(v, hasFocus) }
        etTargetUnits.addTextChangedListener(targetUnitsWatcher)

        tilSourceNav = view.findViewById(R.id.til_source_nav)
        tilSourceNav.setEndIconOnClickListener { onSourceNavIconClicked(it) }
        tilSourceNav.error = null
        etSourceNav = view.findViewById(R.id.et_source_nav)
        etSourceNav.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onSourceNavFocusChanged(v, hasFocus) }
        etSourceNav.addTextChangedListener(sourceNavWatcher)

        tilTargetNav = view.findViewById(R.id.til_target_nav)
        tilTargetNav.setEndIconOnClickListener { onTargetNavIconClicked(it) }
        tilTargetNav.error = null
        etTargetNav = view.findViewById(R.id.et_target_nav)
        etTargetNav.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onTargetNavFocusChanged(v, hasFocus) }
        etTargetNav.addTextChangedListener(targetNavWatcher)

        etSourceCharges = view.findViewById(R.id.et_source_charges)
        etSourceCharges.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onSourceChargesFocusChanged(v, hasFocus) }
        etSourceCharges.addTextChangedListener(sourceChargesWatcher)

        etTargetCharges = view.findViewById(R.id.et_target_charges)
        etTargetCharges.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onTargetChargesFocusChanged(v, hasFocus) }
        etTargetCharges.addTextChangedListener(targetChargesWatcher)
        // Only the last field handles the keyboard action, which gives the keyboard a save
        // shortcut.
        etTargetCharges.setOnEditorActionListener { v, actionId, event -> onTargetEditorAction(v, actionId, event) }

        tilSourceAmount = view.findViewById(R.id.til_source_amount)
        tilSourceAmount.error = null
        etSourceAmount = view.findViewById(R.id.et_source_amount)
        etSourceAmount.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onSourceAmountFocusChanged(v, hasFocus) }
        etSourceAmount.addTextChangedListener(sourceAmountWatcher)

        // Observers are tied to viewLifecycleOwner so they stop with the view. A LiveData that
        // already holds a value delivers it to a new observer at once, so a recreated view reloads
        // its fields and may reopen a NAV picker, which the tag checks keep single.
        navModel.sourceNavLiveData.observe(viewLifecycleOwner) { onSourceNavChanged(it) }
        navModel.targetNavLiveData.observe(viewLifecycleOwner) { onTargetNavChanged(it) }
        model.loading.observe(viewLifecycleOwner) { onRefreshRequested(it) }
        model.switchResultLiveData.observe(viewLifecycleOwner) { onSaveResult(it) }
    }

    /**
     * changeCursor(null) closes each adapter's current cursor before the view goes away.
     */
    override fun onDestroyView() {
        (actvSourceScheme.adapter as? SimpleCursorAdapter)?.changeCursor(null)
        (actvTargetScheme.adapter as? SimpleCursorAdapter)?.changeCursor(null)
        super.onDestroyView()
    }

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        // Save runs validation; any other item returns false and is left unhandled here.
        return when (item.itemId) {
            R.id.action_save -> {
                focusFirstInvalid()
                true
            }
            else -> false
        }
    }

    private fun onSaveResult(result: Result) {
        showSaveResult(result)
    }

    private fun querySourceSchemes(constraint: CharSequence): Cursor {
        // The typed constraint is passed as text; both autocomplete fields run this same search.
        return requireContext().getDatabase().mutualFunds
            .searchSchemes(constraint.toString())
    }

    /**
     * Reads sc_name through the imported getString extension; this is the text placed in the field
     * after a pick.
     */
    private fun getSourceSchemeName(c: Cursor): CharSequence {
        return c.getString("sc_name")
    }

    /**
     * Fills a suggestion row by view id from fixed column positions. The name shows column 3, or
     * column 1 when 3 is empty. Returning true tells the adapter the view is handled.
     */
    private fun bindSourceSchemeRow(v: View, c: Cursor, i: Int): Boolean {
        when (v.id) {
            R.id.scheme_name -> {
                // Name
                val name = c.getString(3)
                val display = if (name.isEmpty()) c.getString(1) else name
                (v as TextView).text = display
            }
            R.id.scheme_indicator -> {
                // The indicator is hidden whenever column 6 is non-zero.
                val isPegged = c.getInt(6)
                v.visibility = if (isPegged != 0) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
            R.id.scheme_details -> {
                // Meta data
                val metaParts = arrayOf(c.getString(4), c.getString(5))
                val name = c.getString(3)
                val display = joinWithSeparator('\u2022', *metaParts)
                if (name.isEmpty() || display.isEmpty()) {
                    v.visibility = View.GONE
                } else {
                    (v as TextView).text = display
                    v.visibility = View.VISIBLE
                }
            }
        }
        return true
    }

    private fun onSourceSchemeSelected(p: AdapterView<*>, v: View, pos: Int, id: Long) {
        // id is the row id the CursorAdapter reads from the cursor's _id column, and storing it is
        // what validateSourceScheme checks.
        model.sourceSchemeId = id
        refreshField(InputField.SourceScheme)
    }

    private fun queryTargetSchemes(constraint: CharSequence): Cursor {
        return requireContext().getDatabase().mutualFunds
            .searchSchemes(constraint.toString())
    }

    /**
     * Same row layout and column positions as bindSourceSchemeRow.
     */
    private fun bindTargetSchemeRow(v: View, c: Cursor, i: Int): Boolean {
        when (v.id) {
            R.id.scheme_name -> {
                // Name
                val name = c.getString(3)
                val display = if (name.isEmpty()) c.getString(1) else name
                (v as TextView).text = display
            }
            R.id.scheme_indicator -> {
                val isPegged = c.getInt(6)
                v.visibility = if (isPegged != 0) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
            R.id.scheme_details -> {
                // Meta data
                val metaParts = arrayOf(c.getString(4), c.getString(5))
                val name = c.getString(3)
                val display = joinWithSeparator('\u2022', *metaParts)
                if (name.isEmpty() || display.isEmpty()) {
                    v.visibility = View.GONE
                } else {
                    (v as TextView).text = display
                    v.visibility = View.VISIBLE
                }
            }
        }
        return true
    }
    private fun onTargetSchemeSelected(p: AdapterView<*>, v: View, pos: Int, id: Long) {
        // Sets the id validateTargetScheme checks.
        model.targetSchemeId = id
        refreshField(InputField.TargetScheme)
    }

    private fun onDateIconClicked(v: View) {
        showDatePicker()
    }

    private fun onDateFocusChanged(v: View, hasFocus: Boolean) {
        // The cast holds because this listener is attached only to etDate.
        val et = v as EditText
        with (model) {
            // Focusing a non-empty field swaps in the editable dash format of the model date. An
            // empty field on focus falls through to the else branch and is refilled in short
            // format.
            if (hasFocus && et.text.toString().isNotEmpty()) {
                et.setText(switchDate.formatDashDate())
            } else {
                val date = et.text.toString().parseLocalDateOrNull()
                if (date != null) {
                    if (!date.isEqual(switchDate)) {
                        // Future dates are clamped, so a date after today is stored as today. Any
                        // real change clears both NAV flags so the NAVs loaded for the new date
                        // may replace the old ones.
                        switchDate = when {
                            date.isAfter(today()) -> today()
                            else -> date
                        }
                        isSwitchAll = false
                        isSellAll = false
                        fetchSourceNav()
                        fetchTargetNav()
                    }
                }
                // The text is always rewritten from the model, so text that does not parse is
                // replaced by the last valid date.
                et.setText(switchDate.formatShortDate())
            }
        }
    }

    /**
     * Each watcher parses the whole text into its model value on every edit and then recomputes
     * through refreshField; only afterTextChanged does work.
     */
    private val sourceUnitsWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            // Units use the four-decimal parser.
            model.unitsInHand = parseNav(s.toString())
            refreshField(InputField.SourceUnits)
        }
    }

    private fun onSourceUnitsFocusChanged(v: View, hasFocus: Boolean) {
        val et = v as EditText
        et.setText(formatDecimal(value = model.unitsInHand, addGrouping = !hasFocus, decimalPlaces = 4))
    }

    private val targetUnitsWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            // Typed target units back-solve the target charges in refreshField.
            model.switchValue = parseNav(s.toString())
            refreshField(InputField.TargetUnits)
        }
    }

    private fun onTargetUnitsFocusChanged(v: View, hasFocus: Boolean) {
        val et = v as EditText
        et.setText(formatDecimal(value = model.switchValue, addGrouping = !hasFocus, decimalPlaces = 4))
    }

    private val sourceAmountWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            // The source amount feeds both the source charges and the target units.
            model.switchFee = parseAmount(s.toString())
            refreshField(InputField.SourceAmount)
        }
    }

    private fun onSourceAmountFocusChanged(v: View, hasFocus: Boolean) {
        val et = v as EditText
        et.setText(formatDecimal(value = model.switchFee, addGrouping = !hasFocus, decimalPlaces = 2))
    }

    private fun onSourceNavIconClicked(v: View) {
        // forcePicker is true only on this path and its target twin.
        fetchSourceNav(true)
    }

    private fun onNavigationClicked() {
        // Back navigation is ignored while a save is processing, so the activity is not finished
        // mid-save.
        if (!model.isProcessing) {
            activity?.finish()
        }
    }

    private val sourceNavWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            val newValue = parseNav(s.toString())
            // A typed value that differs from the stored one marks the NAV as the user's, so
            // applySourceNav will not overwrite it on reload. Rewriting the same number, as on
            // focus change, leaves the flag as it is.
            if (newValue != model.switchUnits) {
                model.isSwitchAll = true
            }
            model.switchUnits = newValue
            refreshField(InputField.SourceNav)
        }
    }

    private fun onSourceNavFocusChanged(v: View, hasFocus: Boolean) {
        val et = v as EditText
        et.setText(formatDecimal(value = model.switchUnits, addGrouping = !hasFocus, decimalPlaces = 4))
    }

    private val sourceChargesWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            // Source charges recompute the amount and then the target units.
            model.switchAmount = parseAmount(s.toString())
            refreshField(InputField.SourceCharges)
        }
    }

    private fun onSourceChargesFocusChanged(v: View, hasFocus: Boolean) {
        val et = v as EditText
        et.setText(formatDecimal(value = model.switchAmount, addGrouping = !hasFocus, decimalPlaces = 2))
    }

    private fun onTargetNavIconClicked(v: View) {
        fetchTargetNav(true)
    }

    private val targetChargesWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            // After the date cutoff in refreshField, this typed value is replaced at once by the
            // computed charges.
            model.taxRate = parseAmount(s.toString())
            refreshField(InputField.TargetCharges)
        }
    }

    private fun onTargetChargesFocusChanged(v: View, hasFocus: Boolean) {
        val et = v as EditText
        et.setText(formatDecimal(value = model.taxRate, addGrouping = !hasFocus, decimalPlaces = 2))
    }

    private val targetNavWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            val newValue = parseNav(s.toString())
            // Same rule as sourceNavWatcher, applied to exitLoad and isSellAll.
            if (newValue != model.exitLoad) {
                model.isSellAll = true
            }
            model.exitLoad = newValue
            refreshField(InputField.TargetNav)
        }
    }

    private fun onTargetNavFocusChanged(v: View, hasFocus: Boolean) {
        val et = v as EditText
        et.setText(formatDecimal(value = model.exitLoad, addGrouping = !hasFocus, decimalPlaces = 4))
    }

    private fun onTargetEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Done runs the same validation and save path as the toolbar action; other actions return
        // false.
        return when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                focusFirstInvalid()
                true
            }
            else -> false
        }
    }

    /**
     * The Boolean itself is ignored, and any emission refreshes every field.
     */
    private fun onRefreshRequested(b: Boolean?) {
        refreshAllFields()
    }

    private fun onSourceNavChanged(scheme: MutualFundScheme?) {
        onSourceNavLoaded(scheme)
    }

    private fun onTargetNavChanged(scheme: MutualFundScheme?) {
        onTargetNavLoaded(scheme)
    }

    /**
     * These values only select branches in refreshField. The scheme values trigger no
     * recomputation, and the others are grouped by which value gets derived.
     */
    enum class InputField {
        SourceAmount,
        SourceCharges,
        SourceNav,
        SourceScheme,
        SourceUnits,
        TargetCharges,
        TargetNav,
        TargetScheme,
        TargetUnits,
    }
}
