/*
 * Runs bulk edits on one scheme's transactions within an account, each launched in viewModelScope
 * and returning its Job, then shows a long toast for success or failure. Every call reaches the
 * database through the mutualFunds accessor obtained via getApplicationContext(), not through the
 * ViewModel's own application reference. Copy and move both call copyAllTransactions and differ
 * only in its last Boolean argument. Because viewModelScope dispatches on the main thread, the
 * toasts are shown there, and unfinished work is cancelled when the ViewModel is cleared.
 */
package ui.mutualfunds

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.format.getApplicationContext
import app.portfolio.getDatabase
import kotlinx.coroutines.launch
import org.joda.time.LocalDate

class SchemeDetailsModel(application: Application) : AndroidViewModel(application) {
    /**
     * changeNum and changeDenom are forwarded without any check here, so a zero denominator
     * reaches the database call unchanged.
     */
    fun adjustForSplit(
        schemeId: Long,
        accountId: Long,
        date: LocalDate,
        changeNum: Int,
        changeDenom: Int
    ) = viewModelScope.launch {
        val result = getApplicationContext().getDatabase().mutualFunds.adjustForSplit(
            schemeId, accountId, date, changeNum, changeDenom
        )
        // adjustForSplit returns a Result, so only isSuccess is checked; any failure cause is
        // dropped and the user sees only the generic message.
        if (result.isSuccess) {
            Toast.makeText(getApplicationContext(), "Transactions adjusted", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(getApplicationContext(), "Failed to adjust transactions", Toast.LENGTH_LONG)
                .show()
        }
    }

    fun deleteAllTransactions(schemeId: Long, accountId: Long) = viewModelScope.launch {
        val deleted = getApplicationContext().getDatabase().mutualFunds.deleteAllTransactions(
            schemeId, accountId
        )
        if (deleted) {
            Toast.makeText(getApplicationContext(), "Transactions deleted successfully", Toast.LENGTH_LONG)
                .show()
        } else {
            Toast.makeText(getApplicationContext(), "Failed to delete transactions", Toast.LENGTH_LONG).show ()
        }
    }

    fun copyAllTransactions(
        fromSchemeId: Long,
        toSchemeId: Long,
        accountId: Long
    ) = viewModelScope.launch {
        // false selects copying; moveAllTransactions passes true instead.
        val copied = getApplicationContext().getDatabase().mutualFunds.copyAllTransactions(
            fromSchemeId, toSchemeId, accountId, false
        )
        
        if (copied) {
            Toast.makeText(getApplicationContext(), "Transactions copied successfully", Toast.LENGTH_LONG)
                .show()
        } else {
            Toast.makeText(getApplicationContext(), "Failed to copy transactions", Toast.LENGTH_LONG).show()
        }
    }

    fun moveAllTransactions(
        fromSchemeId: Long,
        toSchemeId: Long,
        accountId: Long
    ) = viewModelScope.launch {
        // true selects moving, though the result keeps the name copied.
        val copied = getApplicationContext().getDatabase().mutualFunds.copyAllTransactions(
            fromSchemeId, toSchemeId, accountId, true
        )

        if (copied) {
            Toast.makeText(getApplicationContext(), "Transactions moved successfully", Toast.LENGTH_LONG)
                .show()
        } else {
            Toast.makeText(getApplicationContext(), "Failed to move transactions", Toast.LENGTH_LONG)
                .show()
        }
    }
}
