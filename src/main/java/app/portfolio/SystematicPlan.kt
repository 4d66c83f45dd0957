/*
 * Holds one SIP or SWP schedule as read-only values. An id of -1 marks a plan not yet stored,
 * which SaveSystematicPlanAction treats as a create rather than an update.
 */
package app.portfolio

import org.joda.time.LocalDate

internal class SystematicPlan internal constructor(val type: PlanType,
                                                   val id: Long,
                                                   val portfolioId: Long,
                                                   val schemeId: Long,
                                                   val startDate: LocalDate,
                                                   val amount: Long,
                                                   val installments: Int,
                                                   val frequency: String,
                                                   val customFrequency: String) {

    /**
     * Selects whether the plan belongs to the sips or the swps table.
     */
    enum class PlanType {
        SIP,
        SWP,
    }
}
