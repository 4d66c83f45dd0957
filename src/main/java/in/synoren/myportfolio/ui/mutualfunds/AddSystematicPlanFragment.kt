/*
 * Provides the screen for creating or editing a monthly-style systematic investment (SIP) or
 * withdrawal (SWP) plan for a mutual fund scheme. The fragment reads a Task and record ids from
 * its arguments and hands them to the nested Model, whose id setters persist each value in
 * SavedStateHandle and start database loads. Those loads publish the scheme name and the stored
 * plan through LiveData, which the fragment observes to fill the form. The form's fields are
 * checked in submit(), which builds a SystematicPlan and passes it to Model.save(); that call
 * publishes the outcome, and showSaveResult reacts to it. The save action stays disabled until
 * schemeLocked becomes true.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.app.Application
import android.database.Cursor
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
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import java.util.Currency

import app.format.istZone
import app.format.formatDashDate
import app.format.formatShortDate
import app.format.getFinancialYearStartDate
import app.format.toEpochMillis
import app.format.today
import app.format.indiaLocale
import app.format.getString
import app.format.joinWithSeparator
import app.format.parseLocalDateOrDefault
import app.format.parseLocalDateOrNull

import app.license.AssetType
import app.license.BackgroundTasks

import app.portfolio.Result
import app.portfolio.SystematicPlan
import app.portfolio.getDatabase

import app.resources.Ids
import app.resources.Layouts
import app.resources.Menus
import app.resources.MyActivity
import app.resources.Arrays2
import app.resources.Strings

import org.joda.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddSystematicPlanFragment : Fragment() {

    /**
     * Chooses the toolbar title, whether the scheme field is editable, which id goes into the
     * saved plan, and the wording of the result toast.
     */
    enum class Task {
        NewSip, NewSwp, EditSip, EditSwp
    }

    /**
     * Keeps the ids and the loaded data in a ViewModel so they outlive configuration changes. The
     * ids are also written to SavedStateHandle so they outlive process death.
     */
    class Model(application: Application, private val savedState: SavedStateHandle) : AndroidViewModel(application) {

        /**
         * Stays true from the start of save() until its status is published. submit, the IME done
         * action and canLeave read it through isSaving to block a second save or leaving mid-save.
         */
        private var saving: Boolean = false

        val planStatusLiveData = MutableLiveData<Result>()
        val schemeNameLiveData = MutableLiveData<String?>()
        internal val planLiveData = MutableLiveData<SystematicPlan>()

        val isSaving
            get() = saving

        /**
         * Defaults to -1 when nothing is stored, which the code treats as no portfolio.
         */
        var poId: Long = savedState.get<Long>("po_id") ?: -1L
            set(value) {
                field = value
                savedState.set("po_id", value)
            }

        /**
         * Setting a real id also reloads the scheme name, so a pick from the suggestion list
         * publishes a new name to schemeNameLiveData.
         */
        var schemeId: Long = savedState.get<Long>("sc_id") ?: -1L
            set(value) {
                field = value
                savedState.set("sc_id", value)
                if (field != -1L) loadSchemeDetails()
            }

        /**
         * Setting a real id loads the stored plan. That load in turn assigns schemeId and poId, so
         * one assignment fills the whole form.
         */
        var sipId: Long = savedState.get<Long>("si_id") ?: -1L
            set(value) {
                field = value
                savedState.set("si_id", value)
                if (field != -1L) loadSipDetails()
            }

        var swpId: Long = savedState.get<Long>("sw_id") ?: -1L
            set(value) {
                field = value
                savedState.set("sw_id", value)
                if (field != -1L) loadSwpDetails()
            }

        /**
         * Runs the query on the IO dispatcher and closes the cursor through use. An empty result
         * leaves schemeNameLiveData unchanged, so the observer never receives null from this path.
         */
        private fun loadSchemeDetails(): Job {
            return viewModelScope.launch {
                val schemeName = withContext(Dispatchers.IO) {
                    val cursor = getApplication<Application>().getDatabase().mutualFunds.getSchemeName(schemeId)
                    cursor.use { c ->
                        if (c.moveToFirst()) c.getString(c.getColumnIndexOrThrow("sc_name"))
                        else null
                    }
                }

                if (schemeName != null) schemeNameLiveData.value = schemeName
            }
        }

        private fun loadSipDetails(): Job {
            return viewModelScope.launch {
                // The suspend call returns the stored plan. The fields below are assigned after it
                // resumes on the ViewModel scope's main dispatcher.
                val plan = getApplication<Application>().getDatabase().mutualFunds.loadScheme(sipId)
                planLiveData.value = plan
                // Assigning through the setters, rather than to the backing fields, saves the ids
                // and starts loading the scheme name.
                schemeId = plan.schemeId
                poId = plan.portfolioId
            }
        }

        private fun loadSwpDetails(): Job {
            return viewModelScope.launch {
                val plan = getApplication<Application>().getDatabase().mutualFunds.loadPortfolio(swpId)
                planLiveData.value = plan
                schemeId = plan.schemeId
                poId = plan.portfolioId
            }
        }

        /**
         * Publishes the status returned by addTransactionAsync, then clears the flag and starts a
         * mutual-fund price refresh, whatever the status.
         */
        internal fun save(systematicPlan: SystematicPlan): Job {
            return viewModelScope.launch {
                saving = true
                val status = getApplication<Application>().getDatabase().mutualFunds.addTransactionAsync(systematicPlan)
                planStatusLiveData.value = status
                saving = false
                BackgroundTasks.updatePricesAsync(getApplication<Application>(), AssetType.MutualFunds, true)
            }
        }
    }

    /**
     * Bundle key under which schemeLocked is kept across recreation of the fragment.
     */
    private val KEY_INITIALISED = "mf_initialised"
    private lateinit var model: Model
    private lateinit var toolbar: Toolbar
    private lateinit var tilStartDate: TextInputLayout
    private lateinit var tilCustomFrequency: TextInputLayout
    private lateinit var tilAmount: TextInputLayout
    private lateinit var actvScheme: AutoCompleteTextView
    private lateinit var etStartDate: EditText
    private lateinit var etNumberOfInstallments: EditText
    private lateinit var actvFrequency: AutoCompleteTextView
    private lateinit var etCustomFrequency: EditText
    private lateinit var etAmount: EditText
    private var schemeLocked: Boolean = false // true once the form has been initialised
    private var task: Task = Task.NewSip

    init {
        setHasOptionsMenu(true)
    }

    private fun showSnackbar(message: String) {
        Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show()
    }

    private fun bindPlan(plan: SystematicPlan) {
        // Once the scheme field is locked, a later emission does not overwrite what the user has
        // typed. This also applies when LiveData redelivers its last value after a view is
        // recreated.
        if (schemeLocked) return

        // Uses the dash format while the field has focus and the short format otherwise, matching
        // the focus listener below.
        etStartDate.setText(if (etStartDate.hasFocus()) plan.startDate.formatDashDate()
        else formatShortDate(plan.startDate))

        actvFrequency.setText(plan.frequency, false)
        etCustomFrequency.setText(plan.customFrequency)
        etNumberOfInstallments.setText(plan.installments.toString())
        etAmount.setText(plan.amount.toString())
    }

    private fun closeFragment() {
        activity?.finish()
    }

    /**
     * Checks the fields in order and stops at the first failure with a snackbar, so at most one
     * message shows and nothing is saved unless every check passes.
     */
    private fun submit() {
        val scheme = actvScheme.text.toString()
        // A typed name with no list selection leaves schemeId at -1 and is rejected.
        if (scheme.isEmpty() || model.schemeId == -1L) {
            showSnackbar("Please select a scheme from list")
            return
        }

        val date = etStartDate.text.toString().parseLocalDateOrNull()
        // Dates that do not parse, or that fall before the value getFinancialYearStartDate(1990)
        // returns, are rejected.
        if (date == null || date < getFinancialYearStartDate(1990)) {
            showSnackbar("Please input a valid date (dd-mm-yyyy)")
            return
        }

        // A blank or non-numeric entry becomes 0, which passes. Accepted values are 0 through 999.
        val installments: Int = etNumberOfInstallments.text.toString().toIntOrNull() ?: 0
        if (installments < 0 || installments >= 1000) {
            showSnackbar(resources.getString(Strings.errorInstallments))
            return
        }

        val frequency = actvFrequency.text.toString()
        // Normalises the custom days: for input "15 abc 40 5 15", "abc" is dropped, 40 falls
        // outside 1..31, and the rest sort to 5, 15, 15. The set then keeps the sorted order while
        // removing the duplicate, giving "5 15".
        val days = etCustomFrequency.text.toString().trim().split(" ")
                .asSequence().filter { it.isNotEmpty() }
                .mapNotNull { it.toIntOrNull() }
                .filter { it in 1..31 }
                .sorted()
                .toSet()
        val dayString = StringBuilder().let {
            days.forEach { day ->
                if (it.isNotEmpty()) it.append(" ")
                it.append(day)
            }
            it.toString()
        }

        // The day list is only required when the frequency is "custom" in any letter case. For
        // other frequencies the custom field was already cleared by the frequency watcher.
        if (frequency.equals("custom", ignoreCase = true) && dayString.isEmpty()) {
            showSnackbar("Please provide at least one valid day of month")
            return
        }

        val amount = etAmount.text.toString().toLongOrNull()
        // The range is 10 to 100,000,000 inclusive. The message shows the upper bound in Indian
        // digit grouping.
        if (amount == null || amount !in 10L..100_000_000L) {
            val message = resources.getString(Strings.errorAmountRange, "10", "10,00,00,000")
            showSnackbar(message)
            return
        }

        val type = when (task) {
            Task.NewSip, Task.EditSip -> SystematicPlan.PlanType.SIP
            Task.NewSwp, Task.EditSwp -> SystematicPlan.PlanType.SWP
        }
        // For new plans the id is still -1, because only the edit paths assign sipId or swpId.
        val planId = when (task) {
            Task.NewSip, Task.EditSip -> model.sipId
            Task.NewSwp, Task.EditSwp -> model.swpId
        }

        val plan = SystematicPlan(type, planId, model.poId, model.schemeId, date, amount, installments, frequency, dayString)
        model.save(plan)
    }

    private fun showDatePicker() {
        // Gives up when the fragment is detached, since parentFragmentManager would throw.
        val fragmentManager: FragmentManager = if (isAdded) parentFragmentManager else return
        // A picker already showing under this tag means a repeated tap, so a second dialog is not
        // opened.
        if (fragmentManager.findFragmentByTag("datePicker") != null) return

        // Opens on the typed date, or on today when the text does not parse.
        val date = etStartDate.text.toString().parseLocalDateOrDefault(today())

        val datePickerFragment = MaterialDatePicker.Builder.datePicker()
                .setSelection(date.toEpochMillis())
                .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
                .build()

        datePickerFragment.addOnPositiveButtonClickListener { selection: Long? ->
            val localDate = LocalDate(selection!!, istZone)
            etStartDate.setText(if (etStartDate.hasFocus()) localDate.formatDashDate()
            else formatShortDate(localDate))
        }

        datePickerFragment.show(fragmentManager, "datePicker")
    }

    /**
     * Toasts a message that depends on whether the task adds or edits a plan. The activity
     * finishes only on success, so after a failure the form stays open for a retry.
     */
    private fun showSaveResult(result: Result) {
        val messageId = when (task) {
            Task.NewSip, Task.NewSwp -> {
                if (result.isSuccess) Strings.planAdded
                else Strings.planAddFailed
            }
            Task.EditSip, Task.EditSwp -> {
                if (result.isSuccess) Strings.planUpdated
                else Strings.planUpdateFailed
            }
        }
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show()
        if (result.isSuccess) activity?.finish()
    }

    /**
     * Fills the scheme field only once. Passing false to setText keeps the dropdown from opening
     * and filtering. Locking it and invalidating the menu enables the save action through
     * onPrepareOptionsMenu.
     */
    private fun setScheme(name: String?) {
        if (schemeLocked) return
        actvScheme.setText(name ?: "", false)
        schemeLocked = true
        activity?.invalidateOptionsMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this).get(Model::class.java)

        // The task is re-read on every creation because it is not kept in the ViewModel.
        task = requireArguments().getSerializable("in.synoren.myportfolio.extra.task") as Task

        // Arguments are copied into the model only on first creation. After recreation the model's
        // saved ids are used and only the lock flag is restored.
        if (savedInstanceState == null) {
            val arguments = requireArguments()
            model.poId = arguments.getLong("po_id", -1L)
            val schemeId = arguments.getLong("sc_id", -1L)
            when (task) {
                Task.NewSip,
                Task.NewSwp -> {
                    model.schemeId = schemeId
                    // With no preset scheme, no name load will arrive to lock the form, so it is
                    // locked now. This enables saving once the user picks a scheme.
                    if (schemeId == -1L) schemeLocked = true
                }
                Task.EditSip -> model.sipId = arguments.getLong("si_id", -1L)
                Task.EditSwp -> model.swpId = arguments.getLong("sw_id", -1L)
            }
        } else {
            schemeLocked = savedInstanceState.getBoolean(KEY_INITIALISED)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(Menus.addSystematicPlan, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(Layouts.fragmentAddSystematicPlan, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Blocks leaving while a save is running. canLeave shows a snackbar in that case.
                if (canLeave()) {
                    closeFragment()
                }
                true
            }
            Ids.actionSave -> {
                if (!model.isSaving) {
                    submit()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val menuItem: MenuItem = menu.findItem(Ids.actionSave)
        // Disabled until setScheme has run, or until a new plan without a preset scheme is being
        // created.
        menuItem.isEnabled = schemeLocked
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_INITIALISED, schemeLocked)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(Ids.toolbar)

        // The toolbar and title are only set up when the host is a MyActivity.
        val activity = activity as MyActivity?
        if (activity != null) {
            activity.setSupportActionBar(toolbar)
            val actionBar = activity.supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)

            when (task) {
                Task.NewSip -> activity.setTitle(Strings.titleNewSip)
                Task.NewSwp -> activity.setTitle(Strings.titleNewSwp)
                Task.EditSip -> activity.setTitle(Strings.titleEditSip)
                Task.EditSwp -> activity.setTitle(Strings.titleEditSwp)
            }
        }

        actvScheme = view.findViewById(Ids.actvScheme)
        // Only new plans get scheme suggestions. In edit mode the field is disabled and shows the
        // loaded scheme name.
        if (task == Task.NewSip || task == Task.NewSwp) {
            // The adapter starts without a cursor. The filter query provider supplies one on each
            // text change, and the view binder below fills every view.
            val adapter = SimpleCursorAdapter(
                    context,
                    Layouts.schemeSuggestionItem,
                    null,
                    arrayOf("sc_name", "sc_name", "sc_name"),
                    intArrayOf(Ids.schemeName, Ids.schemeIndicator, Ids.schemeDetails),
                    0
            )

            // The cursor returned here becomes the adapter's cursor for the typed constraint.
            adapter.setFilterQueryProvider { constraint ->
                val context = requireContext()
                val mutualFunds = context.getDatabase().mutualFunds
                mutualFunds.searchSchemes(constraint.toString())
            }

            // Sets the text put into the field when a suggestion is chosen.
            adapter.setCursorToStringConverter { cursor: Cursor? -> cursor!!.getString("sc_name") }

            // Reads columns by index from the search cursor. Returning true tells
            // SimpleCursorAdapter that the view was bound here, so its default text binding is
            // skipped.
            adapter.setViewBinder { view, cursor: Cursor, columnIndex: Int ->
                when (view.id) {
                    Ids.schemeName -> {
                        // Column 3 takes precedence for the name, and column 1 is used when it is
                        // empty.
                        val isIcm: CharSequence = cursor.getString(3)
                        (view as TextView).text = if (isIcm.isEmpty()) cursor.getString(1)
                        else isIcm
                    }
                    Ids.schemeIndicator -> {
                        // The indicator is hidden when column 6 is non-zero.
                        view.visibility = if (cursor.getInt(6) != 0) View.GONE
                        else View.VISIBLE
                    }
                    Ids.schemeDetails -> {
                        // Details join columns 4 and 5 with a bullet. They are shown only when
                        // column 3 and that joined text are both non-empty.
                        val plan: CharSequence = joinWithSeparator('•', cursor.getString(4), cursor.getString(5))
                        val isIcm: CharSequence = cursor.getString(3)
                        if (isIcm.isEmpty() || plan.isEmpty()) {
                            view.visibility = View.GONE
                        } else {
                            (view as TextView).text = plan
                            view.visibility = View.VISIBLE
                        }
                    }
                }
                return@setViewBinder true
            }

            actvScheme.setAdapter(adapter)
            actvScheme.setOnItemClickListener { parent, view, position, id ->
                model.schemeId = id
            }
        } else {
            actvScheme.isEnabled = false
        }

        tilStartDate = view.findViewById(Ids.tilStartDate)
        tilStartDate.setEndIconOnClickListener {
            showDatePicker()
        }
        etStartDate = view.findViewById(Ids.etStartDate)
        // Switches between the dash format while editing and the short format when not editing.
        // Text that does not parse is left as typed.
        etStartDate.setOnFocusChangeListener { v, hasFocus ->
            val editText = v as EditText
            val date = editText.text.toString().parseLocalDateOrNull()
            if (date != null) editText.setText(if (hasFocus) date.formatDashDate()
            else formatShortDate(date))
        }

        actvFrequency = view.findViewById(Ids.actvFrequency)
        actvFrequency.setAdapter(ArrayAdapter.createFromResource(requireContext(), Arrays2.frequencies, Layouts.dropdownItem))
        // Preselects the fourth entry of the frequency array as the default. Passing false to
        // setText avoids opening the dropdown.
        actvFrequency.setListSelection(3)
        actvFrequency.setText(resources.getStringArray(Arrays2.frequencies)[3], false)
        actvFrequency.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Shows the custom days field only for "custom". Any other choice hides it and clears
            // stale days, so submit never sends days for a non-custom frequency.
            override fun afterTextChanged(s: Editable?) {
                val show = s.toString().equals("custom", ignoreCase = true)
                if (show) {
                    tilCustomFrequency.visibility = View.VISIBLE
                } else {
                    tilCustomFrequency.visibility = View.GONE
                    etCustomFrequency.setText(null)
                }
            }
        })

        // The watcher refers to these fields, so they are only read once the user changes the
        // text, after they are assigned here.
        tilCustomFrequency = view.findViewById(Ids.tilCustomFrequency)
        etCustomFrequency = view.findViewById(Ids.etCustomFrequency)

        etNumberOfInstallments = view.findViewById(Ids.etNumberOfInstallments)

        tilAmount = view.findViewById(Ids.tilAmount)
        // Shows the symbol of the Indian currency before the amount.
        tilAmount.prefixText = Currency.getInstance(indiaLocale).symbol
        etAmount = view.findViewById(Ids.etAmount)
        etAmount.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!model.isSaving) submit()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // These observers are tied to the view lifecycle and receive the model's latest values
        // again after recreation.
        model.schemeNameLiveData.observe(viewLifecycleOwner) { setScheme(it) }
        model.planLiveData.observe(viewLifecycleOwner) { bindPlan(it) }
        model.planStatusLiveData.observe(viewLifecycleOwner) { showSaveResult(it) }
    }

    override fun onDestroyView() {
        (actvScheme.adapter as? SimpleCursorAdapter)?.changeCursor(null)
        super.onDestroyView()
    }

    /**
     * Returns false while saving. The snackbar is shown only when a view exists to attach it to.
     */
    fun canLeave(): Boolean {
        if (model.isSaving && view != null) showSnackbar("Please wait")
        return !model.isSaving
    }
}
