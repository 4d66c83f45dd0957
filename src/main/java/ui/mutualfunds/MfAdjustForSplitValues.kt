/*
 * Groups one profile's scheme face-value change, old and new, on a date.
 */
package ui.mutualfunds

import org.joda.time.LocalDate

data class MfAdjustForSplitValues(
    val profileId: Long,
    val schemeId: Long,
    val date: LocalDate,
    val oldFaceValue: Int,
    val newFaceValue: Int
)
