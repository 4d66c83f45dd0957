/*
 * Shows the result of preparing an import file, lets the user choose a target portfolio, and hands
 * the file back to the calling activity. The file summary and the chosen portfolio live in an
 * ImportViewModel shared at activity scope. The portfolio list comes from a fragment-scoped
 * PortfolioViewModel that reloads from the database whenever its ChangeObserver fires. Picking an
 * entry in the spinner passes that portfolio's uuid to the shared model, and the export menu item
 * then sets the activity result and finishes.
 */
package app.fileimport

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras

import app.dialogs.AddPortfolioDialog
import app.format.getApplicationContext
import app.portfolio.ChangeObserver
import app.portfolio.getDatabase
import app.resources.Ids
import app.resources.KeyedLiveData
import app.resources.Layouts
import app.resources.Menus
import app.resources.MyActivity
import app.resources.Plurals
import app.resources.Strings

class ExportFragment : Fragment() {


    /**
     * Always yields this fragment, so the portfolio view model below is kept in the fragment's own
     * store and is cleared along with the fragment.
     */
    private val ownerLazy = lazy(LazyThreadSafetyMode.NONE) { this }
    /**
     * Uses the activity's store, so every fragment of the same activity that asks for an
     * ImportViewModel gets this same instance, and the summary outlives this fragment.
     */
    private val exportViewModelLazy = createViewModelLazy(
        ImportViewModel::class,
        {requireActivity().viewModelStore},
        {requireActivity().defaultViewModelCreationExtras},
        {requireActivity().defaultViewModelProviderFactory}
    )
    private val portfolioViewModelLazy = createViewModelLazy(
        PortfolioViewModel::class,
        {ownerLazy.value.viewModelStore},
        {(ownerLazy.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty},
        {(ownerLazy.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory ?: defaultViewModelProviderFactory}
    )
    private val exportViewModel by exportViewModelLazy
    private val portfolioViewModel by portfolioViewModelLazy

    private lateinit var tvDescription1: TextView
    private lateinit var tvDescription2: TextView
    private lateinit var tvDescription3: TextView
    private lateinit var portfolioAdapter: ArrayAdapter<String>

    /**
     * Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for this
     * fragment.
     */
    init {
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inf: LayoutInflater, con: ViewGroup?, bun: Bundle?): View {
        return inf.inflate(Layouts.fragmentSummary, con, false)
    }

    override fun onCreateOptionsMenu(m: Menu, inf: MenuInflater) {
        super.onCreateOptionsMenu(m, inf)
        inf.inflate(Menus.summary, m)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true even when exportSelectedFile finds nothing to export.
        if (item.itemId == Ids.actionExport) {
            exportSelectedFile()
            return true
        }
        if (item.itemId == Ids.actionHelp) {
            // The help item counts as handled even when no dialog is shown because context is null.
            if (context != null) {
                AlertDialog.Builder(requireContext())
                    .setMessage(Strings.summaryHelp)
                    .setPositiveButton(android.R.string.ok) { d, _ -> d.dismiss() }
                    .show()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, bun: Bundle?) {
        super.onViewCreated(view, bun)
        tvDescription1 = view.findViewById(Ids.tvDescription1)
        tvDescription2 = view.findViewById(Ids.tvDescription2)
        tvDescription3 = view.findViewById(Ids.tvDescription3)

        // portfolio
        portfolioAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            ArrayList()
        )
        // Spinner positions line up with indices in portfolioViewModel.portfolios, because
        // updatePortfolioSpinner adds names in list order.
        view.findViewById<Spinner>(Ids.spinnerPortfolio).apply {
            adapter = portfolioAdapter
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val portfolios = portfolioViewModel.portfolios.value
                    // Ignores callbacks that come before the list has loaded or that carry a stale
                    // position, for example position 3 when only 2 portfolios remain.
                    if (portfolios != null && position >= 0 && position < portfolios.size) {
                        exportViewModel.selectPortfolio(portfolios[position].uuid)
                    }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        // This listener does not refresh the spinner; the list only changes when the portfolios
        // LiveData emits.
        view.findViewById<Button>(Ids.btnAddPortfolio).setOnClickListener {
            AddPortfolioDialog().show(parentFragmentManager, "add_portfolio_dialog")
        }
        portfolioViewModel.portfolios.observe(viewLifecycleOwner) { list ->
            updatePortfolioSpinner(list)
        }
        // portfolio
    }

    override fun onViewStateRestored(bun: Bundle?) {
        super.onViewStateRestored(bun)

        // Runs after onViewCreated for each new view, and the observer is bound to
        // viewLifecycleOwner, so observers from earlier views are removed rather than stacked.
        exportViewModel.summary.observe(viewLifecycleOwner) { summary ->
            updateSummaryTexts(summary)
        }

    }

    override fun onResume() {
        super.onResume()
        (activity as MyActivity?)?.supportActionBar?.setTitle("Summary")
    }

    // portfolio
    private fun updatePortfolioSpinner(list: List<Portfolio2>) {
        // clear() runs while notify-on-change is still enabled and so notifies once. Turning it
        // off next stops each add from notifying; ArrayAdapter.notifyDataSetChanged turns it back
        // on.
        portfolioAdapter.clear()
        portfolioAdapter.setNotifyOnChange(false)
        list.forEach { portfolioAdapter.add(it.name) }
        portfolioAdapter.notifyDataSetChanged()
    }
    // portfolio



    private fun updateSummaryTexts(summary: ImportViewModel.Summary?) {
        // A null summary leaves the current texts and visibility as they are.
        summary ?: return
        // The count is passed twice: once to pick the plural form and once as the format argument,
        // so entryCount 1 selects the singular string showing 1.
        tvDescription1.text = resources.getQuantityString(
            Plurals.summaryDescription1,
            summary.entryCount,
            summary.entryCount,
        )
        tvDescription1.visibility = View.VISIBLE
        tvDescription2.text = resources.getQuantityString(
            Plurals.summaryDescription2,
            summary.skippedCount,
            summary.skippedCount,
        )
        // The entry line is always shown, while the skipped and error lines appear only for counts
        // above zero; skippedCount 0 hides this line.
        tvDescription2.visibility = if (summary.skippedCount > 0) View.VISIBLE else View.GONE
        tvDescription3.text = resources.getQuantityString(
            Plurals.summaryDescription3,
            summary.errorCount,
            summary.errorCount,
        )
        tvDescription3.visibility = if (summary.errorCount > 0) View.VISIBLE else View.GONE
    }

    // portfolio
    class PortfolioViewModel(application: Application) : AndroidViewModel(application) {
        /**
         * The loader receives the key passed to load, which here is always the application
         * context.
         */
        val portfolios = KeyedLiveData<Context, List<Portfolio2>>(viewModelScope) { queryPortfolios(it) }

        /**
         * Each change notification reloads the list. The observer is registered against the
         * application context, so onCleared must unregister it.
         */
        private val portfolioObserver = ChangeObserver(getApplicationContext()) { portfolios.load(getApplicationContext()) }

        init { portfolios.load(getApplicationContext()) }

        private fun queryPortfolios(context: Context): List<Portfolio2> {
            val list = mutableListOf<Portfolio2>()
            val cursor = context.getDatabase().portfolios.queryPortfolioNames()
            // use closes the cursor even when getColumnIndexOrThrow throws because a column is
            // missing.
            cursor.use {
                val idIndex = it.getColumnIndexOrThrow("po_id")
                val uuidIndex = it.getColumnIndexOrThrow("po_uuid")
                val nameIndex = it.getColumnIndexOrThrow("po_name")
                while (it.moveToNext()) {
                    val portfolio = Portfolio2(
                        it.getLong(idIndex),
                        it.getString(uuidIndex),
                        it.getString(nameIndex)
                    )
                    list.add(portfolio)
                }
            }
            return list
        }

        override fun onCleared() {
            super.onCleared()
            portfolioObserver.unregister()
        }
    }

    /**
     * uuid is what a spinner selection sends to the shared model, and name is the text shown in
     * the spinner.
     */
    class Portfolio2(private val id: Long, val uuid: String, val name: String)
    // portfolio

    private fun exportSelectedFile() {
        val summary = exportViewModel.summary.value
        /**
         * Nothing happens unless the fragment is attached and the summary has loaded with at least
         * one entry and a file.
         */
        if (activity != null && summary != null && summary.entryCount > 0 && summary.file != null) {
            val activity = requireActivity()
            // Uri.fromFile produces a file-scheme URI from the summary's file path, which the
            // caller reads from the result intent's data.
            activity.setResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(summary.file)))
            activity.finish()
        }

    }

}
