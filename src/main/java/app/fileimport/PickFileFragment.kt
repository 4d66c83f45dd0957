/*
 * Starts the import flow by letting the user pick a document for one of three import types and
 * handing it to the shared ImportViewModel. Each button launches the system document picker with
 * its own request code; onActivityResult turns that code back into an ImportType, passes the
 * chosen URI to loadFile and pushes MapColumnsFragment.
 */
package app.fileimport

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.fileimport.ImportViewModel.ImportType
import app.resources.Ids
import app.resources.Layouts
import app.resources.MyActivity
import backup.csv.Csv

/** Implements pick file UI. */
class PickFileFragment : Fragment() {
  /**
   * The request code is the only record of which button opened the picker, so the three values
   * must stay distinct.
   */
  private val requestCodeMutualFunds = 101
  private val requestCodeStocks = 102
  private val requestCodePpf = 103
  /**
   * Activity-scoped so MapColumnsFragment works on the same view model this screen loads the file
   * into.
   */
  private val viewModel: ImportViewModel by activityViewModels()

  init {
    setHasOptionsMenu(true)
  }

  private fun showMapColumnsScreen() {
    // Skips navigation if the fragment was detached while the picker was open.
    if (isAdded) {
      val transaction = parentFragmentManager.beginTransaction()
      transaction.addToBackStack(null)
      transaction.replace(Ids.fragmentContainer, MapColumnsFragment())
      transaction.commit()
    }
  }

  private fun launchPickerMutualFunds(button: View) {
    val intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, Csv.getMimeTypes())
    startActivityForResult(intent, requestCodeMutualFunds)
  }

  private fun launchPickerStocks(button: View) {
    val intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, Csv.getMimeTypes())
    startActivityForResult(intent, requestCodeStocks)
  }

  private fun launchPickerPpf(button: View) {
    val intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, Csv.getMimeTypes())
    startActivityForResult(intent, requestCodePpf)
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(Layouts.pickFileFragment, container, false)
  }

  override fun onResume() {
    super.onResume()
    val activity = activity as MyActivity?
    activity?.supportActionBar?.setTitle("Select file")
  }

  override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
    val mfButton = root.findViewById<View>(Ids.mutualFundsButton)
    mfButton.setOnClickListener { launchPickerMutualFunds(it) }
    val stockButton = root.findViewById<View>(Ids.stocksButton)
    stockButton.setOnClickListener { launchPickerStocks(it) }
    val ppfButton = root.findViewById<View>(Ids.ppfButton)
    ppfButton.setOnClickListener { launchPickerPpf(it) }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
    // Cancelled picks and results for codes not started here go to the default handling and change
    // nothing.
    if (resultCode != Activity.RESULT_OK ||
        (requestCode != requestCodeMutualFunds &&
            requestCode != requestCodeStocks &&
            requestCode != requestCodePpf)
    ) {
      super.onActivityResult(requestCode, resultCode, resultData)
      return
    }

    val uri = resultData?.data
    // A successful result without a URI ends quietly, leaving this screen in place.
    if (uri == null) {
      return
    }

    // else covers requestCodePpf, the only code left after the check above.
    val importType =
        when (requestCode) {
          requestCodeMutualFunds -> ImportType.MutualFunds
          requestCodeStocks -> ImportType.Stocks
          else -> ImportType.PPF
        }
    // loadFile gets the URI and type before MapColumnsFragment is pushed, so that screen starts
    // from the updated view model.
    viewModel.loadFile(uri, importType)
    showMapColumnsScreen()
  }
}
