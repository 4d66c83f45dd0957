/*
 * Builds India-locale currency, number and percent NumberFormats with caller-chosen grouping and
 * fraction digits. Each call returns a new instance, so settings one caller changes don't reach
 * the others.
 */
package app.format

import java.text.NumberFormat

fun currencyFormat(grouping: Boolean = true, fractionDigits: Int): NumberFormat {
    val format = NumberFormat.getCurrencyInstance(indiaLocale)
    format.isGroupingUsed = grouping
    format.minimumFractionDigits = fractionDigits
    format.maximumFractionDigits = fractionDigits
    return format
}

fun numberFormat(grouping: Boolean = true, fractionDigits: Int): NumberFormat {
    val format = NumberFormat.getNumberInstance(indiaLocale)
    format.isGroupingUsed = grouping
    format.minimumFractionDigits = fractionDigits
    format.maximumFractionDigits = fractionDigits
    return format
}

/**
 * If minFractionDigits exceeds maxFractionDigits, setting the maximum afterwards lowers the
 * minimum to match, so 3 and 1 both end as 1.
 */
fun numberFormat(grouping: Boolean = true, minFractionDigits: Int, maxFractionDigits: Int): NumberFormat {
    val format = NumberFormat.getNumberInstance(indiaLocale)
    format.isGroupingUsed = grouping
    format.minimumFractionDigits = minFractionDigits
    format.maximumFractionDigits = maxFractionDigits
    return format
}

/**
 * The minimum defaults to the maximum, so trailing zeros stay: 0.5 prints as 50.00 percent with
 * the defaults.
 */
fun percentFormat(maxFractionDigits: Int = 2, minFractionDigits: Int = maxFractionDigits): NumberFormat {
    val format = NumberFormat.getPercentInstance(indiaLocale)
    format.minimumFractionDigits = minFractionDigits
    format.maximumFractionDigits = maxFractionDigits
    return format
}
