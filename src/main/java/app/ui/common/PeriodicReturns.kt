/*
 * Holds one year's returns for each quarter and for the whole year, each nullable.
 */
package app.ui.common

data class PeriodicReturns(
    val year: Int,
    val quarter1: Double?,
    val quarter2: Double?,
    val quarter3: Double?,
    val quarter4: Double?,
    val annual: Double?
)
