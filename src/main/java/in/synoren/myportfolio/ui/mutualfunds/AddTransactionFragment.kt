/*
 * Drives the form for adding or editing a mutual fund transaction: an investment, a redemption, a
 * dividend reinvestment or a dividend payout. The Task read in onCreate picks the layout, the
 * toolbar title, the field that submits on Done and the fields that submit() validates. Each
 * numeric field has a TextWatcher that parses its text into AddTransactionModel and calls
 * updateFields. updateFields recomputes the dependent value and writes it back with that field's
 * watcher detached, so the edits do not bounce between fields. NAVs come from NavViewModel through
 * fetchNav and arrive in onNavLoaded, which applies a single NAV or opens a picker whose choice
 * returns through onOptionSelected. A successful save, reported through saveResult, shows a toast
 * and finishes the activity.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import app.format.istZone
import app.format.formatDashDate
import app.format.formatShortDate
import app.format.toEpochMillis
import app.format.today
import app.format.indiaLocale
import app.format.numberFormat
import app.format.formatDecimal
import app.format.getString
import app.format.joinWithSeparator
import app.format.parseLocalDateOrDefault
import app.format.parseLocalDateOrNull
import app.format.roundHalfUp
import app.nav.NavViewModel
import app.portfolio.Result
import app.portfolio.getDatabase
import app.resources.Ids
import app.resources.Layouts
import app.resources.Strings

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import java.text.ParseException
import java.util.Currency

import org.joda.time.LocalDate

/**
 * Implements OptionListener so that the NAV picker dialog, which targets this fragment, can send
 * back the index the user chose.
 */
class AddTransactionFragment : Fragment(), OptionsDialogFragment.OptionListener {
    /**
     * Names the input that just changed, so updateFields knows which values to recompute; Scheme
     * leads to no recomputation.
     */
    enum class Field { Amount, Charges, Nav, Scheme, Units }
    /**
     * New and Edit variants of the same kind share a layout and the same arithmetic. They differ
     * only in the title, the result message and whether the scheme box can be edited.
     */
    enum class Task {
        NewInvestment, EditInvestment, NewRedemption, EditRedemption,
        NewDividendReinvestment, EditDividendReinvestment, NewDividendPayout, EditDividendPayout
    }

    companion object
    /**
     * Holds the form state across view recreation; every watcher, validator and recompute step
     * reads and writes these values.
     */
    private lateinit var model: AddTransactionModel
    private lateinit var navModel: NavViewModel

    /**
     * Scheme and date views are lateinit because every layout is assumed to contain them and they
     * are always looked up in onViewCreated.
     */
    private lateinit var tilScheme: TextInputLayout
    private lateinit var actvScheme: AutoCompleteTextView
    private lateinit var tilDate: TextInputLayout
    private lateinit var etDate: EditText
    /**
     * The numeric views are nullable because findViewById returns null when the inflated layout
     * lacks that field; every use goes through ?. so the missing fields are skipped.
     */
    private var tilAmount: TextInputLayout? = null
    private var etAmount: EditText? = null
    private var tilCharges: TextInputLayout? = null
    private var etCharges: EditText? = null
    private var tilNav: TextInputLayout? = null
    private var etNav: EditText? = null
    private var tilUnits: TextInputLayout? = null
    private var etUnits: EditText? = null
    /**
     * Grouped and plain formats come in pairs so that parseNav and parseAmount accept text typed
     * either with or without separators; amounts use 2 fraction digits and NAV and units use 4.
     */
    private val groupedAmountFormat = numberFormat(true, 0, 2)
    private val plainAmountFormat = numberFormat(false, 0, 2)
    private val groupedNavFormat = numberFormat(true, 0, 4)
    private val plainNavFormat = numberFormat(false, 0, 4)

    /**
     * Units use parseNav rather than parseAmount, so they share the 4-digit precision of NAV.
     */
    private val unitsWatcher =
        object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {}

            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {}

            // Runs after every edit of the field's text, including each keystroke, so the
            // dependent fields follow the typing live.
            override fun afterTextChanged(editable: Editable) {
                model.units = parseNav(editable.toString())
                updateFields(Field.Units)
            }
        }
    /**
     * Stores the parsed amount; for investments this also re-derives charges (by date) and units,
     * and for redemptions it re-derives charges.
     */
    private val amountWatcher =
        object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {}

            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {}

            override fun afterTextChanged(editable: Editable) {
                model.amount = parseAmount(editable.toString())
                updateFields(Field.Amount)
            }
        }
    /**
     * Stores the parsed charges; updateFieldNavOrCharges then re-derives units for investments or
     * amount for redemptions.
     */
    private val chargesWatcher =
        object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {}

            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {}

            override fun afterTextChanged(editable: Editable) {
                model.charges = parseAmount(editable.toString())
                updateFields(Field.Charges)
            }
        }
    /**
     * Besides storing the NAV, records when the user has typed a NAV of their own, so that a NAV
     * fetched later does not overwrite it.
     */
    private val navWatcher =
        @SuppressLint("SetTextI18n")
        object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {}

            override fun onTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int
            ) {}

            override fun afterTextChanged(editable: Editable) {
                val nav = parseNav(editable.toString())
                // A differing value sets transactionLoaded, and applyNavOption writes a fetched
                // NAV only when it is locked or transactionLoaded is false.
                if (nav != model.nav) {
                    model.nav = nav
                    model.transactionLoaded = true
                }
                model.nav = parseNav(editable.toString())
                updateFields(Field.Nav)
            }
        }

    /**
     * Called whenever model.initialised changes. Every stored value is pushed into the views with
     * the watchers detached, so the loaded units, NAV, charges and amount are shown as saved and
     * not recomputed from each other.
     */
    @SuppressLint("SetTextI18n")
    private fun refreshAllFields() {
        actvScheme.setText(model.schemeName, false)
        // Only requests a NAV load; the result arrives later through the schemeResult observer and
        // onNavLoaded.
        fetchNav()
        // A focused date field shows the editable dash form, while an unfocused one shows the
        // short display form, matching onDateFocusChanged.
        etDate.setText(
            if (etDate.hasFocus())
                model.transactionDate.formatDashDate()
            else
                formatShortDate(model.transactionDate)
        )
        etUnits?.let {
            it.setTextQuietly(
                unitsWatcher,
                model.units.formatDecimal(
                    addSeparators = !it.hasFocus(),
                    maxFracDigits = 4
                )
            )
        }
        etNav?.let {
            it.setTextQuietly(
                navWatcher,
                model.nav.formatDecimal(
                    addSeparators = !it.hasFocus(),
                    maxFracDigits = 4
                )
            )
        }
        etCharges?.let {
            it.setTextQuietly(
                chargesWatcher,
                model.charges.formatDecimal(
                    addSeparators = !it.hasFocus(),
                    maxFracDigits = 2
                )
            )
        }
        etAmount?.let {
            it.setTextQuietly(
                amountWatcher,
                model.amount.formatDecimal(
                    addSeparators = !it.hasFocus(),
                    maxFracDigits = 2
                )
            )
        }
    }

    /**
     * A null scheme or one with no NAVs clears the NAV field and shows a toast; model.scheme keeps
     * its earlier value in that case.
     */
    private fun onNavLoaded(scheme: NavViewModel.MutualFundScheme?) {
        if (scheme == null || scheme.navs.isEmpty()) {
            etNav?.setText("")
            Toast.makeText(context, "Couldn't load NAV", Toast.LENGTH_SHORT).show()
            return
        }
        model.scheme = scheme
        // Several NAVs need the user to choose. With a single NAV, index 0 is applied, and it is
        // locked in when the loaded scheme's code differs from model.schemeCode.
        if (scheme.hasMultipleNavs())
            showNavPicker()
        else applyNavOption(0, model.scheme?.code != model.schemeCode)
    }

    /**
     * Gaining focus with text present swaps to the dash form for editing. Otherwise the text is
     * parsed. A new, different date is clamped to today if it lies in the future, stored, marks
     * the NAV as not loaded and triggers a fresh NAV fetch.
     */
    @SuppressLint("SetTextI18n")
    private fun onDateFocusChanged(view: View, hasFocus: Boolean) {
        val editText = view as EditText
        // Gaining focus on an empty field falls to the else branch, where the text does not parse,
        // so the stored date is just written back in short form.
        if (hasFocus && editText.text.toString().isNotEmpty())
            editText.setText(model.transactionDate.formatDashDate())
        else {
            var newDate = editText.text.toString().parseLocalDateOrNull()
            if (newDate != null && !newDate.isEqual(model.transactionDate)) {
                newDate =
                    if (newDate.isAfter(today()))
                        today()
                    else
                        newDate
                model.transactionDate = newDate
                model.transactionLoaded = false
                fetchNav()
            }
            // Always rewrites the field from the model, so unparseable text is replaced by the
            // last valid date.
            editText.setText(formatShortDate(model.transactionDate))
        }
    }

    /**
     * Separators appear only when the field is unfocused, so the user edits plain digits. The
     * rewrite is quiet so that reformatting does not trigger a recomputation.
     */
    @SuppressLint("SetTextI18n")
    private fun onUnitsFocusChanged(view: View, hasFocus: Boolean) {
        (view as EditText).setTextQuietly(
            unitsWatcher,
            model.units.formatDecimal(
                addSeparators = !hasFocus,
                maxFracDigits = 4
            )
        )
    }

    @SuppressLint("SetTextI18n")
    private fun onNavFocusChanged(view: View, hasFocus: Boolean) {
        (view as EditText).setTextQuietly(
            navWatcher,
            model.nav.formatDecimal(
                addSeparators = !hasFocus,
                maxFracDigits = 4
            )
        )
    }

    @SuppressLint("SetTextI18n")
    private fun onChargesFocusChanged(view: View, hasFocus: Boolean) {
        (view as EditText).setTextQuietly(
            chargesWatcher,
            model.charges.formatDecimal(
                addSeparators = !hasFocus,
                maxFracDigits = 2
            )
        )
    }

    @SuppressLint("SetTextI18n")
    private fun onAmountFocusChanged(view: View, hasFocus: Boolean) {
        (view as EditText).setTextQuietly(
            amountWatcher,
            model.amount.formatDecimal(
                addSeparators = !hasFocus,
                maxFracDigits = 2
            )
        )
    }

    /**
     * ViewBinder for suggestion rows. All three views are mapped to the same name column, so
     * columnIndex tells nothing and each view reads fixed cursor positions itself. Returning true
     * tells the adapter that the view is bound.
     */
    @SuppressLint("SetTextI18n")
    private fun bindSchemeRow(
        view: View,
        cursor: Cursor,
        @Suppress("UNUSED_PARAMETER") columnIndex: Int
    ): Boolean {
        when (view.id) {
            // Shows the text of column 3, falling back to column 1 when column 3 is empty.
            Ids.schemeName -> (view as TextView).setText(
                cursor.getString(3).let { if (it.isEmpty()) cursor.getString(1) else it }
            )
            // The indicator is hidden when column 6 holds a non-zero value and shown when it is
            // zero.
            Ids.schemeIndicator -> view.visibility = if (cursor.getInt(6) != 0) View.GONE else View.VISIBLE
            Ids.schemeDetails -> {
                // Columns 4 and 5 are joined with a bullet. The row is hidden when column 3 is
                // empty or the joined text is empty.
                val columns = arrayOf(cursor.getString(4), cursor.getString(5))
                val name = cursor.getString(3)
                val extraInfo = joinWithSeparator('•', *columns)
                if (name.isEmpty() || extraInfo.isEmpty()) view.visibility = View.GONE
                else {
                    (view as TextView).text = extraInfo
                    view.visibility = View.VISIBLE
                }
            }
        }
        return true
    }

    /**
     * The Task picks the saved/failed wording for new entries or the updated/failed wording for
     * edits. Only success finishes the activity, so after a failure the form stays open with its
     * values.
     */
    private fun showSaveResult(result: Result) {
        val resultText: Int
        val finish: Boolean
        when (model.task) {
            Task.NewInvestment, Task.NewRedemption, Task.NewDividendReinvestment, Task.NewDividendPayout -> {
                if (result.isSuccess) {
                    finish = true
                    resultText = Strings.transactionSaved
                } else {
                    finish = false
                    resultText = Strings.transactionSaveFailed
                }
            }
            Task.EditInvestment, Task.EditRedemption, Task.EditDividendReinvestment, Task.EditDividendPayout -> {
                if (result.isSuccess) {
                    finish = true
                    resultText = Strings.transactionUpdated
                } else {
                    finish = false
                    resultText = Strings.transactionUpdateFailed
                }
            }
        }
        Toast.makeText(context, resultText, Toast.LENGTH_LONG).show()
        if (finish) activity?.finish()
    }

    /**
     * Nothing happens when no scheme is loaded or the index is out of range. The write uses plain
     * setText with navWatcher attached, so the units or amount are recomputed from the new NAV.
     */
    @SuppressLint("SetTextI18n")
    private fun applyNavOption(option: Int, lock: Boolean) {
        // Each NAV entry is a pair: second is the NAV value, and first is text that showNavPicker
        // parses as a date.
        model.scheme?.navs?.getOrNull(option)?.let { nav ->
            if (lock || !model.transactionLoaded) {
                model.nav = nav.second.toDouble()
                etNav?.let {
                    it.setText(
                        model.nav.formatDecimal(
                            addSeparators = !it.hasFocus(),
                            maxFracDigits = 4
                        )
                    )
                }
                // After a locked write, transactionLoaded is set, so a later unlocked
                // applyNavOption call leaves this NAV in place.
                if (lock) model.transactionLoaded = true
            }
        }
    }

    /**
     * Checking for the tag stops a second picker from stacking up when NAVs load again while one
     * is still showing.
     */
    private fun showNavPicker() {
        if (isAdded && parentFragmentManager.findFragmentByTag("navPicker") == null) {
            model.scheme?.let {
                val options = arrayOfNulls<CharSequence>(it.navs.size)
                // Each option is built from the navOption string with the NAV value and its parsed
                // date; an unparseable date is passed as null.
                it.navs.forEachIndexed { index, pair ->
                    options[index] =
                        requireContext().getString(
                            Strings.navOption,
                            pair.second,
                            pair.first.parseLocalDateOrNull()
                        )
                }
                // setTargetFragment lets the dialog find this fragment and call onOptionSelected
                // with the chosen index.
                OptionsDialogFragment.newInstance(options).also { dialog ->
                    dialog.setTargetFragment(this, 0)
                    val transaction = parentFragmentManager.beginTransaction()
                    transaction.add(dialog, "navPicker")
                    transaction.commit()
                }
            }
        }
    }

    /**
     * Nav and Charges share one handler because in both task kinds they feed the same formula.
     * Dividend tasks fall into the else branches of each handler and get no recomputation.
     */
    private fun updateFields(field: Field) {
        when (field) {
            Field.Scheme -> {}
            Field.Units -> updateFieldUnits()
            Field.Amount -> updateFieldAmount()
            Field.Nav,
            Field.Charges -> updateFieldNavOrCharges()
        }
    }

    /**
     * Units changed. For investments, charges = amount − units × NAV, so 1000 − 99.995 × 10 =
     * 0.05. For redemptions, amount = units × NAV − charges, so 50 × 20.5 − 0 = 1025. Both are
     * rounded half-up to 2 places.
     */
    private fun updateFieldUnits() {
        when (model.task) {
            Task.NewInvestment, Task.EditInvestment -> {
                model.charges =
                    (model.amount - model.units * model.nav).roundHalfUp(2).toDouble()
                // The target field's watcher is removed around the write; otherwise writing
                // charges would re-enter updateFields and overwrite the units the user is typing.
                etCharges?.removeTextChangedListener(chargesWatcher)
                etCharges?.setText(
                    model.charges.formatDecimal(
                        addSeparators = !etCharges!!.hasFocus(),
                        maxFracDigits = 2
                    )
                )
                etCharges?.addTextChangedListener(chargesWatcher)
            }
            Task.NewRedemption, Task.EditRedemption -> {
                model.amount =
                    (model.units * model.nav - model.charges).roundHalfUp(2).toDouble()
                etAmount?.removeTextChangedListener(amountWatcher)
                etAmount?.setText(
                    model.amount.formatDecimal(
                        addSeparators = !etAmount!!.hasFocus(),
                        maxFracDigits = 2
                    )
                )
                etAmount?.addTextChangedListener(amountWatcher)
            }
            else -> {}
        }
    }

    /**
     * Amount changed. For investments, charges may first be derived from the amount, then units =
     * (amount − charges) / NAV, rounded to 3 places. For example, 10000 gives charges 0.5 and, at
     * NAV 25, units 9999.5 / 25 = 399.98. For redemptions, charges = units × NAV − amount.
     */
    private fun updateFieldAmount() {
        when (model.task) {
            Task.NewInvestment, Task.EditInvestment -> {
                // Purchases after 30 June 2020 carry charges of 0.005% of the amount
                if (model.transactionDate.isAfter(LocalDate(2020, 6, 30))) {
                    // For dates not after the cutoff, this branch is skipped and whatever charges
                    // were entered are kept in the units formula.
                    model.charges = (model.amount * 5e-5).roundHalfUp(2).toDouble()
                    etCharges?.removeTextChangedListener(chargesWatcher)
                    etCharges?.setText(
                        model.charges.formatDecimal(
                            addSeparators = !etCharges!!.hasFocus(),
                            maxFracDigits = 2
                        )
                    )
                    etCharges?.addTextChangedListener(chargesWatcher)
                }
                // A zero NAV gives 0 units instead of dividing by zero; validateNav then rejects
                // the zero NAV on submit.
                model.units = if (model.nav == 0.0) 0.0 else (model.amount - model.charges) / model.nav
                model.units = model.units.roundHalfUp(3).toDouble()
                etUnits?.removeTextChangedListener(unitsWatcher)
                etUnits?.setText(
                    model.units.formatDecimal(
                        addSeparators = !etUnits!!.hasFocus(),
                        maxFracDigits = 4
                    )
                )
                etUnits?.addTextChangedListener(unitsWatcher)
            }
            Task.NewRedemption, Task.EditRedemption -> {
                // For example, 100 units at NAV 12.5 with an amount of 1249.5 gives charges of
                // 0.5.
                model.charges =
                    (model.units * model.nav - model.amount).roundHalfUp(2).toDouble()
                etCharges?.removeTextChangedListener(chargesWatcher)
                etCharges?.setText(
                    model.charges.formatDecimal(
                        addSeparators = !etCharges!!.hasFocus(),
                        maxFracDigits = 2
                    )
                )
                etCharges?.addTextChangedListener(chargesWatcher)
            }
            else -> {}
        }
    }

    /**
     * NAV or charges changed. Investments re-derive units = (amount − charges) / NAV, so 1000 −
     * 0.05 at NAV 10 gives 99.995. Redemptions re-derive amount = units × NAV − charges.
     */
    private fun updateFieldNavOrCharges() {
        when (model.task) {
            Task.NewInvestment, Task.EditInvestment -> {
                model.units = if (model.nav == 0.0) 0.0 else (model.amount - model.charges) / model.nav
                model.units = model.units.roundHalfUp(3).toDouble()
                etUnits?.removeTextChangedListener(unitsWatcher)
                etUnits?.setText(
                    model.units.formatDecimal(
                        addSeparators = !etUnits!!.hasFocus(),
                        maxFracDigits = 4
                    )
                )

                etUnits?.addTextChangedListener(unitsWatcher)
            }
            Task.NewRedemption, Task.EditRedemption -> {
                model.amount =
                    (model.units * model.nav - model.charges).roundHalfUp(2).toDouble()
                etAmount?.removeTextChangedListener(amountWatcher)
                etAmount?.setText(
                    model.amount.formatDecimal(
                        addSeparators = !etAmount!!.hasFocus(),
                        maxFracDigits = 2
                    )
                )

                etAmount?.addTextChangedListener(amountWatcher)
            }
            else -> {}
        }
    }

    /**
     * The grouped format is tried first and the plain one second. Text with no leading number in
     * either format, including an empty field, becomes 0.0, so an emptied field is treated as
     * zero.
     */
    private fun parseNav(s: String): Double {
        return try {
            groupedNavFormat.parse(s)
        } catch (unused: ParseException) {
            try {
                plainNavFormat.parse(s)
            } catch (unused2: ParseException) {
                null
            }
        }?.toDouble() ?: 0.0
    }

    /**
     * Same two-step parse as parseNav, using the 2-digit amount formats, so an empty or unreadable
     * amount becomes 0.0.
     */
    private fun parseAmount(s: String): Double {
        return try {
            groupedAmountFormat.parse(s)
        } catch (unused: ParseException) {
            try {
                plainAmountFormat.parse(s)
            } catch (unused2: ParseException) {
                null
            }
        }?.toDouble() ?: 0.0
    }

    private fun validateScheme(): Boolean {
        // -1 is the default from onCreate when no scheme id was passed. It changes only when a
        // suggestion is clicked, so typed text alone never passes.
        return if (model.schemeId == -1L) {
            tilScheme.error = "Please select a scheme from list"
            false
        } else {
            tilScheme.error = null
            true
        }
    }

    /**
     * Any parsed date is written into the model before the range check, so the model holds the
     * typed date even when the field is flagged as later than today.
     */
    private fun validateDate(): Boolean {
        var valid = false
        val selectedDate =
            etDate.text.toString().parseLocalDateOrNull().let {
                if (it != null) model.transactionDate = it
                it
            }
        when {
            selectedDate == null ->
                tilDate.error = "Please input a valid date (dd-mm-yyyy)"
            selectedDate.isAfter(today()) ->
                tilDate.error = "Date cannot be later than today"
            else -> {
                valid = true
                tilDate.error = null
            }
        }
        return valid
    }

    /**
     * An empty field parses to 0.0, so one check covers both empty and zero. When the layout lacks
     * the field, the ?. leaves no error shown while the check still fails.
     */
    private fun validateUnits(): Boolean {
        return if (model.units <= 0.0) {
            tilUnits?.error = "Value can't be empty or zero"
            false
        } else {
            tilUnits?.error = null
            true
        }
    }

    private fun validateNav(): Boolean {
        return if (model.nav <= 0.0) {
            tilNav?.error = "Value can't be empty or zero"
            false
        } else {
            tilNav?.error = null
            true
        }
    }

    private fun validateAmount(): Boolean {
        return if (model.amount <= 0.0) {
            tilAmount?.error = "Value can't be empty or zero"
            false
        } else {
            tilAmount?.error = null
            true
        }
    }

    /**
     * Skips the save while one is already running, while initialised is explicitly false (a null
     * value does not block), or when there is no view or context.
     */
    private fun submit() {
        val view = this.view
        if (model.updatingDb || model.initialised.value == false || view == null || context == null) return

        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
            ?.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        // Every validator runs, not just up to the first failure, so each invalid field shows its
        // error. Focus goes to the first failure in the order scheme, date, then the task's
        // fields.
        var firstInvalid: View? = null
        var valid = true

        if (!validateScheme()) {
            firstInvalid = actvScheme
            valid = false
        }
        if (!validateDate()) {
            if (firstInvalid == null) firstInvalid = etDate
            valid = false
        }

        when (model.task) {
            Task.NewInvestment,
            Task.EditInvestment -> {
                if (!validateAmount()) {
                    if (firstInvalid == null) firstInvalid = etAmount
                    valid = false
                }
                if (!validateNav()) {
                    if (firstInvalid == null) firstInvalid = etNav
                    valid = false
                }
                if (!validateUnits()) {
                    if (firstInvalid == null) firstInvalid = etUnits
                    valid = false
                }
            }
            Task.NewRedemption,
            Task.EditRedemption -> {
                if (!validateAmount()) {
                    if (firstInvalid == null) firstInvalid = etAmount
                    valid = false
                }
                if (!validateNav()) {
                    if (firstInvalid == null) firstInvalid = etNav
                    valid = false
                }
                if (!validateUnits()) {
                    if (firstInvalid == null) firstInvalid = etUnits
                    valid = false
                }
            }
            // Dividend reinvestment checks only units and NAV, and dividend payout checks only the
            // amount.
            Task.NewDividendReinvestment,
            Task.EditDividendReinvestment -> {
                if (!validateUnits()) {
                    if (firstInvalid == null) firstInvalid = etUnits
                    valid = false
                }
                if (!validateNav()) {
                    if (firstInvalid == null) firstInvalid = etNav
                    valid = false
                }
            }
            Task.NewDividendPayout,
            Task.EditDividendPayout -> {
                if (!validateAmount()) {
                    if (firstInvalid == null) firstInvalid = etAmount
                    valid = false
                }
            }
        }
        if (valid) {
            model.saveTransaction()
        } else {
            firstInvalid?.requestFocus()
        }
    }

    /**
     * Skipped when no scheme code is set or when the layout has no NAV field. force is true only
     * from the NAV field's end icon.
     */
    private fun fetchNav(force: Boolean = false) {
        if (model.schemeCode.isEmpty() || etNav == null) return
        navModel.loadNav(model.schemeCode, model.transactionDate, force)
    }

    @SuppressLint("SetTextI18n")
    private fun onDatePicked(millis: Long) {
        // The picker's milliseconds are read in istZone, so the picked day is taken in that zone.
        val date = LocalDate(millis, istZone)
        // A different date clears transactionLoaded, so the NAV fetched for the new date may
        // replace the old one.
        if (!date.isEqual(model.transactionDate)) model.transactionLoaded = false
        model.transactionDate = date
        fetchNav()
        etDate.setText(
            if (etDate.hasFocus())
                date.formatDashDate()
            else
                formatShortDate(date)
        )
    }

    private fun showDatePicker() {
        if (isAdded && parentFragmentManager.findFragmentByTag("datePicker") == null) {
            // The picker opens on the date typed in the field, or on today when that text does not
            // parse.
            val picker =
                MaterialDatePicker.Builder.datePicker()
                    .setSelection(
                        etDate.text.toString()
                            .parseLocalDateOrDefault(today())
                            .toEpochMillis()
                    )
                    .setInputMode(0)
                    .build()
            picker.addOnPositiveButtonClickListener { onDatePicked(it) }
            picker.show(parentFragmentManager, "datePicker")
        }
    }

    /**
     * The arguments are read only on first creation. When bundle is non-null the ViewModel already
     * holds them, since it outlives recreation of the fragment.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        model = ViewModelProvider(this).get(AddTransactionModel::class.java)
        navModel = ViewModelProvider(this).get(NavViewModel::class.java)
        if (bundle == null) {
            // Missing arguments throw, and a missing or wrong task extra fails the cast. The ids
            // default to -1 when absent.
            val arguments = arguments ?: throw IllegalArgumentException("No arguments supplied")
            model.task = arguments.getSerializable("in.synoren.myportfolio.extra.task") as Task
            model.portfolioId = arguments.getLong("po_id", -1L)
            model.schemeId = arguments.getLong("sc_id", -1L)
            model.transactionId = arguments.getLong("tr_id", -1L)
        }
    }

    /**
     * Lets the host ask before leaving: while a save is running it shows a snackbar and returns
     * false.
     */
    fun checkNotBusy(): Boolean {
        if (model.updatingDb) view?.let { Snackbar.make(it, "Please wait", Snackbar.LENGTH_LONG).show() }
        return !model.updatingDb
    }

    /**
     * The four layouts differ in which numeric fields they contain, which is why those views are
     * nullable.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return when (model.task) {
            Task.NewInvestment,
            Task.EditInvestment -> inflater.inflate(Layouts.investmentTransaction, container, false)
            Task.NewRedemption,
            Task.EditRedemption -> inflater.inflate(Layouts.redemptionTransaction, container, false)
            Task.NewDividendReinvestment,
            Task.EditDividendReinvestment -> inflater.inflate(Layouts.dividendReinvestmentTransaction, container, false)
            Task.NewDividendPayout,
            Task.EditDividendPayout -> inflater.inflate(Layouts.dividendPayoutTransaction, container, false)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        val materialToolbar = view.findViewById<MaterialToolbar>(Ids.toolbar)
        materialToolbar.setNavigationOnClickListener {
            // Back navigation is ignored while a save is running, so the activity is not finished
            // mid-write.
            if (model.updatingDb) return@setNavigationOnClickListener
            activity?.finish()
        }
        materialToolbar.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId != Ids.actionSave) return@setOnMenuItemClickListener false
            submit()
            return@setOnMenuItemClickListener true
        }
        materialToolbar.setTitle(
            when (model.task) {
                Task.NewInvestment -> Strings.titleNewInvestment
                Task.EditInvestment -> Strings.titleEditInvestment
                Task.NewRedemption -> Strings.titleNewRedemption
                Task.EditRedemption -> Strings.titleEditRedemption
                Task.NewDividendReinvestment,
                Task.NewDividendPayout -> Strings.titleNewDividend
                Task.EditDividendReinvestment,
                Task.EditDividendPayout -> Strings.titleEditDividend
            }
        )

        // The adapter starts with no cursor. Each typed query runs searchSchemes on the database,
        // and picking a row puts its sc_name into the box.
        val schemeAdapter =
            SimpleCursorAdapter(
                context,
                Layouts.schemeSuggestionItem,
                null,
                arrayOf("sc_name", "sc_name", "sc_name"),
                intArrayOf(Ids.schemeName, Ids.schemeIndicator, Ids.schemeDetails),
                0
            )
                .apply {
                    setFilterQueryProvider { charSequence ->
                        requireContext().getDatabase().mutualFunds.searchSchemes(charSequence.toString())
                    }
                    setCursorToStringConverter { cursor -> cursor.getString("sc_name") }
                    viewBinder =
                        SimpleCursorAdapter.ViewBinder { view, cursor, columnIndex ->
                            bindSchemeRow(view, cursor, columnIndex)
                        }
                }

        tilScheme = view.findViewById(Ids.tilScheme)
        tilScheme.error = null
        actvScheme = view.findViewById(Ids.actvScheme)
        // Edit tasks lock the scheme box and attach no adapter, so an existing transaction's
        // scheme cannot be changed.
        if (model.task == Task.EditInvestment
            || model.task == Task.EditRedemption
            || model.task == Task.EditDividendReinvestment
            || model.task == Task.EditDividendPayout
        ) {
            actvScheme.isEnabled = false
        } else {
            actvScheme.setAdapter(schemeAdapter)
            // The row id l from the database cursor becomes schemeId, which is what validateScheme
            // checks.
            actvScheme.setOnItemClickListener { _, _, _, l ->
                model.schemeId = l
                updateFields(Field.Scheme)
            }
            actvScheme.isEnabled = true
        }

        tilDate = view.findViewById(Ids.tilDate)
        tilDate.setEndIconOnClickListener { showDatePicker() }
        tilDate.error = null
        etDate = view.findViewById(Ids.etDate)
        etDate.setText(formatShortDate(model.transactionDate))
        etDate.setOnFocusChangeListener { view, hasFocus -> onDateFocusChanged(view, hasFocus) }

        tilUnits = view.findViewById(Ids.tilUnits)
        tilUnits?.error = null
        etUnits = view.findViewById(Ids.etUnits)
        etUnits?.setOnFocusChangeListener { view, hasFocus -> onUnitsFocusChanged(view, hasFocus) }
        etUnits?.addTextChangedListener(unitsWatcher)

        // The rupee symbol of indiaLocale prefixes the NAV, charges and amount fields.
        val currencySymbol = Currency.getInstance(indiaLocale).symbol
        tilNav = view.findViewById(Ids.tilNav)
        tilNav?.prefixText = currencySymbol
        // The end icon forces a fresh NAV load for the current scheme and date.
        tilNav?.setEndIconOnClickListener { fetchNav(true) }
        tilNav?.error = null
        etNav = view.findViewById(Ids.etNav)
        etNav?.setOnFocusChangeListener { view, hasFocus -> onNavFocusChanged(view, hasFocus) }
        etNav?.addTextChangedListener(navWatcher)

        tilCharges = view.findViewById(Ids.tilCharges)
        tilCharges?.prefixText = currencySymbol
        tilCharges?.error = null
        etCharges = view.findViewById(Ids.etCharges)
        etCharges?.setOnFocusChangeListener { view, hasFocus -> onChargesFocusChanged(view, hasFocus) }
        etCharges?.addTextChangedListener(chargesWatcher)

        tilAmount = view.findViewById(Ids.tilAmount)
        tilAmount?.prefixText = currencySymbol
        tilAmount?.error = null
        etAmount = view.findViewById(Ids.etAmount)
        etAmount?.setOnFocusChangeListener { view, hasFocus -> onAmountFocusChanged(view, hasFocus) }
        etAmount?.addTextChangedListener(amountWatcher)

        // Done on the last field of each layout submits the form; other IME actions return false
        // and keep their default handling.
        when (model.task) {
            Task.NewInvestment,
            Task.EditInvestment -> {
                etUnits?.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submit()
                        return@setOnEditorActionListener true
                    }
                    false
                }
            }
            Task.NewRedemption,
            Task.EditRedemption -> {
                etAmount?.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submit()
                        return@setOnEditorActionListener true
                    }
                    false
                }
            }
            Task.NewDividendReinvestment,
            Task.EditDividendReinvestment -> {
                etNav?.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submit()
                        return@setOnEditorActionListener true
                    }
                    false
                }
            }
            Task.NewDividendPayout,
            Task.EditDividendPayout -> {
                etAmount?.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submit()
                        return@setOnEditorActionListener true
                    }
                    false
                }
            }
        }

        // Observers are bound to the view's lifecycle, so they stop when the view is destroyed and
        // are added again with the next view.
        navModel.schemeResult().observe(viewLifecycleOwner) { scheme -> onNavLoaded(scheme) }
        model.initialised.observe(viewLifecycleOwner) { refreshAllFields() }
        model.saveResult.observe(viewLifecycleOwner) { result -> showSaveResult(result) }
    }

    // Writes a formatted value back without running the field's own watcher, so a stored value
    // is shown as it is and not recomputed from the others.
    private fun EditText.setTextQuietly(watcher: TextWatcher, text: String) {
        removeTextChangedListener(watcher)
        setText(text)
        addTextChangedListener(watcher)
    }

    /**
     * For new tasks this detaches the search cursor from the adapter, which closes it. Edit tasks
     * have no adapter, so the cast gives null and nothing runs.
     */
    override fun onDestroyView() {
        (actvScheme.adapter as? SimpleCursorAdapter)?.changeCursor(null)
        super.onDestroyView()
    }

    /**
     * A picked NAV is applied with lock set, so it replaces any NAV already entered; description
     * is not used.
     */
    override fun onOptionSelected(option: Int, description: Int) {
        applyNavOption(option, true)
    }
}
