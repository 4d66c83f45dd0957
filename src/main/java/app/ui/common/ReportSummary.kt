/*
 * Carries the start, period and end amounts of a report; every field defaults to 0.0.
 */
package app.ui.common

data class ReportSummary(
    val investmentOnStart: Double = 0.0,
    val investmentOnEnd: Double = 0.0,
    val valueOnStart: Double = 0.0,
    val valueOnEnd: Double = 0.0,
    val investment: Double = 0.0,
    val withdrawal: Double = 0.0,
    val gainOnWithdrawal: Double = 0.0,
    val dividend: Double = 0.0,
)
