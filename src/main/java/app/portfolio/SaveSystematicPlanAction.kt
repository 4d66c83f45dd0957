/*
 * Saves a SystematicPlan by dispatching on its type and on whether it already exists. An id of -1
 * means a new plan, so createSip or createSwp is called with the portfolio and scheme. Any other
 * id updates the schedule of that stored plan, and no portfolio or scheme is passed. The Boolean
 * from the chosen MutualFunds call becomes Result.success or Result.failure.
 */
package app.portfolio

import app.portfolio.SystematicPlan.PlanType

internal class SaveSystematicPlanAction(private val plan: SystematicPlan, private val mutualFunds: MutualFunds) {
    operator fun invoke(): Result {
        val saved: Boolean = when (plan.type) {
            PlanType.SIP -> {
                if (plan.id == -1L) {
                    mutualFunds.createSip(mutualFunds.dbHelper.database, plan.portfolioId, plan.schemeId, plan.startDate, plan.installments, plan.frequency, plan.customFrequency, plan.amount)
                } else {
                    mutualFunds.updateSipSchedule(mutualFunds.dbHelper.database, plan.id, plan.startDate, plan.installments, plan.frequency, plan.customFrequency, plan.amount)
                }
            }
            PlanType.SWP -> {
                if (plan.id == -1L) {
                    mutualFunds.createSwp(mutualFunds.dbHelper.database, plan.portfolioId, plan.schemeId, plan.startDate, plan.installments, plan.frequency, plan.customFrequency, plan.amount)
                } else {
                    mutualFunds.updateSwpSchedule(mutualFunds.dbHelper.database, plan.id, plan.startDate, plan.installments, plan.frequency, plan.customFrequency, plan.amount)
                }
            }
        }
        return if (saved) Result.success() else Result.failure()
    }
}
