/*
 * Starts AddSystematicPlanFragment for one of four tasks: a new SIP or SWP, or editing an existing
 * one. Each builder stores a Task value under the task extra along with the ids that task needs.
 * onCreate then hands all the extras to the fragment as its arguments. Back presses ask the
 * fragment under tag "ASF" before leaving.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.resources.MyActivity

class AddSystematicPlanActivity : MyActivity() {

    companion object {
        /**
         * scId defaults to -1 and is still written, so for a new SIP the fragment always gets an
         * "sc_id" extra.
         */
        fun newSipIntent(context: Context, poId: Long, scId: Long = -1L): Intent {
            val intent = Intent(context, AddSystematicPlanActivity::class.java)
            intent.putExtra(
                "in.synoren.myportfolio.extra.task",
                AddSystematicPlanFragment.Task.NewSip
            )
            intent.putExtra("po_id", poId)
            intent.putExtra("sc_id", scId)
            return intent
        }

        fun newSwpIntent(context: Context, poId: Long, scId: Long): Intent {
            val intent = Intent(context, AddSystematicPlanActivity::class.java)
            intent.putExtra(
                "in.synoren.myportfolio.extra.task",
                AddSystematicPlanFragment.Task.NewSwp
            )
            intent.putExtra("po_id", poId)
            intent.putExtra("sc_id", scId)
            return intent
        }

        /**
         * Edit tasks carry only the record id ("si_id" or "sw_id"), with no portfolio or scheme
         * id.
         */
        fun editSipIntent(context: Context, siId: Long): Intent {
            val intent = Intent(context, AddSystematicPlanActivity::class.java)
            intent.putExtra(
                "in.synoren.myportfolio.extra.task",
                AddSystematicPlanFragment.Task.EditSip
            )
            intent.putExtra("si_id", siId)
            return intent
        }

        fun editSwpIntent(context: Context, swId: Long): Intent {
            val intent = Intent(context, AddSystematicPlanActivity::class.java)
            intent.putExtra(
                "in.synoren.myportfolio.extra.task",
                AddSystematicPlanFragment.Task.EditSwp
            )
            intent.putExtra("sw_id", swId)
            return intent
        }
    }

    // The hosted fragment may veto leaving the screen
    override fun onBackPressed() {
        val fragment =
            supportFragmentManager.findFragmentByTag("ASF") as AddSystematicPlanFragment?
        if (fragment != null && !fragment.canLeave())
            return
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so adding it here again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().also { ft ->
                val fragment = AddSystematicPlanFragment().apply {
                    arguments = intent.extras
                }
                ft.add(android.R.id.content, fragment, "ASF")
            }.commit()
        }
    }
}
