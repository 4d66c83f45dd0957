/*
 * Hosts the deposit-entry fragment full screen and builds the intents that open it. Each companion
 * factory packs an id, plus a deposit type for the typed variants, into extras. onCreate hands
 * those extras unchanged to the fragment as its arguments. onBackPressed finds that fragment again
 * by the shared tag "deposits.Add" to ask whether leaving is allowed.
 */
package `in`.synoren.myportfolio.ui.deposits

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.ui.deposits.AddDepositFragment
import app.portfolio.DepositTable
import app.resources.MyActivity

class AddDepositActivity : MyActivity() {
  override fun onBackPressed() {
    // Back is swallowed when the fragment says it cannot navigate back; if no fragment is under
    // the tag, default back handling runs.
    val d = supportFragmentManager.findFragmentByTag("deposits.Add") as AddDepositFragment?
    if (d == null || d.canNavigateBack()) {
      super.onBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // After recreation the fragment manager restores the fragment itself, so adding it only on a
    // fresh start avoids a second copy under the same tag.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction().apply {
        add(android.R.id.content, AddDepositFragment().also { fragment ->
          fragment.arguments = intent.extras
        }, "deposits.Add")
      }.commit()
    }
  }

  companion object {
    fun newDepositIntent(context: Context, id: Long): Intent =
        Intent(context, AddDepositActivity::class.java)
            .putExtra("deposit_id", id)


    fun newNscIntent(context: Context, id: Long): Intent =
        Intent(context, AddDepositActivity::class.java)
            .putExtra("deposit_po_id", id)
            .putExtra("deposit_type", DepositTable.DepositType.NSC)

    fun newFixedDepositIntent(context: Context, id: Long): Intent =
        Intent(context, AddDepositActivity::class.java)
            .putExtra("deposit_po_id", id)
            .putExtra("deposit_type", DepositTable.DepositType.FD)

    fun newFrsbIntent(context: Context, id: Long): Intent =
        Intent(context, AddDepositActivity::class.java)
            .putExtra("deposit_po_id", id)
            .putExtra("deposit_type", DepositTable.DepositType.FRSB_2020_TAXABLE)

    fun newRecurringDepositIntent(context: Context, id: Long): Intent =
        Intent(context, AddDepositActivity::class.java)
            .putExtra("deposit_po_id", id)
            .putExtra("deposit_type", DepositTable.DepositType.RD)
  }

}
