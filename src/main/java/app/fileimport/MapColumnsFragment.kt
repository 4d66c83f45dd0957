/*
 * Lets the user assign the file's columns to the fields Name, Date, Amount, Nav and Units, then
 * moves on in the import flow. The fragment shares ImportViewModel with its activity: it observes
 * columnMapping, fills five dropdowns from that mapping's headers, writes each pick back with
 * setColumnIndex and redraws all five fields from the current mapping. The first-row-is-header
 * checkbox writes straight to the view model and is reset from it after state restore. The import
 * type decides which fields show, which hints and help text appear, and where Next leads.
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
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.fileimport.ImportViewModel.Column
import app.fileimport.ImportViewModel.ColumnMapping
import app.fileimport.ImportViewModel.ImportType
import app.resources.Ids
import app.resources.Layouts
import app.resources.Menus
import app.resources.MyActivity
import app.resources.Strings
import com.google.android.material.textfield.TextInputLayout

/** Implements map columns UI. */
class MapColumnsFragment : Fragment() {

  /**
   * These dropdowns and the checkbox are bound in onViewCreated, so anything touching them before
   * that fails on an uninitialized lateinit.
   */
  private lateinit var actvNameColumn: AutoCompleteTextView
  private lateinit var actvDateColumn: AutoCompleteTextView
  private lateinit var actvAmountColumn: AutoCompleteTextView
  private lateinit var actvNavColumn: AutoCompleteTextView
  private lateinit var actvUnitsColumn: AutoCompleteTextView
  private lateinit var cbFirstRowIsHeader: CheckBox

  /**
   * Scoped to the host activity, so the pick-file screen before this one and the screens after it
   * share the same import state.
   */
  private val viewModel: ImportViewModel by activityViewModels()

  init {
    // Needed so onCreateOptionsMenu is called and the Next and Help clicks reach
    // onOptionsItemSelected.
    setHasOptionsMenu(true)
  }

  private fun showNextScreen() {
    // Skips navigation once the fragment is detached, where parentFragmentManager would throw.
    if (isAdded) {
      val transaction = parentFragmentManager.beginTransaction()
      // Back from the next screen returns here.
      transaction.addToBackStack(null)

      // PPF imports go straight to ExportFragment; the other types go through SymbolMapFragment
      // first.
      if (viewModel.importType == ImportType.PPF) {
        transaction.replace(Ids.fragmentContainer, ExportFragment())
      } else {
        transaction.replace(Ids.fragmentContainer, SymbolMapFragment())
      }

      transaction.commit()
    }
  }

  /**
   * Positive-button handler for the help dialog; the button index is ignored.
   */
  private fun dismissDialog(dialog: DialogInterface, which: Int) {
    dialog.dismiss()
  }

  private fun onFirstRowHeaderToggled(checkBox: CompoundButton, isHeader: Boolean) {
    // Kept in the view model so it outlives view recreation and can be restored in
    // onViewStateRestored.
    viewModel.firstRowIsHeader = isHeader
  }

  private fun onRowsLoaded(mapping: ColumnMapping?) {
    setupColumnAdapters(mapping)
  }

  private fun setupColumnAdapters(mapping: ColumnMapping?) {
    // A null mapping leaves the dropdowns untouched.
    if (mapping == null) {
      return
    }
    // One adapter over the headers is shared by all five dropdowns, so each offers the same
    // choices in the same order.
    val adapter = ArrayAdapter(requireContext(), Layouts.dropdownItem, mapping.headers())

    actvNameColumn.setAdapter(adapter)
    // Each listener captures this mapping instance, so a pick updates the mapping that filled the
    // list even if the LiveData later emits another.
    actvNameColumn.setOnItemClickListener { parent, itemView, position, id ->
      onNameColumnPicked(mapping, parent, itemView, position, id)
    }
    actvDateColumn.setAdapter(adapter)
    actvDateColumn.setOnItemClickListener { parent, itemView, position, id ->
      onDateColumnPicked(mapping, parent, itemView, position, id)
    }
    actvAmountColumn.setAdapter(adapter)
    actvAmountColumn.setOnItemClickListener { parent, itemView, position, id ->
      onAmountColumnPicked(mapping, parent, itemView, position, id)
    }
    actvNavColumn.setAdapter(adapter)
    actvNavColumn.setOnItemClickListener { parent, itemView, position, id ->
      onNavColumnPicked(mapping, parent, itemView, position, id)
    }
    actvUnitsColumn.setAdapter(adapter)
    actvUnitsColumn.setOnItemClickListener { parent, itemView, position, id ->
      onUnitsColumnPicked(mapping, parent, itemView, position, id)
    }
    // Shows the assignments already held by the new mapping.
    showMappedColumns()
  }

  private fun onNameColumnPicked(
      mapping: ColumnMapping,
      parent: AdapterView<*>,
      itemView: View,
      position: Int,
      id: Long
  ) {
    // position is the index of the picked dropdown item, stored as the Name column; the other four
    // handlers follow the same pattern.
    mapping.setColumnIndex(Column.Name, position)
    // Rewrites the fields from the mapping so the shown text is what the mapping stored.
    showMappedColumns()
  }

  private fun onDateColumnPicked(
      mapping: ColumnMapping,
      parent: AdapterView<*>,
      itemView: View,
      position: Int,
      id: Long
  ) {
    mapping.setColumnIndex(Column.Date, position)
    showMappedColumns()
  }

  private fun onAmountColumnPicked(
      mapping: ColumnMapping,
      parent: AdapterView<*>,
      itemView: View,
      position: Int,
      id: Long
  ) {
    mapping.setColumnIndex(Column.Amount, position)
    showMappedColumns()
  }

  private fun onNavColumnPicked(
      mapping: ColumnMapping,
      parent: AdapterView<*>,
      itemView: View,
      position: Int,
      id: Long
  ) {
    mapping.setColumnIndex(Column.Nav, position)
    showMappedColumns()
  }

  private fun onUnitsColumnPicked(
      mapping: ColumnMapping,
      parent: AdapterView<*>,
      itemView: View,
      position: Int,
      id: Long
  ) {
    mapping.setColumnIndex(Column.Units, position)
    showMappedColumns()
  }

  private fun showMappedColumns() {
    // Reads the latest LiveData value rather than a passed mapping; with no value yet, nothing
    // changes.
    val mapping = viewModel.columnMapping.value ?: return

    // false keeps setText from filtering the list and popping up the dropdown.
    actvNameColumn.setText(mapping.columnName(Column.Name), false)
    actvDateColumn.setText(mapping.columnName(Column.Date), false)
    actvAmountColumn.setText(mapping.columnName(Column.Amount), false)
    actvNavColumn.setText(mapping.columnName(Column.Nav), false)
    actvUnitsColumn.setText(mapping.columnName(Column.Units), false)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(Menus.mapColumnsMenu, menu)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(Layouts.mapColumnsFragment, container, false)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == Ids.nextAction) {
      showNextScreen()
      return true
    }
    if (item.itemId == Ids.helpAction) {
      // Help needs an attached context and a known import type; without either, the click is still
      // consumed but no dialog opens.
      val importType = viewModel.importType
      val context = getContext()
      if (context != null && importType != null) {
        val messageId =
            when (importType) {
              // Mutual funds and stocks share one help text; PPF has its own.
              ImportType.MutualFunds -> Strings.mapColumnsHelp
              ImportType.Stocks -> Strings.mapColumnsHelp
              ImportType.PPF -> Strings.mapColumnsHelpPpf
            }
        val builder =
            AlertDialog.Builder(requireContext())
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, ::dismissDialog)
        builder.show()
      }
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onResume() {
    super.onResume()
    // Set on every resume, so the title is right again when back navigation returns here.
    val activity = activity as MyActivity?
    activity?.supportActionBar?.setTitle("Map columns")
  }

  override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
    super.onViewCreated(root, savedInstanceState)

    // Stocks reuse the Units and Nav fields under other hints; PPF hides Units, Nav and Name,
    // leaving only Date and Amount visible.
    if (viewModel.importType == ImportType.Stocks) {
      val header = root.findViewById<TextInputLayout>(Ids.unitsColumnLayout)
      header.hint = getString(Strings.stocksUnitsHint)

      val navHeader = root.findViewById<TextInputLayout>(Ids.navColumnLayout)
      navHeader.hint = getString(Strings.stocksNavHint)
    } else if (viewModel.importType == ImportType.PPF) {
      root.findViewById<TextInputLayout>(Ids.unitsColumnLayout).visibility = View.GONE
      root.findViewById<TextInputLayout>(Ids.navColumnLayout).visibility = View.GONE
      root.findViewById<TextInputLayout>(Ids.nameColumnLayout).visibility = View.GONE
    }

    actvNameColumn = root.findViewById(Ids.nameColumn)
    actvDateColumn = root.findViewById(Ids.dateColumn)
    actvAmountColumn = root.findViewById(Ids.amountColumn)
    actvNavColumn = root.findViewById(Ids.navColumn)
    actvUnitsColumn = root.findViewById(Ids.unitsColumn)
    cbFirstRowIsHeader = root.findViewById(Ids.firstRowIsHeader)
    cbFirstRowIsHeader.setOnCheckedChangeListener { checkBox, isChecked ->
      onFirstRowHeaderToggled(checkBox, isChecked)
    }

    // Tied to viewLifecycleOwner so updates stop with the view, and a new view receives the
    // current mapping when it subscribes.
    viewModel.columnMapping.observe(viewLifecycleOwner) { rows -> onRowsLoaded(rows) }
  }

  override fun onViewStateRestored(savedInstanceState: Bundle?) {
    super.onViewStateRestored(savedInstanceState)
    // Runs after onViewCreated, so the checkbox is bound; the view model value overrides the
    // view's restored state, and the listener then writes that same value back.
    cbFirstRowIsHeader.setChecked(viewModel.firstRowIsHeader)
  }
}
