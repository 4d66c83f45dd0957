/*
 * String helpers for joining, trimming a company suffix and parsing Joda dates; the OrDefault and
 * OrNull variants turn a parse failure into a fallback value.
 */
package app.format

import java.util.Currency
import kotlin.text.RegexOption.IGNORE_CASE
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * Anchored at the end, case-insensitive and including the leading space, so "Acme LIMITED" becomes
 * "Acme".
 */
private val companySuffixPattern = " Limited$".toRegex(IGNORE_CASE)

val currencySymbol: String = Currency.getInstance(indiaLocale).symbol

fun joinWithSeparator(separator: Char, vararg strings: String): String {
	val stringParts = strings.filter { it.isNotEmpty() }
	// Example: ('/', "a", "", "b") gives "a / b"; when no non-empty parts remain, reduceOrNull
	// yields null, hence "".
	return stringParts.reduceOrNull { acc, item -> "$acc $separator $item" } ?: ""
}

fun String.stripLimited(): String {
	return this.replace(companySuffixPattern, "")
}

fun String.parseDateTime(): DateTime {
	return isoDateTimeFormatter.parseDateTime(this)
}

fun String.parseLocalDate(): LocalDate {
	return flexibleDateParser.parseLocalDate(this)
}

fun String.parseLocalDateOrDefault(defaultValue: LocalDate): LocalDate {
	return try {
		this.parseLocalDate()
	} catch (e: IllegalArgumentException) {
		defaultValue
	}
}

fun String.parseLocalDateStrict(): LocalDate {
	return isoDateFormatter.parseLocalDate(this)
}

fun String.parseLocalDateOrNull(): LocalDate? {
	return try {
		this.parseLocalDate()
	} catch (e: IllegalArgumentException) {
		null
	}
}
