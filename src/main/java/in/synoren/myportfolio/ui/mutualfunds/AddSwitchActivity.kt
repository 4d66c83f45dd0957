/*
 * Shows a MutualFundCalculatorFragment as the screen's whole content and passes the launch
 * intent's extras to it as arguments. The fragment is added once under the tag "ASF", and the back
 * handler finds it by that tag to ask whether leaving is allowed.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.resources.MyActivity

class AddSwitchActivity : MyActivity() {

    companion object {
        /**
         * Both ids are always written, so the fragment's arguments hold "po_id" and "sc_id".
         */
        fun newIntent(context: Context, poId: Long, scId: Long): Intent {
            val intent = Intent(context, AddSwitchActivity::class.java)
            intent.putExtra("po_id", poId)
            intent.putExtra("sc_id", scId)
            return intent
        }
    }

    // Back only leaves when the hosted fragment allows it
    override fun onBackPressed() {
        val fragment =
            supportFragmentManager.findFragmentByTag("ASF") as MutualFundCalculatorFragment?
        if (fragment != null && fragment.checkNotBusy())
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().also { ft ->
                val fragment = MutualFundCalculatorFragment().apply {
                    arguments = intent.extras
                }
                ft.add(android.R.id.content, fragment, "ASF")
            }.commit()
        }
    }
}
