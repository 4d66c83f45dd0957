/*
 * Shows an editable row for each imported name so the user can link it to a mutual fund scheme or
 * a stock symbol from the local database. The shared ImportViewModel supplies the mode and a
 * LiveData of name-to-code mappings. Each time that LiveData emits, handleResult rebuilds the
 * rows. Picking a suggestion writes its code back into the delivered map under the imported name.
 * The menu opens ExportFragment or shows mode-specific help.
 */
package app.fileimport

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.SimpleCursorAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.activityViewModels
import app.portfolio.getDatabase
import app.resources.Animators
import app.resources.Dimens
import app.resources.Ids
import app.resources.Layouts
import app.resources.MyActivity
import app.resources.Strings
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout

class SymbolMapFragment : Fragment() {

    /**
     * Scoped to the activity, so the mode and mappings are shared with the other import screens in
     * the same activity.
     */
    private val viewModel: ImportViewModel by activityViewModels()

    /**
     * Container for the mapping rows, assigned in onViewCreated before the observer is registered.
     */
    private lateinit var layout: LinearLayout

    /**
     * Vertical margin in pixels applied above and below each row, read once in onCreate.
     */
    private var margin: Int = 0

    init {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    /**
     * The isAdded check skips the transaction when the fragment is detached, since
     * parentFragmentManager would throw then.
     */
    private fun openSearchFragment() {
        if (isAdded) {
            @Suppress("DEPRECATION")
            val ft: FragmentTransaction = parentFragmentManager.beginTransaction()
            // Adding to the back stack lets the back button return to this mapping screen.
            ft.addToBackStack(null)
            with(ExportFragment()) { ft.replace(Ids.fragmentContainer, this).commit() }
        }
    }

    private fun dismissDialog(dialog: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) {
        dialog.dismiss()
    }

    /**
     * Takes each entry as imported name to chosen code, where an empty value means nothing is
     * chosen yet.
     */
    private fun handleResult(mappings: MutableMap<String, String>?) {
        // Clears the previous rows so a new emission of the mappings does not append duplicates.
        layout.removeAllViewsInLayout()
        layout.removeAllViews()
        if (!mappings.isNullOrEmpty()) {
            val mode = viewModel.getMode()
            with(layout.context) {
                val inflater: LayoutInflater = LayoutInflater.from(this)
                for ((key, value) in mappings) {
                    val adapter: SimpleCursorAdapter =
                        if (mode == ImportViewModel.Mode.MutualFunds) {
                            SimpleCursorAdapter(
                                this,
                                Layouts.dropdownItem,
                                null,
                                arrayOf("sc_name"),
                                intArrayOf(android.R.id.text1),
                                0
                            ).also {
                                // Runs a database search with the typed text each time the widget
                                // filters, and the returned cursor becomes the dropdown content.
                                it.setFilterQueryProvider { name ->
                                    getDatabase().mutualFunds.searchSchemes(
                                        name.toString()
                                    )
                                }
                                // Sets the text put into the field when a suggestion is picked.
                                it.setCursorToStringConverter {
                                    it.getString(it.getColumnIndexOrThrow("sc_name"))
                                }
                            }
                        } else {
                            SimpleCursorAdapter(
                                this,
                                Layouts.dropdownItem,
                                null,
                                arrayOf("st_name"),
                                intArrayOf(android.R.id.text1),
                                0
                            ).also {
                                it.setFilterQueryProvider { name ->
                                    getDatabase().stocks.searchStocks(name.toString())
                                }
                                it.setCursorToStringConverter {
                                    it.getString(it.getColumnIndexOrThrow("st_name"))
                                }
                            }
                        }

                    (inflater.inflate(Layouts.mappingInput, null) as TextInputLayout).also {
                        it.hint = key
                        (it.findViewWithTag<MaterialAutoCompleteTextView>("actv")).let { view ->
                            view.setAdapter(adapter)
                            view.onItemClickListener = AdapterView.OnItemClickListener {
                                _, _, position, _ ->
                                val cursor = adapter.cursor
                                // The cursor belongs to the adapter, so its position is saved here
                                // and restored after the read.
                                val current = cursor.position
                                cursor.moveToPosition(position)
                                // Records sc_code for funds or st_symbol for stocks in the shared
                                // map, replacing any earlier choice for this name.
                                mappings[key] = if (mode == ImportViewModel.Mode.MutualFunds) {
                                    cursor.getString(cursor.getColumnIndexOrThrow("sc_code"))
                                } else {
                                    cursor.getString(cursor.getColumnIndexOrThrow("st_symbol"))
                                }
                                cursor.moveToPosition(current)
                            }
                            // For an unmapped name, the search is seeded with its words longer
                            // than two characters. Splitting on spaces and hyphens turns "ICICI
                            // Pru G-Sec Fund" into "ICICI Pru Sec Fund ", which drops "G" and
                            // keeps a trailing space.
                            if (value.isEmpty()) {
                                // Pre-fill the search with the longer words of the imported name
                                StringBuilder().let { b ->
                                    for (name in key.split(Regex("[ -]"))) {
                                        if (name.length > 2) {
                                            b.append(name)
                                            b.append(" ")
                                        }
                                    }
                                    view.setText(b.toString())
                                }
                            } else {
                                // An already mapped row shows the imported name itself, not the
                                // stored code.
                                view.setText(key)
                            }
                            // Setting text on an auto-complete field can start filtering and open
                            // the dropdown, so it is closed until the user types.
                            view.dismissDropDown()
                        }
                        it.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).also { params -> params.setMargins(0, margin, 0, margin) }
                    }.also { layout.addView(it) }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Done here so the value is ready before any rows are built.
        margin = resources.getDimensionPixelSize(Dimens.itemMargin)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(Animators.symbolMap, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(Layouts.fragmentSymbolMap, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == Ids.actionSearch) {
            openSearchFragment()
            return true
        }
        if (item.itemId == Ids.actionHelp) {
            // The dialog needs a context, so nothing is shown while the fragment is detached, but
            // the item still counts as handled.
            if (context != null) {
                val mode = viewModel.getMode()
                AlertDialog
                    .Builder(requireContext())
                    .setMessage(if (mode == ImportViewModel.Mode.MutualFunds) Strings.mutualFundsMappingHelp else Strings.stocksMappingHelp)
                    .setPositiveButton(android.R.string.ok, this::dismissDialog)
                    .show()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        (activity as MyActivity?).also {
            if (viewModel.getMode() == ImportViewModel.Mode.MutualFunds) {
                @Suppress("DEPRECATION")
                it?.supportActionBar?.setTitle("Map schemes names")
            } else {
                @Suppress("DEPRECATION")
                it?.supportActionBar?.setTitle("Map stocks names")
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layout = view.findViewById(Ids.mappingsLayout)
        // Tied to the view lifecycle so no rows are built into a destroyed view. The layout must
        // already be assigned because LiveData can deliver its current value at once.
        viewModel.getMappings().observe(viewLifecycleOwner, this::handleResult)
    }
}
