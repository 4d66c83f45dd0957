/*
 * Runs the screen for adding or editing a purchase, sale, bonus issue or dividend, choosing one of
 * four layouts from the Task in its arguments and keeping every entered value in an
 * AddTransactionModel that outlives view recreation. Text watchers parse each numeric field into
 * the model, and updateField then derives either the amount from units, price and charges, or the
 * charges from the amount, writing the result back with that field's watcher detached. The model's
 * initialised signal repaints all fields, submit validates and then calls saveTransaction, and the
 * model's result signal shows a toast and closes the activity on success.
 */
package `in`.synoren.myportfolio.ui.stocks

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
import android.widget.FilterQueryProvider
import android.widget.SimpleCursorAdapter
import android.widget.SimpleCursorAdapter.CursorToStringConverter
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import java.text.ParseException
import java.util.Currency

import org.joda.time.LocalDate

import app.format.istZone
import app.format.indiaLocale
import app.format.numberFormat
import app.format.formatDashDate
import app.format.formatDecimal
import app.format.formatShortDate
import app.format.getString
import app.format.parseLocalDateOrDefault
import app.format.parseLocalDateOrNull
import app.format.roundHalfUp
import app.format.toEpochMillis
import app.format.today
import app.portfolio.Result
import app.portfolio.getDatabase
import app.resources.Ids
import app.resources.Layouts
import app.resources.Strings

class AddTransactionFragment : Fragment() {
	/* ----- Constants ----- */

	private enum class InputField { Amount, Charges, Price, Stock, Units }
	/**
	 * Chosen once from the launch arguments; it fixes the layout, toolbar title, which inputs are
	 * validated, how amount and charges are derived, and whether the stock box is enabled.
	 */
	enum class Task { NewPurchase, EditPurchase, NewSale, EditSale,
		NewBonusIssue, EditBonusIssue, NewDividend, EditDividend }


	/* ----- Properties ----- */

	private lateinit var model: AddTransactionModel
	private lateinit var toolbar: MaterialToolbar
	private lateinit var tilSymbol: TextInputLayout
	private lateinit var actvSymbol: AutoCompleteTextView
	private lateinit var tilDate: TextInputLayout
	private lateinit var etDate: EditText

	/**
	 * The four numeric pairs are nullable and reached with safe calls, so a layout without one
	 * leaves it null and every step touching it is skipped; this pair is bound to
	 * tilAmount/etAmount and holds model.amount.
	 */
	private var quantityLayout: TextInputLayout? = null
	private var quantityInput: EditText? = null

	/**
	 * Bound to tilCharges/etCharges and holds model.charges.
	 */
	private var amountLayout: TextInputLayout? = null
	private var amountInput: EditText? = null

	/**
	 * Bound to tilPrice/etPrice and holds model.price.
	 */
	private var rateLayout: TextInputLayout? = null
	private var rateInput: EditText? = null

	/**
	 * Bound to tilUnits/etUnits and holds model.units.
	 */
	private var priceLayout: TextInputLayout? = null
	private var priceInput: EditText? = null

	/**
	 * Parsing tries the grouped format first and falls back to the plain one; the first pair
	 * serves money fields and the second pair units and price.
	 */
	private val groupedAmountFormat = numberFormat(true, 0, 2)
	private val plainAmountFormat = numberFormat(false, 0, 2)
	private val groupedRateFormat = numberFormat(true, 0, 4)
	private val plainRateFormat = numberFormat(false, 0, 4)

	/**
	 * Attached to the units input; runs on every keystroke, so a partial or empty entry stores 0.0
	 * until the text parses, then the amount is recomputed.
	 */
	private val unitsWatcher = object : TextWatcher {
		override fun afterTextChanged(editable: Editable) {
			model.units = parseRate(editable.toString())
			updateField(InputField.Units)
		}
		override fun beforeTextChanged(
			charSequence: CharSequence,
			start: Int,
			count: Int,
			after: Int
		) {}
		override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
	}

	/**
	 * Attached to the total amount input; an edit here recomputes the charges rather than the
	 * amount.
	 */
	private val amountWatcher = object : TextWatcher {
		override fun afterTextChanged(editable: Editable) {
			model.amount = parseAmount(editable.toString())
			updateField(InputField.Amount)
		}
		override fun beforeTextChanged(
			charSequence: CharSequence,
			start: Int,
			count: Int,
			after: Int
		) {}
		override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
	}

	/**
	 * Attached to the charges input; an edit here recomputes the amount.
	 */
	private val chargesWatcher = object : TextWatcher {
		override fun afterTextChanged(editable: Editable) {
			model.charges = parseAmount(editable.toString())
			updateField(InputField.Charges)
		}
		override fun beforeTextChanged(
			charSequence: CharSequence,
			start: Int,
			count: Int,
			after: Int
		) {}
		override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
	}

	/**
	 * Attached to the price input and parsed with the rate formats, then recomputes the amount.
	 */
	private val priceWatcher = object : TextWatcher {
		override fun afterTextChanged(editable: Editable) {
			model.price = parseRate(editable.toString())
			updateField(InputField.Price)
		}
		override fun beforeTextChanged(
			charSequence: CharSequence,
			start: Int,
			count: Int,
			after: Int
		) {}
		override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
	}


	/* ----- Public Methods ----- */

	val canNavigateAway: Boolean
		get() {
			// Leaving during a save is refused with a snackbar; the getter returns false for as
			// long as isUpdating holds.
			if (model.isUpdating)
				view?.let { Snackbar.make(it, "Please wait", Snackbar.LENGTH_LONG).show() }
			return !model.isUpdating
		}


	/* ----- Event Handler ----- */

	private fun onLoadedChanged(loaded: Boolean) = refreshViews()

	/**
	 * Ignored while a save runs, so the activity is not closed before the result arrives.
	 */
	private fun onNavigationClick(view: View) {
		if (!model.isUpdating)
			activity?.finish()
	}

	private fun onMenuItemClick(item: MenuItem) = when (item.itemId) {
		Ids.actionSave -> { submit(); true }
		else -> false
	}

	/**
	 * Called by the suggestion adapter on each filter pass with the typed text; the returned
	 * cursor replaces the adapter's current one.
	 */
	private fun queryStocks(constraint: CharSequence): Cursor =
		constraint.toString().run {
			val db = requireContext().getDatabase()
			db.stocks.searchStocks(this)
		}

	/**
	 * When a suggestion is chosen the box shows the symbol column, not the name shown in the list.
	 */
	private fun cursorToSymbol(cursor: Cursor) = cursor.getString("st_symbol")

	private fun onStockSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
		// id is the chosen row's _id from the search cursor and becomes the stock id;
		// validateStock treats -1 as nothing chosen.
		model.stockId = id
		updateField(InputField.Stock)
	}

	private fun onDateIconClick(v: View) = showDatePicker()

	/**
	 * Gaining focus with text swaps to the dash form for editing; otherwise the text is parsed and
	 * a changed valid date is stored, a future date being clamped to today, and the field is
	 * rewritten in short form from the model, so unparsable text falls back to the stored date.
	 */
	private fun onDateFocusChanged(v: View, hasFocus: Boolean) {
		with (v as EditText) {
			if (hasFocus && text.toString().isNotEmpty())
				setText(model.transactionDate.formatDashDate())
			else {
				text.toString().parseLocalDateOrNull()?.also {
					if (!it.isEqual(model.transactionDate))
						model.transactionDate = if (it.isAfter(today())) today() else it
				}
				setText(model.transactionDate.formatShortDate())
			}
		}
	}

	/**
	 * Rewrites the units text from the model on each focus change; the units watcher stays
	 * attached, so this text is parsed back into the model and the amount is recomputed.
	 */
	private fun onPriceFocusChanged(v: View, hasFocus: Boolean) {
		with (v as EditText) {
			setText(model.units.formatDecimal(!hasFocus, 4))
		}
	}

	/**
	 * Same pattern for the price field, whose watcher recomputes the amount.
	 */
	private fun onRateFocusChanged(v: View, hasFocus: Boolean) {
		with (v as EditText) {
			setText(model.price.formatDecimal(!hasFocus, 2))
		}
	}

	/**
	 * Same pattern for the amount field, whose watcher recomputes the charges.
	 */
	private fun onQuantityFocusChanged(v: View, hasFocus: Boolean) {
		with (v as EditText) {
			setText(model.amount.formatDecimal(!hasFocus, 2))
		}
	}

	/**
	 * Same pattern for the charges field, whose watcher recomputes the amount.
	 */
	private fun onAmountFocusChanged(v: View, hasFocus: Boolean) {
		with (v as EditText) {
			setText(model.charges.formatDecimal(!hasFocus, 2))
		}
	}

	/**
	 * The Done key on the units field submits; it is wired only for bonus issues.
	 */
	private fun onPriceEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean =
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			submit()
			true
		} else
			false

	/**
	 * Wired to the charges field for purchases and sales.
	 */
	private fun onRateEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean =
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			submit()
			true
		} else
			false

	/**
	 * Wired to the amount field for dividends.
	 */
	private fun onQuantityEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean =
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			submit()
			true
		} else
			false

	private fun onSaveResult(result: Result) = showSaveResult(result)


	/* ----- Datepicker helpers ----- */

	private fun showDatePicker() {
		// The tag lookup keeps repeated icon taps from stacking a second picker while one is
		// showing.
		if (isAdded && parentFragmentManager.findFragmentByTag("datePicker") == null) {
			// Opens on the date typed in the field, or today when the text does not parse.
			MaterialDatePicker.Builder.datePicker()
				.setSelection(etDate.text.toString().parseLocalDateOrDefault(today())
					.toEpochMillis())
				.setInputMode(0)
				.build()
				.also {
					it.addOnPositiveButtonClickListener { onDatePicked(it) }
					it.show(parentFragmentManager, "datePicker")
				}
		}
	}

	private fun onDatePicked(selection: Long) {
		// The picker yields epoch milliseconds, converted to a calendar date in istZone.
		model.transactionDate = LocalDate(selection, istZone)
		etDate.setText(model.transactionDate.let {
			if (etDate.hasFocus()) it.formatDashDate() else it.formatShortDate()
		})
	}


	/* ----- Helper Methods ----- */

	// Recomputes the dependent field (amount or charges) after one of the inputs changed
	private fun updateField(field: InputField) {
		// Example for a purchase with units 10, price 100.5 and charges 20: amount = 1005 + 20 =
		// 1025.00; for a sale the charges are subtracted, giving 985.00; bonus issues and
		// dividends derive nothing.
		when (field) {
			InputField.Stock -> Unit
			InputField.Units, InputField.Charges, InputField.Price -> {
				when (model.task) {
					Task.NewPurchase, Task.EditPurchase ->
						model.amount = (model.units * model.price + model.charges).
							roundHalfUp(2).toDouble()
					Task.NewSale, Task.EditSale ->
						model.amount = (model.units * model.price - model.charges).
							roundHalfUp(2).toDouble()
					else -> {}
				}

				// Detached while writing so the new amount does not re-enter amountWatcher, which
				// would recompute the charges from it and loop back.
				quantityInput?.run {
					removeTextChangedListener(amountWatcher)
					setText(model.amount.formatDecimal(quantityInput?.hasFocus() == true, 2))
					addTextChangedListener(amountWatcher)
				}
			}

			// Inverse derivation, e.g. a purchase amount of 1030 with units 10 and price 100.5
			// gives charges 1030 − 1005 = 25.00.
			InputField.Amount -> {
				when (model.task) {
					Task.NewPurchase, Task.EditPurchase ->
						model.charges = (model.amount - model.units * model.price).
							roundHalfUp(2).toDouble()
					Task.NewSale, Task.EditSale ->
						model.charges = (model.units * model.price - model.amount).
							roundHalfUp(2).toDouble()
					else -> {}
				}

				// Detached so writing the charges does not trigger chargesWatcher, which would
				// recompute the amount.
				amountInput?.run {
					removeTextChangedListener(chargesWatcher)
					setText(model.charges.formatDecimal(amountInput?.hasFocus() == true, 2))
					addTextChangedListener(chargesWatcher)
				}
			}
		}
	}

	private fun validateStock(): Boolean {
		// stockId stays -1 from the launch arguments until a suggestion is picked.
		return if (model.stockId == -1L) {
			tilSymbol.error = "Please select a stock from list"
			false
		} else {
			tilSymbol.error = null
			true
		}
	}

	private fun validateDate(): Boolean {
		val date = etDate.text.toString().parseLocalDateOrNull()
		// A parsed date is stored before the future check, so a rejected future date is still held
		// in the model.
		date?.also { model.transactionDate = it }

		return when {
			date == null -> {
				tilDate.error = "Please input a valid date (dd-mm-yyyy)"
				false
			}
			date.isAfter(today()) -> {
				tilDate.error = "Date cannot be later than today"
				false
			}
			else -> {
				tilDate.error = null
				true
			}
		}
	}

	private fun validatePrice(): Boolean {
		// Checks model.units, which is 0.0 when the field is empty or unparsable.
		return if (model.units <= 0.0) {
			priceLayout?.error = "Value can't be empty or zero"
			false
		} else {
			priceLayout?.error = null
			true
		}
	}

	private fun validateRate(): Boolean {
		// Checks model.price.
		return if (model.price <= 0.0) {
			rateLayout?.error = "Value can't be empty or zero"
			false
		} else {
			rateLayout?.error = null
			true
		}
	}

	private fun validateQuantity(): Boolean {
		// Checks model.amount.
		return if (model.amount <= 0.0) {
			quantityLayout?.error = "Value can't be empty or zero"
			false
		} else {
			quantityLayout?.error = null
			true
		}
	}

	private fun showSaveResult(result: Result) {
		var finish = false
		// The task decides between added and updated wording; only a success sets finish, so a
		// failed save leaves the form open for retry.
		val message: Int = when (model.task) {
			Task.NewPurchase, Task.NewSale, Task.NewBonusIssue,
			Task.NewDividend ->
				if (result.isSuccess) {
					finish = true
					Strings.transactionAdded
				} else
					Strings.transactionAddFailed
			Task.EditPurchase, Task.EditSale, Task.EditBonusIssue,
			Task.EditDividend ->
				if (result.isSuccess) {
					finish = true
					Strings.transactionUpdated
				} else {
					Strings.transactionUpdateFailed
				}
		}

		Toast.makeText(context, message, Toast.LENGTH_LONG).show()

		if (finish)
			activity?.finish()
	}

	private fun submit() {
		// Every validator runs even after one fails, so all errors show at once; focus goes to the
		// first failure in the order stock, date, units, price, amount.
		var success = true
		var firstErrorView: View? = null
		val view = this.view

		// A second submit while a save is pending is dropped.
		if (model.isUpdating)
			return

		// Nothing is submitted before the model reports its data loaded, or once the view or
		// context is gone.
		if (model.initialised.value == false || view == null || context == null)
			return

		val inputManager = context?.getSystemService(
			Context.INPUT_METHOD_SERVICE
		) as InputMethodManager?
		if (inputManager != null)
			inputManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

		if (!validateStock()) {
			success = false
			firstErrorView = actvSymbol
		}
		if (!validateDate()) {
			success = false
			if (firstErrorView == null)
				firstErrorView = etDate
		}
		// Purchases and sales need units, price and amount; bonus issues only units; dividends
		// only amount.
		when (model.task) {
			Task.NewPurchase, Task.NewSale, Task.EditPurchase,
			Task.EditSale -> {
				if (!validatePrice()) {
					success = false
					if (firstErrorView == null)
						firstErrorView = priceInput
				}
				if (!validateRate()) {
					success = false
					if (firstErrorView == null)
						firstErrorView = rateInput
				}
				if (!validateQuantity()) {
					success = false
					if (firstErrorView == null)
						firstErrorView = quantityInput
				}
			}
			Task.NewBonusIssue, Task.EditBonusIssue -> {
				if (!validatePrice()) {
					success = false
					if (firstErrorView == null)
						firstErrorView = priceInput
				}
			}
			Task.NewDividend, Task.EditDividend -> {
				if (!validateQuantity()) {
					success = false
					if (firstErrorView == null)
						firstErrorView = quantityInput
				}
			}
		}
		if (!success) {
			firstErrorView?.requestFocus()
			return
		}

		// The outcome arrives later through model.result and is shown by showSaveResult.
		model.saveTransaction()
	}

	/**
	 * Any text neither format parses, including an empty field, yields 0.0, which the validators
	 * then report as empty or zero.
	 */
	private fun parseAmount(amount: String): Double {
		return try {
			groupedAmountFormat.parse(amount)
		} catch (e: ParseException) {
			try {
				plainAmountFormat.parse(amount)
			} catch (f: ParseException) {
				null
			}
		}?.toDouble() ?: 0.0
	}

	/**
	 * Same fallback as parseAmount, using the rate formats.
	 */
	private fun parseRate(rate: String): Double {
		return try {
			groupedRateFormat.parse(rate)
		} catch (e: ParseException) {
			try {
				plainRateFormat.parse(rate)
			} catch (f: ParseException) {
				null
			}
		}?.toDouble() ?: 0.0
	}

	/**
	 * Each numeric setText here also passes through that field's watcher, which reparses the text
	 * into the model and reruns updateField.
	 */
	private fun refreshViews() {
		actvSymbol.setText(model.stockName, false)
		etDate.setText(model.transactionDate.let {
			if (etDate.hasFocus())
				it.formatDashDate()
			else
				it.formatShortDate()
		})

		priceInput?.setText(model.units.formatDecimal(priceInput?.hasFocus() == true, 4))
		rateInput?.setText(model.price.formatDecimal(rateInput?.hasFocus() == true, 2))

		amountInput?.setText(model.charges.formatDecimal(amountInput?.hasFocus() == true, 2))
		quantityInput?.setText(model.amount.formatDecimal(quantityInput?.hasFocus() == true, 2))
	}


	/* ----- Lifecycle Methods ----- */

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		model = ViewModelProvider(this).get(AddTransactionModel::class.java)

		// Arguments are read only on first creation; after recreation the ViewModel already holds
		// task and ids. Missing arguments throw.
		if (savedInstanceState == null) {
			arguments?.also {
				model.task = it.getSerializable("in.synoren.myportfolio.extra.task")
											as AddTransactionFragment.Task
				model.poId = it.getLong("po_id", -1L)
				model.stockId = it.getLong("st_id", -1L)
				model.transactionId = it.getLong("ts_id", -1L)
			} ?: throw IllegalArgumentException("No arguments supplied")
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		// One layout per task pair, which is why the numeric fields are looked up as nullable.
		return when (model.task) {
			Task.NewPurchase, Task.EditPurchase ->
				inflater.inflate(Layouts.fragmentAddPurchase, container, false)
			Task.NewSale, Task.EditSale ->
				inflater.inflate(Layouts.fragmentAddSale, container, false)
			Task.NewBonusIssue, Task.EditBonusIssue ->
				inflater.inflate(Layouts.fragmentAddBonusIssue, container, false)
			Task.NewDividend, Task.EditDividend ->
				inflater.inflate(Layouts.fragmentAddDividend, container, false)
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		toolbar = ViewCompat.requireViewById(view, Ids.toolbar)
		toolbar.run {
			setNavigationOnClickListener { onNavigationClick(it) }
			setOnMenuItemClickListener { onMenuItemClick(it) }
			setTitle(
				when (model.task) {
					Task.NewPurchase -> Strings.titleNewPurchase
					Task.NewSale -> Strings.titleNewSale
					Task.NewBonusIssue -> Strings.titleNewBonusIssue
					Task.NewDividend -> Strings.titleNewDividend
					Task.EditPurchase -> Strings.titleEditPurchase
					Task.EditSale -> Strings.titleEditSale
					Task.EditBonusIssue -> Strings.titleEditBonusIssue
					Task.EditDividend -> Strings.titleEditDividend
				}
			)
		}

		tilSymbol = ViewCompat.requireViewById(view, Ids.tilSymbol)
		tilSymbol.run { error = null }
		// No cursor is supplied at first; one arrives through the filter provider once the user
		// types.
		val stockSuggestionAdapter = SimpleCursorAdapter(
			context,
			Layouts.stockSuggestionItem,
			null,
			arrayOf("st_name", "st_symbol"),
			intArrayOf(android.R.id.text1, android.R.id.text2),
			0
		)
		stockSuggestionAdapter.filterQueryProvider =
			FilterQueryProvider { constraint: CharSequence -> queryStocks(constraint) }
		stockSuggestionAdapter.cursorToStringConverter =
			CursorToStringConverter { cursor: Cursor -> cursorToSymbol(cursor) }

		actvSymbol = ViewCompat.requireViewById(view, Ids.actvSymbol)
		// Only new transactions accept a stock choice; for edits the box is disabled so the stock
		// cannot change.
		when (model.task) {
			Task.NewPurchase, Task.NewSale, Task.NewBonusIssue,
			Task.NewDividend -> {
				actvSymbol.apply {
					setAdapter(stockSuggestionAdapter)
					setOnItemClickListener { parent, view, position, id ->
						onStockSelected(parent, view, position, id)
					}
					isEnabled = true
				}
			}
			else -> {
				actvSymbol.isEnabled = false
			}
		}

		tilDate = ViewCompat.requireViewById(view, Ids.tilDate)
		tilDate.run {
			error = null
			setEndIconOnClickListener { onDateIconClick(it) }
		}
		etDate = ViewCompat.requireViewById(view, Ids.etDate)
		etDate.run {
			setText(model.transactionDate.formatShortDate())
			setOnFocusChangeListener { v, hasFocus -> onDateFocusChanged(v, hasFocus) }
		}

		// findViewById rather than requireViewById, since a layout may lack these inputs.
		priceLayout = view.findViewById(Ids.tilUnits)
		priceLayout?.error = null
		priceInput = view.findViewById(Ids.etUnits)
		priceInput?.setOnFocusChangeListener { v, hasFocus -> onPriceFocusChanged(v, hasFocus) }
		priceInput?.addTextChangedListener(unitsWatcher)

		// The rupee symbol prefixes the price, charges and amount fields.
		val rupeeSymbol: String? = Currency.getInstance(indiaLocale).symbol
		rateLayout = view.findViewById(Ids.tilPrice)
		rateLayout?.run {
			prefixText = rupeeSymbol
			error = null
		}
		rateInput = view.findViewById(Ids.etPrice)
		rateInput?.setOnFocusChangeListener { v, hasFocus -> onRateFocusChanged(v, hasFocus) }
		rateInput?.addTextChangedListener(priceWatcher)

		amountLayout = view.findViewById(Ids.tilCharges)
		amountLayout?.run {
			prefixText = rupeeSymbol
			error = null
		}
		amountInput = view.findViewById(Ids.etCharges)
		amountInput?.setOnFocusChangeListener { v, hasFocus -> onAmountFocusChanged(v, hasFocus) }
		amountInput?.addTextChangedListener(chargesWatcher)

		quantityLayout = view.findViewById(Ids.tilAmount)
		quantityLayout?.run {
			prefixText = rupeeSymbol
			error = null
		}
		quantityInput = view.findViewById(Ids.etAmount)
		quantityInput?.setOnFocusChangeListener { v, hasFocus -> onQuantityFocusChanged(v, hasFocus) }
		quantityInput?.addTextChangedListener(amountWatcher)

		// Done submits from the last field of each layout variant.
		when (model.task) {
			Task.NewPurchase, Task.NewSale, Task.EditPurchase,
			Task.EditSale ->
				amountInput?.setOnEditorActionListener { v, actionId, event ->
					onRateEditorAction(v, actionId, event)
				}
			Task.NewBonusIssue, Task.EditBonusIssue -> {
				priceInput?.setOnEditorActionListener { v, actionId, event ->
					onPriceEditorAction(v, actionId, event)
				}
			}
			Task.NewDividend, Task.EditDividend -> {
				quantityInput?.setOnEditorActionListener { v, actionId, event ->
					onQuantityEditorAction(v, actionId, event)
				}
			}
		}

		// Both observers follow the view lifecycle, so they stop when the view is destroyed and
		// are attached again by the next onViewCreated.
		model.initialised.observe(viewLifecycleOwner) { loaded -> onLoadedChanged(loaded) }
		model.result.observe(viewLifecycleOwner) { result -> onSaveResult(result) }
	}

	/**
	 * changeCursor(null) closes the adapter's last search cursor before the view goes away.
	 */
	override fun onDestroyView() {
		(actvSymbol.adapter as? SimpleCursorAdapter)?.changeCursor(null)
		super.onDestroyView()
	}


	companion object
}
