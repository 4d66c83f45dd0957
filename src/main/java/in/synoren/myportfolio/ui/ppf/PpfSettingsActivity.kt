/*
 * Shows a PpfSettingsFragment, tagged "ppf.Settings", for the account id that newIntent stores
 * under the tip_po_id extra.
 */
package `in`.synoren.myportfolio.ui.ppf

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.resources.MyActivity

class PpfSettingsActivity : MyActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // Reads the same key newIntent writes; an intent without that extra yields -1.
            val tipPoId = intent.getLongExtra("tip_po_id", -1L)
            val f = PpfSettingsFragment.newInstance(tipPoId)
            supportFragmentManager.beginTransaction().apply {
                add(android.R.id.content, f, "ppf.Settings")
            }.commit()
        }
    }

    companion object {
        fun newIntent(context: Context, ppfId: Long): Intent =
            Intent(context, PpfSettingsActivity::class.java)
                .putExtra("tip_po_id", ppfId)
    }
}
