/*
 * Extension and plain functions turn numbers into display strings, and two patterns check typed
 * numeric text. Most formatters take a caller-supplied NumberFormat and show a placeholder string
 * for NaN, infinite or null values instead of passing them to the format. Each plain function with
 * a JvmName calls its extension form, so both call styles behave the same.
 */
package app.format

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat

/**
 * Allows digits, an optional point and at most two digits after it, so "12.34" matches and
 * "12.345" does not.
 */
private val decimalInputPattern = Regex("^\\d*\\.?\\d{0,2}$")

val integerInputPattern = Regex("^\\d*$")

// Mean of the last `count` values, or NaN when there are fewer values or count is not positive.
fun List<Double>.averageOfLast(count: Int): Double {
    // The count > 0 check prevents a division by zero; for [1, 2, 3, 4] and count 2 the loop sums
    // indices 2 and 3, giving 3.5.
    if (size >= count && count > 0) {
        var sum = 0.0
        for (index in size - count until size) {
            sum += get(index)
        }
        return sum / count
    }
    return Double.NaN
}

fun Boolean.yesNo(): String = if (this) "Yes" else "No"

/**
 * BigDecimal(double) keeps the exact binary value, so 2.675 rounds to 2.67 at scale 2; NaN or
 * infinity throws NumberFormatException.
 */
fun Double.roundHalfUp(scale: Int): BigDecimal = BigDecimal(this).setScale(scale, RoundingMode.HALF_UP)

/**
 * NaN gives false because NaN never equals itself; infinities give true because rint returns them
 * unchanged.
 */
fun Double.isWhole(): Boolean = this == Math.rint(this)

fun Double.formatFinite(format: NumberFormat, onNotFinite: String = "\u2013"): String =
    if (isInfinite() || isNaN()) onNotFinite
    else format.format(this)

// Whole numbers are shown without decimals unless extraDecimals is given.
fun Double.formatDecimal(
    addSeparators: Boolean,
    maxFracDigits: Int,
    extraDecimals: Int =
        if (this % 1 == 0.0) 0
        else maxFracDigits,
    dashIfZero: Boolean = true
): String =
    if (dashIfZero && this == 0.0) ""
    else numberFormat(addSeparators, extraDecimals, maxFracDigits).format(this)

// The plain-call form the switch form uses.
fun formatDecimal(value: Double, addGrouping: Boolean, decimalPlaces: Int): String = value.formatDecimal(addGrouping, decimalPlaces)

fun Float.formatFinite(format: NumberFormat, onNotFinite: String = "\u2013"): String =
    if (isInfinite() || isNaN()) onNotFinite
    else format.format(this)

fun Int.format(format: NumberFormat): String = format.format(this)

fun Int.formatOrBlank(highPrecision: Boolean, dashIfZero: Boolean = true): String {
    return if (this == 0 && dashIfZero) ""
    else numberFormat(highPrecision, 0).format(this)
}

fun Long.format(format: NumberFormat): String = format.format(this)

/**
 * A BigDecimal too large for a double converts to infinity and so also shows the placeholder.
 */
fun BigDecimal?.format(format: NumberFormat, onNullOrNotFinite: String = "\u2013"): String =
    this?.let {
        val d = it.toDouble()
        if (d.isInfinite() || d.isNaN()) onNullOrNotFinite
        else format.format(d)
    } ?: onNullOrNotFinite

/**
 * Only values above the cap are replaced, so negative values are never capped; 12.3 shows as "> "
 * followed by the formatted cap.
 */
fun Double.formatCapped(
    format: NumberFormat,
    onNotFinite: String = "\u2013",
    cap: Double = 9.9999
): String =
    if (isInfinite() || isNaN()) onNotFinite
    else if (this > cap) "> " + format.format(cap)
    else format.format(this)

// The "OrDash" forms are the callers' names for the three formatters above with the default dash.
fun Double.formatFiniteOrDash(format: NumberFormat): String = formatFinite(format)

/**
 * The JvmName is needed because on the JVM this function and the extension above share the same
 * name and parameter types.
 */
@JvmName("formatFiniteOrDashOf")
fun formatFiniteOrDash(value: Double, format: NumberFormat): String = value.formatFinite(format)

fun BigDecimal?.formatBigDecimalOrDash(format: NumberFormat): String = this.format(format)

@JvmName("formatBigDecimalOrDashOf")
fun formatBigDecimalOrDash(value: BigDecimal?, format: NumberFormat): String = value.format(format)

fun Double.formatCappedOrDash(format: NumberFormat): String = formatCapped(format)

@JvmName("formatCappedOrDashOf")
fun formatCappedOrDash(value: Double, format: NumberFormat): String = value.formatCapped(format)

fun Float.formatFiniteFloatOrDash(format: NumberFormat): String = formatFinite(format)

@JvmName("formatFiniteFloatOrDashOf")
fun formatFiniteFloatOrDash(value: Float, format: NumberFormat): String = value.formatFinite(format)

// formatInt is the callers' name for Int.format, in both call forms.
fun Int.formatInt(format: NumberFormat): String = format(format)

@JvmName("formatIntOf")
fun formatInt(value: Int, format: NumberFormat): String = value.format(format)
