/*
 * All fields default, so SgbInfo() needs no arguments.
 */
package app.sgb

import org.joda.time.LocalDate

internal data class SgbInfo(
    val symbol: String = "", val name: String = "", val endDate: LocalDate? = null
)
