/*
 * Builds and holds the list behind a screen of systematic plans, SIP and SWP, for one portfolio
 * and account. loadList reads plan rows from the mutual fund database on the IO dispatcher and
 * turns each row into a SystematicPlanItem. It orders them as active SIP, active SWP, a
 * "Completed" GroupItem header, then completed SIP and SWP, and publishes the result through a
 * Compose MutableState that getItems reads. The delete and stop methods only write to the database
 * and never touch the held list, so a caller must run loadList again to show the change.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.ui.common.TypedValue
import app.portfolio.getDatabase
import app.format.getDate
import app.format.joinWithSeparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.mutualfunds.SystematicPlan
import org.joda.time.LocalDate

/**
 * Holds one list in Compose state that mixes header rows and plan rows, all typed as TypedValue;
 * loadList replaces that list as a whole on each call.
 */
class SystematicPlansState {
    /**
     * A header row in the mixed list; loadList uses one, with id -1, to split completed plans from
     * active ones.
     */
    class GroupItem(private val groupId: Long, val title: String) : TypedValue {
        /**
         * The same fixed type value for every header, whatever its title.
         */
        override val type = 0
        /**
         * The group id, as the list key.
         */
        override val id: Long get() = groupId

        /**
         * Two headers are equal only when both the group id and the title match.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is GroupItem) return false

            if (groupId != other.groupId) return false
            if (title != other.title) return false

            return true
        }

        /**
         * Hashes the same two fields that equals compares, so equal headers always hash alike.
         */
        override fun hashCode(): Int {
            var result = groupId.hashCode()
            result = 31 * result + title.hashCode()
            return result
        }

        override fun toString(): String {
            return "GroupItem(id=$groupId, title=$title)"
        }
    }

    /**
     * One plan row. A completed plan is built without the last two arguments, so it keeps
     * remainingInstallments 0 and active false.
     */
    class SystematicPlanItem(
        override val id: Long,
        val planType: SystematicPlan,
        val scheme: String,
        val schemeOptions: String,
        val amount: Long,
        val date: LocalDate,
        val installments: Int,
        val frequency: String,
        val remainingInstallments: Int = 0,
        val active: Boolean = false
    ) : TypedValue {

        /**
         * Folds all ten fields with the usual 31 multiplier, in the same order equals checks them,
         * so equal items always give the same hash.
         */
        override fun hashCode(): Int {
            var i = id.hashCode()
            i = 31 * i + planType.hashCode()
            i = 31 * i + scheme.hashCode()
            i = 31 * i + schemeOptions.hashCode()
            i = 31 * i + amount.hashCode()
            i = 31 * i + date.hashCode()
            i = 31 * i + installments
            i = 31 * i + frequency.hashCode()
            i = 31 * i + remainingInstallments
            return 31 * i + active.hashCode()
        }

        /**
         * Compares every field, so a row that differs only in its remaining count or active flag
         * is not equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SystematicPlanItem) return false
            if (id != other.id) return false
            if (planType != other.planType) return false
            if (scheme != other.scheme) return false
            if (schemeOptions != other.schemeOptions) return false
            if (amount != other.amount) return false
            if (date != other.date) return false
            if (installments != other.installments) return false
            if (frequency != other.frequency) return false
            if (remainingInstallments != other.remainingInstallments) return false
            return active == other.active
        }

        override fun toString(): String {
            return "SystematicPlanItem(id=$id, planType=$planType, scheme=$scheme, schemeOptions=$schemeOptions, amount=$amount, date=$date, installments=$installments, frequency=$frequency, remainingInstallments=$remainingInstallments, active=$active)"
        }

        /**
         * Taken from the enum position of planType, so SIP and SWP rows carry different type
         * values.
         */
        override val type = planType.ordinal

    }



    /**
     * Wrapping the list in MutableState makes composables that read getItems recompose when
     * loadList assigns a new list; it starts empty until the first load.
     */
    private val items: MutableState<List<TypedValue>> = mutableStateOf(listOf())

    /**
     * Private, so loadList is the only code that replaces the list.
     */
    private fun setItems(items: List<TypedValue>) {
        this.items.value = items
    }

    fun getItems(): List<TypedValue> {
        return items.value
    }


    /**
     * Shows a short toast only when the database reports that the delete failed; the held list
     * keeps the deleted row until the next loadList.
     */
    suspend fun deleteSip(context: Context, id: Long) {
        context.getDatabase().mutualFunds.let {
            if (!it.deleteSip(id))
                Toast.makeText(context, "Could not delete SIP", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same as deleteSip, but goes through the SWP delete and its own message.
     */
    suspend fun deleteSwp(context: Context, id: Long) {
        context.getDatabase().mutualFunds.let {
            if (!it.deleteSwp(id))
                Toast.makeText(context, "Could not delete SWP", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A null planType loads both kinds; SIP or SWP skips the queries for the other kind. For
     * example, with planType SWP, two active SWPs and one completed SWP, the list becomes SWP,
     * SWP, the "Completed" header, then SWP.
     */
    suspend fun loadList(context: Context, portfolioId: Long, accountId: Long, planType: SystematicPlan?) {
        // Cursor reads run on the IO dispatcher; the finished list comes back to the caller's
        // context before setItems stores it.
        val items = withContext(Dispatchers.IO) {
            val activeList: MutableList<TypedValue> = ArrayList()
            val mutualFunds = context.getDatabase().mutualFunds
            // Active plans
            if (planType == null || planType == SystematicPlan.SIP) {
                // A third argument of 1 fetches the rows this method treats as active, and use
                // closes the cursor even if a read throws.
                mutualFunds.getSipCursor(portfolioId, accountId, 1).use { data ->
                    val iId = data.getColumnIndexOrThrow("si_id")
                    val iSchemeName = data.getColumnIndexOrThrow("sc_name")
                    val iSchemeBaseName = data.getColumnIndexOrThrow("sc_base_name")
                    val iPlan = data.getColumnIndexOrThrow("sc_plan")
                    val iOption = data.getColumnIndexOrThrow("sc_option")
                    val iAmount6 = data.getColumnIndexOrThrow("si_amount")
                    val iDate = data.getColumnIndexOrThrow("si_start_date")
                    val iInstallments = data.getColumnIndexOrThrow("si_installments")
                    val iFrequency = data.getColumnIndexOrThrow("si_frequency")
                    val iRemainingInstallments = data.getColumnIndexOrThrow("si_v_remaining")
                    // The cursor starts before its first row, so an empty result adds nothing.
                    while (data.moveToNext()) {
                        val id = data.getLong(iId)
                        val schemeBaseName = data.getString(iSchemeBaseName)
                        var scheme = data.getString(iSchemeName)
                        var schemeOptions = ""
                        // With a base name, the row shows that base name and puts the plan and
                        // option, joined with '•', in schemeOptions. Without one, it shows the
                        // full scheme name and an empty options string.
                        if (schemeBaseName.isNotEmpty()) {
                            scheme = schemeBaseName
                            schemeOptions = joinWithSeparator('•', data.getString(iPlan), data.getString(iOption))
                        }
                        // The stored amount goes into the item as the raw long, with no scaling
                        // here.
                        val amount6 = data.getLong(iAmount6)
                        val date = data.getDate(iDate)
                        val installments = data.getInt(iInstallments)
                        val frequency = data.getString(iFrequency)
                        // Only active rows read a remaining-installments column; completed rows
                        // fall back to the default of 0.
                        val remainingInstallments = data.getInt(iRemainingInstallments)
                        // Active rows pass true for the active flag and their remaining count.
                        activeList.add(
                            SystematicPlanItem(
                                id,
                                SystematicPlan.SIP,
                                scheme,
                                schemeOptions,
                                amount6,
                                date,
                                installments,
                                frequency,
                                remainingInstallments,
                                true
                            )
                        )
                    }
                }
            }
            // Same mapping as the SIP block, but with the sw_ columns; the remaining count here
            // comes from sw_v_installments_remaining.
            if (planType == null || planType == SystematicPlan.SWP) {
                mutualFunds.getSwpList(portfolioId, accountId, 1).use { data ->
                    val iId = data.getColumnIndexOrThrow("sw_id")
                    val iSchemeName = data.getColumnIndexOrThrow("sc_name")
                    val iSchemeBaseName = data.getColumnIndexOrThrow("sc_base_name")
                    val iPlan = data.getColumnIndexOrThrow("sc_plan")
                    val iOption = data.getColumnIndexOrThrow("sc_option")
                    val iAmount6 = data.getColumnIndexOrThrow("sw_amount")
                    val iDate = data.getColumnIndexOrThrow("sw_start_date")
                    val iInstallments = data.getColumnIndexOrThrow("sw_installments")
                    val iFrequency = data.getColumnIndexOrThrow("sw_frequency")
                    val iRemainingInstallments = data.getColumnIndexOrThrow("sw_v_installments_remaining")
                    while (data.moveToNext()) {
                        val id = data.getLong(iId)
                        val schemeBaseName = data.getString(iSchemeBaseName)
                        var scheme = data.getString(iSchemeName)
                        var schemeOptions = ""
                        if (schemeBaseName.isNotEmpty()) {
                            scheme = schemeBaseName
                            schemeOptions = joinWithSeparator('•', data.getString(iPlan), data.getString(iOption))
                        }
                        val amount6 = data.getLong(iAmount6)
                        val date = data.getDate(iDate)
                        val installments = data.getInt(iInstallments)
                        val frequency = data.getString(iFrequency)
                        val remainingInstallments = data.getInt(iRemainingInstallments)
                        activeList.add(
                            SystematicPlanItem(
                                id,
                                SystematicPlan.SWP,
                                scheme,
                                schemeOptions,
                                amount6,
                                date,
                                installments,
                                frequency,
                                remainingInstallments,
                                true
                            )
                        )
                    }
                }
            }
            // Completed plans, listed after a "Completed" header
            val inactiveList: MutableList<TypedValue> = ArrayList()
            // Completed plans are gathered in a separate list so the header can go in front of
            // them.
            if (planType == null || planType == SystematicPlan.SIP) {
                // A third argument of 2 fetches the rows this method lists as completed.
                mutualFunds.getSipCursor(portfolioId, accountId, 2).use { data ->
                    val iId = data.getColumnIndexOrThrow("si_id")
                    val iSchemeName = data.getColumnIndexOrThrow("sc_name")
                    val iSchemeBaseName = data.getColumnIndexOrThrow("sc_base_name")
                    val iPlan = data.getColumnIndexOrThrow("sc_plan")
                    val iOption = data.getColumnIndexOrThrow("sc_option")
                    val iAmount6 = data.getColumnIndexOrThrow("si_amount")
                    val iDate = data.getColumnIndexOrThrow("si_start_date")
                    val iInstallments = data.getColumnIndexOrThrow("si_installments")
                    val iFrequency = data.getColumnIndexOrThrow("si_frequency")
                    while (data.moveToNext()) {
                        val id = data.getLong(iId)
                        val schemeBaseName = data.getString(iSchemeBaseName)
                        var scheme = data.getString(iSchemeName)
                        var schemeOptions = ""
                        if (schemeBaseName.isNotEmpty()) {
                            scheme = schemeBaseName
                            schemeOptions = joinWithSeparator('•', data.getString(iPlan), data.getString(iOption))
                        }
                        val amount6 = data.getLong(iAmount6)
                        val date = data.getDate(iDate)
                        val installments = data.getInt(iInstallments)
                        val frequency = data.getString(iFrequency)
                        // The eight-argument constructor leaves remainingInstallments at 0 and
                        // active at false.
                        inactiveList.add(SystematicPlanItem(id, SystematicPlan.SIP, scheme, schemeOptions, amount6, date, installments, frequency))
                    }
                }
            }
            // SWP counterpart of the completed SIP block, with no remaining-count column.
            if (planType == null || planType == SystematicPlan.SWP) {
                mutualFunds.getSwpList(portfolioId, accountId, 2).use { data ->
                    val iId = data.getColumnIndexOrThrow("sw_id")
                    val iSchemeName = data.getColumnIndexOrThrow("sc_name")
                    val iSchemeBaseName = data.getColumnIndexOrThrow("sc_base_name")
                    val iPlan = data.getColumnIndexOrThrow("sc_plan")
                    val iOption = data.getColumnIndexOrThrow("sc_option")
                    val iAmount6 = data.getColumnIndexOrThrow("sw_amount")
                    val iDate = data.getColumnIndexOrThrow("sw_start_date")
                    val iInstallments = data.getColumnIndexOrThrow("sw_installments")
                    val iFrequency = data.getColumnIndexOrThrow("sw_frequency")
                    while (data.moveToNext()) {
                        val id = data.getLong(iId)
                        val schemeBaseName = data.getString(iSchemeBaseName)
                        var scheme = data.getString(iSchemeName)
                        var schemeOptions = ""
                        if (schemeBaseName.isNotEmpty()) {
                            scheme = schemeBaseName
                            schemeOptions = joinWithSeparator('•', data.getString(iPlan), data.getString(iOption))
                        }
                        val amount6 = data.getLong(iAmount6)
                        val date = data.getDate(iDate)
                        val installments = data.getInt(iInstallments)
                        val frequency = data.getString(iFrequency)
                        inactiveList.add(SystematicPlanItem(id, SystematicPlan.SWP, scheme, schemeOptions, amount6, date, installments, frequency))
                    }
                }
            }
            // The header is added only when at least one completed plan exists, so a list with
            // only active plans has no trailing "Completed" row.
            if (!inactiveList.isEmpty()) {
                // The fixed id -1 is the header's key in the list.
                activeList.add(GroupItem(-1, "Completed"))
                activeList.addAll(inactiveList)
            }
            // Active rows come first, then the header and the completed rows appended after them.
            return@withContext activeList
        }

        // Assigning the state here replaces the whole list, and readers see it on their next
        // recomposition.
        setItems(items)
    }

    /**
     * Any result from the database call is ignored: no toast and no reload, unlike the delete
     * methods.
     */
    suspend fun stopSip(context: Context, id: Long) {
        context.getDatabase().mutualFunds.stopSip(id)
    }

    /**
     * Same as stopSip, but for an SWP; the held list still shows the old state until loadList
     * runs.
     */
    suspend fun stopSwp(context: Context, id: Long) {
        context.getDatabase().mutualFunds.stopSwp(id)
    }

}
