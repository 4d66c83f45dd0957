/*
 * Hosts AddTransactionFragment for SGB purchases and sales and builds the intents that open it.
 * The companion factories put a task extra plus either portfolio and stock ids (new transactions)
 * or a transaction id (edits). The fragment reads these because onCreate passes the whole extras
 * bundle to it as its arguments. The fragment is added under the tag "sgb.Add", and onBackPressed
 * looks up that same tag to block leaving while the fragment is not idle.
 */
package `in`.synoren.myportfolio.ui.sgb

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.resources.MyActivity

class AddTransactionActivity : MyActivity() {

    companion object {
        /**
         * When the caller passes no stock id, stockId defaults to -1 and is still put as an extra.
         */
        fun createNewPurchaseIntent(context: Context, portfolioId: Long, stockId: Long = -1): Intent {
            return Intent(context, AddTransactionActivity::class.java).apply {
                putExtra("in.synoren.myportfolio.extra.task", AddTransactionFragment.Task.NewPurchase)
                putExtra("in.synoren.myportfolio.extra.portfolio_id", portfolioId)
                putExtra("in.synoren.myportfolio.extra.stock_id", stockId)
            }
        }

        /**
         * Unlike a new purchase, a new sale has no default, so the caller must always name the
         * stock.
         */
        fun createNewSaleIntent(context: Context, portfolioId: Long, stockId: Long): Intent {
            return Intent(context, AddTransactionActivity::class.java).apply {
                putExtra("in.synoren.myportfolio.extra.task", AddTransactionFragment.Task.NewSale)
                putExtra("in.synoren.myportfolio.extra.portfolio_id", portfolioId)
                putExtra("in.synoren.myportfolio.extra.stock_id", stockId)
            }
        }

        /**
         * Edit intents carry only the task and the transaction id, with no portfolio or stock
         * extras.
         */
        fun createEditPurchaseIntent(context: Context, transactionId: Long): Intent {
            return Intent(context, AddTransactionActivity::class.java).apply {
                putExtra("in.synoren.myportfolio.extra.task", AddTransactionFragment.Task.EditPurchase)
                putExtra("in.synoren.myportfolio.extra.transaction_id", transactionId)
            }
        }

        fun createEditSaleIntent(context: Context, transactionId: Long): Intent {
            return Intent(context, AddTransactionActivity::class.java).apply {
                putExtra("in.synoren.myportfolio.extra.task", AddTransactionFragment.Task.EditSale)
                putExtra("in.synoren.myportfolio.extra.transaction_id", transactionId)
            }
        }
    }

    override fun onBackPressed() {
        // The tag must match the one used in onCreate; the nullable cast yields null when no
        // fragment has that tag.
        val fragment = supportFragmentManager.findFragmentByTag("sgb.Add") as AddTransactionFragment?
        if (fragment != null && !fragment.isIdle()) return
        // Reached when there is no fragment or the fragment reports idle.
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a duplicate on top.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, AddTransactionFragment().apply { arguments = intent.extras }, "sgb.Add")
                .commit()
        }
    }
}
