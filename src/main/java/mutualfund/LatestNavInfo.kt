/*
 * Turns the two most recent NAV rows for a scheme into display strings on the IO dispatcher: the
 * latest NAV, its date, and the move from the previous NAV as an arrow, an absolute amount and a
 * percentage. The cursor's first row is used as the latest NAV and the second, if any, as the
 * previous one. The result is null when the scheme has no NAV rows.
 */
package mutualfund

import android.content.Context
import app.format.formatBigDecimalOrDash
import app.format.formatFiniteOrDash
import app.format.formatShortDate
import app.format.getBigDecimal
import app.format.getDate
import app.format.numberFormat
import app.format.percentFormat
import app.portfolio.getDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.absoluteValue

/**
 * changeDirection is positive for a rise, negative for a fall, and zero for no change or no
 * previous NAV; change is empty when it cannot be computed.
 */
data class LatestNavInfo(val nav: String, val date: String, val change: String, val changeDirection: Int) {
    companion object Loader {
        suspend fun load(context: Context, schemeId: Long) = withContext(Dispatchers.IO) {
            context.getDatabase().mutualFunds.getRecentNavs(schemeId, 2).use { cursor ->
                if (cursor.moveToFirst()) {
                    val priceDate = cursor.getDate(0)
                    val nav = cursor.getBigDecimal(1, 4)
                    val previousNav = if (cursor.moveToNext()) cursor.getBigDecimal(1, 4) else null
                    // Example: nav 105 and previousNav 100 give changeAmount 5.0, changePercent
                    // 0.05 and a positive direction shown with ▲. With only one row, both values
                    // are NaN, so direction is 0 and change is empty; a previous NAV of zero makes
                    // the percent non-finite, which also empties change.
                    val changeAmount = previousNav?.let { nav.subtract(previousNav).toDouble() } ?: Double.NaN
                    val changePercent = previousNav?.let { changeAmount / previousNav.toDouble() } ?: Double.NaN
                    val changeDirection = if (changeAmount.isNaN()) 0 else changeAmount.compareTo(0.0)
                    val directionSymbol = when {
                        changeDirection > 0 -> "▲"
                        changeDirection < 0 -> "▼"
                        else -> ""
                    }
                    val shortNav = numberFormat(true, 4)
                    val percent = percentFormat()
                    val change = if (changeAmount.isFinite() && changePercent.isFinite()) {
                        "$directionSymbol ${changeAmount.absoluteValue.formatFiniteOrDash(shortNav)} " +
                                "(${changePercent.absoluteValue.formatFiniteOrDash(percent)})"
                    } else ""
                    LatestNavInfo(
                        nav.formatBigDecimalOrDash(shortNav),
                        "(as on ${priceDate.formatShortDate()})",
                        change,
                        changeDirection
                    )
                } else null
            }
        }
    }
}
