/*
 * Holds date helpers for an April-to-March financial year, working-day checks against a fixed
 * holiday list, and LocalDate formatting and conversion. getLastWorkingDay combines now(), today()
 * and istZone with isNonWorkingDay to walk back to the latest working day.
 */
package app.format

import org.joda.time.DateTimeConstants
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.joda.time.ReadablePartial

/**
 * January to March belong to the year that began the previous April, so month 3 of year N gives
 * N-1 and month 4 gives N.
 */
fun LocalDate.getFinancialYear(): Int =
    if (monthOfYear <= DateTimeConstants.MARCH) year - 1 else year

fun LocalDate.getFinancialYearEnd(): LocalDate {
    val endYear = if (monthOfYear <= DateTimeConstants.MARCH) year else year + 1
    return LocalDate(endYear, 3, 31)
}

fun getFinancialYearEnd(year: Int): LocalDate = LocalDate(year + 1, 3, 31)

fun LocalDate.getFinancialYearStartDate(): LocalDate {
    val startYear = if (monthOfYear <= 3) year - 1 else year
    return LocalDate(startYear, 4, 1)
}

fun getFinancialYearStartDate(year: Int): LocalDate = LocalDate(year, 4, 1)

fun getLastWorkingDay(): LocalDate {
    var lastWorkingDay =
        if (now().isAfter(today().toDateTime(LocalTime(18, 30), istZone)))
            today()
        else
            today().minusDays(1)
    while (lastWorkingDay.isNonWorkingDay())
        lastWorkingDay = lastWorkingDay.minusDays(1)
    return lastWorkingDay
}

infix fun LocalDate.isOnOrBefore(partial: ReadablePartial): Boolean = this <= partial

infix fun LocalDate.isOnOrAfter(partial: ReadablePartial): Boolean = this >= partial

/**
 * Weekdays that are not working days.
 */
private val holidays = arrayOf(
    // 2025
    LocalDate(2025, 2, 26),
    LocalDate(2025, 3, 14),
    LocalDate(2025, 3, 31),
    LocalDate(2025, 4, 10),
    LocalDate(2025, 4, 14),
    LocalDate(2025, 4, 18),
    LocalDate(2025, 5, 1),
    LocalDate(2025, 8, 15),
    LocalDate(2025, 8, 27),
    LocalDate(2025, 10, 2),
    LocalDate(2025, 10, 21),
    LocalDate(2025, 10, 22),
    LocalDate(2025, 11, 5),
    LocalDate(2025, 12, 25),
)

/**
 * Weekend days that are working days.
 */
private val extraWorkingDays = arrayOf<LocalDate>()

// Weekend days that are not extra working days, and holidays, are non-working days
fun LocalDate.isNonWorkingDay(): Boolean {
    // Joda numbers Monday as 1, so days above FRIDAY are Saturday and Sunday. Holidays match by
    // LocalDate equality.
    return (dayOfWeek > DateTimeConstants.FRIDAY && !(this in extraWorkingDays))
            || this in holidays
}

/**
 * Midnight is taken in UTC, not in istZone, so the millis mark the start of a UTC calendar day.
 */
fun LocalDate.toEpochMillis(): Long = toDateTimeAtStartOfDay(DateTimeZone.UTC).toInstant().millis

fun LocalDate.formatIsoDate(): String = isoDateFormatter.print(this)

fun LocalDate.formatShortDate(): String = shortDateFormatter.print(this)

/**
 * The JVM name is changed because this function and the LocalDate extension above would otherwise
 * both compile to a static formatShortDate(LocalDate).
 */
@JvmName("formatShortDateOf")
fun formatShortDate(date: LocalDate): String = date.formatShortDate()

fun LocalDate.formatDashDate(): String = dashDateFormatter.print(this)

fun today(zone: DateTimeZone = istZone): LocalDate = LocalDate.now(zone)
