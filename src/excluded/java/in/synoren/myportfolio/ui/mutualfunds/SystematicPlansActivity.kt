/*
 * Hosts SystematicPlansFragment as the whole screen content. The launching intent's extras are
 * passed on as the fragment's arguments, and createIntent puts the "po_id" extra into them.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.content.Context
import android.content.Intent
import android.os.Bundle
import fragments.SystematicPlansFragment
import base.BaseActivity

class SystematicPlansActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the fragment manager restores the existing fragment, so a fresh one is
        // added only on first creation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {
                val fragment = SystematicPlansFragment()
                fragment.arguments = intent.extras
                replace(android.R.id.content, fragment)
                commit()
            }
        }
    }

    companion object {
        fun createIntent(context: Context, poId: Long) =
            Intent(context, SystematicPlansActivity::class.java).apply {
                putExtra("po_id", poId)
            }
    }

}
