/*
 * Keeps Compose-observable state for comparing one scheme's returns against a list of target
 * schemes. addScheme, addTop5InCategory and removeScheme each change the target list and also
 * write it to PrefsStore.compareReturnsSchemes, while loadTargetSchemes reads it back. reload
 * fetches the returns history for the start date and scheme on Dispatchers.IO. stateSaver keeps
 * only the start date, scheme id and targets, so a restored instance has an empty history until
 * reload runs.
 */
package ui.mutualfunds

import android.content.Context
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import app.format.getLong
import app.portfolio.getDatabase
import app.license.PrefsStore
import app.format.compareReturnsSchemes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mutualfund.SchemeInfo
import org.joda.time.LocalDate

/**
 * Holds the compared scheme, its start date and the target schemes of the
 * compare-returns view; saved and restored via [stateSaver].
 * Mutable after construction: [reload] refreshes the chart, and adding or
 * removing a target scheme updates both the stored preference and this state.
 */
class MfCompareReturnsState(startDate: Long, schemeId: Long, targetSchemes: List<Long> = emptyList()) {
    private val baseStartDate = mutableLongStateOf(startDate)
    private val schemeId = mutableLongStateOf(schemeId)
    private val returnsHistory = mutableStateOf(listOf<Pair<LocalDate, Double>>())
    private val targetSchemes = mutableStateOf(targetSchemes)
    private val loading = mutableStateOf(false)

    /**
     * These are read-only views over the snapshot states, so composables that read them recompose
     * when the values change.
     */
    val startDate: Long get() = baseStartDate.longValue
    val schemeIdValue: Long get() = schemeId.longValue

    var isLoading: Boolean
        get() { return loading.value }
        private set(value) { loading.value = value }

    var returnsHistoryValue: List<Pair<LocalDate, Double>>
        get() { return returnsHistory.value }
        private set(value) { returnsHistory.value = value }

    var targetSchemesValue: List<Long>
        get() { return targetSchemes.value }
        private set(value) { targetSchemes.value = value }

    fun addScheme(context: Context, id: Long) {
        // An id already in the list is ignored, and so is the compared scheme itself.
        if (id == schemeIdValue || targetSchemesValue.any { it == id }) return
        // A new list is assigned instead of mutating the held one, because an in-place change
        // would not notify readers of the state.
        targetSchemesValue = targetSchemesValue.toMutableList().also { it.add(id) }
        PrefsStore(context).compareReturnsSchemes = targetSchemesValue
    }

    /**
     * This runs on the caller's dispatcher, since the scheme lookup and category query are not
     * wrapped in withContext.
     */
    suspend fun addTop5InCategory(context: Context) {
        val info = SchemeInfo.load(context, schemeIdValue)
        val c = context.getDatabase().mutualFunds.getSchemesByCategory(
            info.category, info.subCategory, info.plan, "pd_trailing_3y", 6
        )
        val list = mutableListOf<Long>()
        // Take up to five schemes of the category, skipping the compared scheme itself.
        c.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong("sc_id")
                if (id != schemeIdValue) list.add(id)
                // Stops once five schemes are collected. For example, rows A, self, B, C, D, E, F
                // give A, B, C, D, E.
                if (list.size == 5) break
            }
        }
        // Replaces the whole target list, so any schemes added earlier are discarded.
        targetSchemesValue = list
        PrefsStore(context).compareReturnsSchemes = targetSchemesValue
    }


    fun removeScheme(context: Context, id: Long) {
        // An id that is not in the list returns early, and the preferences are left untouched.
        if (targetSchemesValue.none { it == id }) return
        targetSchemesValue = targetSchemesValue.toMutableList().also { it.remove(id) }
        PrefsStore(context).compareReturnsSchemes = targetSchemesValue
        // Loading becomes true while any target remains and false once the last one is removed.
        isLoading = targetSchemesValue.isNotEmpty()
    }

    fun loadTargetSchemes(context: Context) {
        // Overwrites the in-memory targets with the stored list and writes nothing back.
        targetSchemesValue = PrefsStore(context).compareReturnsSchemes
    }

    suspend fun reload(context: Context) {
        // Loading follows the stored preference, not targetSchemesValue, so the two can disagree
        // until loadTargetSchemes runs.
        isLoading = PrefsStore(context).compareReturnsSchemes.isNotEmpty()
        returnsHistoryValue = withContext(Dispatchers.IO) {
            // A null result from getCashFlows becomes an empty history.
            context.getDatabase().mutualFunds.getCashFlows(startDate, schemeIdValue) ?: emptyList()
        }
    }

    companion object {
        /**
         * Saves a three-element list in a fixed order, and restore reads indices 0, 1 and 2 with
         * casts, so both sides must keep the same order and types.
         */
        private val saver = listSaver<MfCompareReturnsState, Any>(
            save = { listOf(it.startDate, it.schemeIdValue, it.targetSchemesValue) },
            restore = { MfCompareReturnsState(it[0] as Long, it[1] as Long, it[2] as List<Long>) },
        )
        val stateSaver: Saver<MfCompareReturnsState, Any> get() { return saver }
    }
}
