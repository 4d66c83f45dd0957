/*
 * Holds the list shown for one PPF policy's transactions as Compose state and fills it from the
 * database. loadList reads the policy's transaction cursor on the IO dispatcher and turns each row
 * into a titled TransactionItem. It puts a GroupItem header before the first row of each financial
 * year, then publishes the whole list in one assignment. deleteTransaction only removes a row and
 * shows a toast; items changes only when loadList runs again.
 */
package app.ppf

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.format.getFinancialYear
import app.format.getDate
import app.portfolio.PpfTransactionDao.PpfTransactionType
import app.portfolio.getDatabase
import app.ui.common.TypedValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate
import java.util.Locale

internal class TransactionsInPpfState {

    /**
     * Backed by mutableStateOf, so composables that read items recompose when setItems replaces
     * the list.
     */
    private val itemsState: MutableState<List<TypedValue>> = mutableStateOf(listOf())
    private fun setItems(list: List<TypedValue>) {
        itemsState.value = list
    }
    val items: List<TypedValue> get() = itemsState.value

    suspend fun deleteTransaction(context: Context, policyId: Long, transactionId: Long) {
        val result = context.getDatabase().ppf.deleteTransaction(policyId, transactionId)
        // The toast text depends only on whether the returned result reports success.
        Toast.makeText(
            context, if (result.isSuccess) "Transaction deleted" else "Transaction not deleted",
            Toast.LENGTH_SHORT
        ).show()
    }

    suspend fun loadList(context: Context, policyId: Long) = setItems(
        withContext(Dispatchers.IO) {
            val list = mutableListOf<TypedValue>()
            val db = context.getDatabase()
            db.ppf.getTransactions(policyId).use {
                val transactionIdColumnIndex = it.getColumnIndexOrThrow("tip_id")
                val typeColumnIndex = it.getColumnIndexOrThrow("tip_type")
                val amountColumnIndex = it.getColumnIndexOrThrow("tip_amount")
                val dateColumnIndex = it.getColumnIndexOrThrow("tip_date")
                // Starts at 0; the isFirst check below still forces a header for the first row
                // even if that row's year computes to 0.
                var financialYear = 0
                while (it.moveToNext()) {
                    val id = it.getLong(transactionIdColumnIndex)
                    val date = it.getDate(dateColumnIndex)
                    val fy = date.getFinancialYear()
                    val amount = it.getInt(amountColumnIndex)
                    val type = PpfTransactionType.fromCode(it.getInt(typeColumnIndex))
                    val title = when (type) {
                        PpfTransactionType.Deposit -> "Deposit"
                        PpfTransactionType.Withdrawal -> "Withdrawal"
                        PpfTransactionType.Loan -> "Loan"
                        PpfTransactionType.LoanRepaid -> "Loan repayment"
                        PpfTransactionType.InterestEarned -> {
                            // Interest dated 31 March is titled as earned and any other date as
                            // accumulated; for example, an entry on 2021-03-31 reads Interest
                            // earned, while one on 2020-12-31 reads Interest accumulated.
                            if (date.monthOfYear == 3 && date.dayOfMonth == 31)
                                "Interest earned"
                            else "Interest accumulated"
                        }
                        PpfTransactionType.InterestPaid -> "Interest on loan"
                    }
                    // Only interest-earned rows become read-only items; every other type stays
                    // editable.
                    val pastTransaction = type == PpfTransactionType.InterestEarned
                    // A group header starts each financial year
                    if (it.isFirst || fy != financialYear) {
                        financialYear = fy
                        // The header id is the negated year, which differs from any positive
                        // transaction id. For fy 2023 the id is -2023 and the title is FY 2023-24,
                        // since (2023 + 1) % 100 is 24; for 2099 the suffix wraps to 00.
                        list.add(GroupItem(-fy.toLong(), String.format(
                            Locale.US, "FY %d-%02d",
                            financialYear,
                            (financialYear + 1) % 100
                        )))
                    }
                    list.add(TransactionItem(id, title, date, amount, pastTransaction))
                }
            }
            list
        }
    )

    /**
     * type 0 tags header rows and type 1 tags transaction rows, letting TypedValue consumers tell
     * the two apart in the same list.
     */
    data class GroupItem(
        override val id: Long,
        val title: String
    ) : TypedValue {
        override val type: Int = 0
    }

    data class TransactionItem(
        override val id: Long,
        val title: String,
        val date: LocalDate,
        val amount: Int,
        val readOnly: Boolean
    ) : TypedValue {
        override val type: Int = 1
    }
}
