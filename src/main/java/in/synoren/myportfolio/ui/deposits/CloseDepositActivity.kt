/*
 * Hosts the deposit-closing fragment full screen. The intent's "deposit_id" extra is passed to the
 * fragment as its arguments, and canDismiss is checked on back so the fragment can block leaving.
 */
package `in`.synoren.myportfolio.ui.deposits

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.ui.deposits.CloseDepositFragment
import app.resources.MyActivity

class CloseDepositActivity : MyActivity() {
  override fun onBackPressed() {
    val d = supportFragmentManager.findFragmentByTag("deposits.Close") as CloseDepositFragment?
    if (d == null || d.canDismiss()) {
      super.onBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This is skipped on recreation, because the fragment manager restores the fragment under its
    // tag.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction().apply {
        add(android.R.id.content, CloseDepositFragment().also { fragment ->
          fragment.arguments = intent.extras
        }, "deposits.Close")
      }.commit()
    }
  }

  companion object {
    fun newCloseDepositIntent(context: Context, id: Long): Intent =
        Intent(context, CloseDepositActivity::class.java)
            .putExtra("deposit_id", id)
  }

}
