/*
 * Starts AddTransactionFragment to add or edit one of four transaction kinds: dividend payout,
 * dividend reinvestment, investment and redemption. The companion builders put a Task value under
 * the task extra. For new entries they add portfolio and scheme ids, and for edits a transaction
 * id. onCreate passes the whole extras bundle to the fragment as arguments and adds it under tag
 * "AIRF", which the back handler later uses to find it.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.resources.MyActivity

class AddTransactionActivity : MyActivity() {

    companion object {
        /**
         * The new-entry builders other than investment write both "po_id" and "sc_id" whatever
         * scId holds.
         */
        fun newDividendPayoutIntent(context: Context, poId: Long, scId: Long): Intent {
            val intent = Intent(context, AddTransactionActivity::class.java)
            intent.putExtra(
                "in.synoren.myportfolio.extra.task",
                AddTransactionFragment.Task.NewDividendPayout
            )
            intent.putExtra("po_id", poId)
            intent.putExtra("sc_id", scId)
            return intent
        }

        fun newDividendReinvestmentIntent(context: Context, poId: Long, scId: Long): Intent {
            val intent = Intent(context, AddTransactionActivity::class.java)
            intent.putExtra(
                "in.synoren.myportfolio.extra.task",
                AddTransactionFragment.Task.NewDividendReinvestment
            )
            intent.putExtra("po_id", poId)
            intent.putExtra("sc_id", scId)
            return intent
        }

        /**
         * Only this builder may leave out "sc_id". With a scId of -1 the arguments have no scheme
         * key at all, while any other value, such as 42, is stored as given.
         */
        fun newInvestmentIntent(context: Context, poId: Long, scId: Long): Intent {
            val intent = Intent(context, AddTransactionActivity::class.java)
            intent.putExtra(
                "in.synoren.myportfolio.extra.task",
                AddTransactionFragment.Task.NewInvestment
            )
            intent.putExtra("po_id", poId)
            // -1 means no scheme preselected
            if (scId != -1L)
                intent.putExtra("sc_id", scId)
            return intent
        }

        fun newRedemptionIntent(context: Context, poId: Long, scId: Long): Intent {
            val intent = Intent(context, AddTransactionActivity::class.java)
            intent.putExtra(
                "in.synoren.myportfolio.extra.task",
                AddTransactionFragment.Task.NewRedemption
            )
            intent.putExtra("po_id", poId)
            intent.putExtra("sc_id", scId)
            return intent
        }

        /**
         * Edit builders set only "tr_id"; the Task value is what tells the fragment which kind of
         * transaction it is editing.
         */
        fun editDividendPayoutIntent(context: Context, trId: Long): Intent {
            val intent = Intent(context, AddTransactionActivity::class.java)
            intent.putExtra(
                "in.synoren.myportfolio.extra.task",
                AddTransactionFragment.Task.EditDividendPayout
            )
            intent.putExtra("tr_id", trId)
            return intent
        }

        fun editDividendReinvestmentIntent(context: Context, trId: Long): Intent {
            val intent = Intent(context, AddTransactionActivity::class.java)
            intent.putExtra(
                "in.synoren.myportfolio.extra.task",
                AddTransactionFragment.Task.EditDividendReinvestment
            )
            intent.putExtra("tr_id", trId)
            return intent
        }

        fun editInvestmentIntent(context: Context, trId: Long): Intent {
            val intent = Intent(context, AddTransactionActivity::class.java)
            intent.putExtra(
                "in.synoren.myportfolio.extra.task",
                AddTransactionFragment.Task.EditInvestment
            )
            intent.putExtra("tr_id", trId)
            return intent
        }

        fun editRedemptionIntent(context: Context, trId: Long): Intent {
            val intent = Intent(context, AddTransactionActivity::class.java)
            intent.putExtra(
                "in.synoren.myportfolio.extra.task",
                AddTransactionFragment.Task.EditRedemption
            )
            intent.putExtra("tr_id", trId)
            return intent
        }
    }

    // Back only leaves when the hosted fragment allows it
    override fun onBackPressed() {
        // This tag must match the one used in onCreate, or the lookup returns null.
        val fragment =
            supportFragmentManager.findFragmentByTag("AIRF") as AddTransactionFragment?
        if (fragment != null && fragment.checkNotBusy()) super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved state means the fragment manager is already restoring the fragment, so it is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().also { ft ->
                val fragment = AddTransactionFragment().apply {
                    arguments = intent.extras
                }
                ft.add(android.R.id.content, fragment, "AIRF")
            }.commit()
        }
    }
}
