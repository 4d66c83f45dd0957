/*
 * Fixes the app's time zone at a constant UTC+05:30 offset and holds shared Joda formatters for
 * ISO, dashed and human-readable output, plus one parser that accepts many day-first layouts.
 * Every formatter is pinned to Locale.US, so MMM and MMMM month names print and parse in English
 * whatever the device locale is. The DateTime extensions print through these shared instances.
 */
package app.format

import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.DateTimeFormatterBuilder

/**
 * Gives the current instant in istZone, which is the zone the IST formatters below expect.
 */
fun now(): DateTime = DateTime.now(istZone)

/**
 * This is a fixed offset rather than a region zone, so it never shifts for daylight saving.
 */
val istZone: DateTimeZone = DateTimeZone.forOffsetHoursMinutes(5, 30)

// ISO date
val isoDateFormatter: DateTimeFormatter = DateTimeFormat
    .forPattern("yyyy-MM-dd")
    .withLocale(Locale.US)

fun DateTime.formatIsoDateTime(): String = isoDateTimeFormatter.print(this)

// Flexible date parser: accepts multiple formats
val flexibleDateParser: DateTimeFormatter = DateTimeFormatterBuilder()
    .append(
        null, listOf(
            DateTimeFormat.forPattern("dd/MM/yy").parser,
            DateTimeFormat.forPattern("dd/MM/yyyy").parser,
            DateTimeFormat.forPattern("dd-MM-yy").parser,
            DateTimeFormat.forPattern("dd-MM-yyyy").parser,
            DateTimeFormat.forPattern("dd-MMM-yy").parser,
            DateTimeFormat.forPattern("dd.MM.yy").parser,
            DateTimeFormat.forPattern("dd.MM.yyyy").parser,
            DateTimeFormat.forPattern("MMMM d, yyyy").parser,
            DateTimeFormat.forPattern("dd MMM yyyy").parser,
            DateTimeFormat.forPattern("dd MMMM yyyy").parser,
            DateTimeFormat.forPattern("yyyy-MM-dd").parser,
        ).toTypedArray()
    )
    .toFormatter()
    .withLocale(Locale.US)

// ISO date-time with zone offset
val isoDateTimeFormatter: DateTimeFormatter = DateTimeFormat
    .forPattern("yyyy-MM-dd'T'HH:mm:ssZZ")
    .withLocale(Locale.US)

val dashDateFormatter: DateTimeFormatter = DateTimeFormat
    .forPattern("dd-MM-yyyy")
    .withLocale(Locale.US)

// Human readable dates, and times in IST
val shortDateFormatter: DateTimeFormatter = DateTimeFormat.forPattern("dd MMM yyyy").withLocale(Locale.US)
val longDateFormatter: DateTimeFormatter = DateTimeFormat.forPattern("dd MMMM yyyy").withLocale(Locale.US)
/**
 * The zone is not converted: the time prints in the DateTime's own zone with the literal text IST
 * appended, so callers pass values that are already in istZone, such as those from now().
 */
private val istTimeFormatter = DateTimeFormat.forPattern("HH:mm:ss 'IST'").withLocale(Locale.US)
private val istDateTimeFormatter = DateTimeFormat.forPattern("dd MMM yyyy HH:mm:ss 'IST'").withLocale(Locale.US)

fun DateTime.formatIstTime(): String = istTimeFormatter.print(this)

fun DateTime.formatIstDateTime(): String = istDateTimeFormatter.print(this)
