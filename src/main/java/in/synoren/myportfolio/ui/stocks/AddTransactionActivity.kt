/*
 * Hosts the screen for entering or editing a stock transaction. The activity places an
 * AddTransactionFragment in its content view, passes it the launching intent's extras as
 * arguments, and asks that fragment before letting the back key close the screen. The companion
 * builds the launching intent for each Task value. Intents for new entries carry po_id and st_id,
 * intents for edits carry only ts_id, and every intent stores the task under the same key that
 * AddTransactionModel reads.
 */
package `in`.synoren.myportfolio.ui.stocks

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.resources.MyActivity

class AddTransactionActivity : MyActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is added only on first creation. After a configuration change the fragment
        // manager restores the existing one under the same tag, so adding it again would stack a
        // second copy.
        if (savedInstanceState == null) {
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            val frag = AddTransactionFragment()
            frag.arguments = intent.extras
            // onBackPressed looks the fragment up by the tag "AIRF", so the two strings must
            // match.
            ft.add(android.R.id.content, frag, "AIRF")
            ft.commit()
        }
    }

    /**
     * Back closes the screen only when the tagged fragment exists and reports canNavigateAway.
     * Otherwise the press is consumed and nothing happens.
     */
    override fun onBackPressed() {
        val frag = supportFragmentManager.findFragmentByTag("AIRF") as AddTransactionFragment?
        if (frag != null && frag.canNavigateAway)
            super.onBackPressed()
    }

    companion object IntentFactory {
        /**
         * stockId defaults to -1, meaning no stock is chosen, and in that case st_id is left out
         * of the intent. The sale, bonus and dividend builders always put st_id.
         */
        fun newPurchaseIntent(context: Context, poId: Long, stockId: Long = -1): Intent =
            Intent(context, AddTransactionActivity::class.java).apply {
                putExtra("in.synoren.myportfolio.extra.task", AddTransactionFragment.Task.NewPurchase)
                putExtra("po_id", poId)
                if (stockId != -1L)
                    putExtra("st_id", stockId)
            }

        fun editPurchaseIntent(context: Context, transactionId: Long): Intent =
            Intent(context, AddTransactionActivity::class.java).apply {
                putExtra("in.synoren.myportfolio.extra.task", AddTransactionFragment.Task.EditPurchase)
                putExtra("ts_id", transactionId)
            }

        fun newSaleIntent(context: Context, poId: Long, stockId: Long): Intent =
            Intent(context, AddTransactionActivity::class.java).apply {
                putExtra("in.synoren.myportfolio.extra.task", AddTransactionFragment.Task.NewSale)
                putExtra("po_id", poId)
                putExtra("st_id", stockId)
            }

        fun editSaleIntent(context: Context, transactionId: Long): Intent =
            Intent(context, AddTransactionActivity::class.java).apply {
                putExtra("in.synoren.myportfolio.extra.task", AddTransactionFragment.Task.EditSale)
                putExtra("ts_id", transactionId)
            }

        fun newBonusIssueIntent(context: Context, poId: Long, stockId: Long): Intent =
            Intent(context, AddTransactionActivity::class.java).apply {
                putExtra("in.synoren.myportfolio.extra.task", AddTransactionFragment.Task.NewBonusIssue)
                putExtra("po_id", poId)
                putExtra("st_id", stockId)
            }

        fun editBonusIssueIntent(context: Context, transactionId: Long): Intent =
            Intent(context, AddTransactionActivity::class.java).apply {
                putExtra("in.synoren.myportfolio.extra.task", AddTransactionFragment.Task.EditBonusIssue)
                putExtra("ts_id", transactionId)
            }

        fun newDividendIntent(context: Context, poId: Long, stockId: Long): Intent =
            Intent(context, AddTransactionActivity::class.java).apply {
                putExtra("in.synoren.myportfolio.extra.task", AddTransactionFragment.Task.NewDividend)
                putExtra("po_id", poId)
                putExtra("st_id", stockId)
            }

        fun editDividendIntent(context: Context, transactionId: Long): Intent =
            Intent(context, AddTransactionActivity::class.java).apply {
                putExtra("in.synoren.myportfolio.extra.task", AddTransactionFragment.Task.EditDividend)
                putExtra("ts_id", transactionId)
            }
    }
}
