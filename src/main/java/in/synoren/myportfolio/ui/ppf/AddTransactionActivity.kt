/*
 * Shows an AddTransactionFragment over the whole content area and passes it the launching intent's
 * extras as its arguments, including the tip_po_id that newIntent stores. Back presses go through
 * only when that fragment is found by its tag and its canSubmit returns true.
 */
package `in`.synoren.myportfolio.ui.ppf

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.ppf.AddTransactionFragment
import app.resources.MyActivity

class AddTransactionActivity : MyActivity() {

    override fun onBackPressed() {
        val f = supportFragmentManager.findFragmentByTag("AIRF") as AddTransactionFragment?
        if (f != null && f.canSubmit())
            super.onBackPressed()
        return
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation; after recreation the fragment manager restores the tagged
        // fragment itself, so adding it again here would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {
                add(android.R.id.content, AddTransactionFragment().apply {
                    arguments = this@AddTransactionActivity.intent.extras
                }, "AIRF")
            }.commit()
        }
    }

    companion object {
        fun newIntent(
            context: Context,
            tipPoId: Long
        ): Intent = Intent(context, AddTransactionActivity::class.java).apply {
            putExtra("tip_po_id", tipPoId)
        }
    }
}
